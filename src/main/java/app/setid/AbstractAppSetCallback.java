/*
 * Receives the app set ID result from the remote service: incoming transaction 1 is unpacked into
 * a Status and an info object and handed to onAppSetIdResult, and any other code is reported as
 * unhandled.
 */
package app.setid;

import android.os.Parcel;

import com.google.android.gms.common.api.Status;

public abstract class AbstractAppSetCallback extends AppSetCallbackStub implements AppSetCallback {
    public AbstractAppSetCallback() {
        super("com.google.android.gms.appset.internal.IAppSetIdCallback");
    }

    @Override
    protected final boolean dispatchTransaction(int i, Parcel parcel, Parcel reply, int i2) {
        if (i != 1) {
            return false;
        }

        onAppSetIdResult(ParcelHelper.readParcelable(parcel, Status.CREATOR), ParcelHelper.readParcelable(parcel, u2.f_2.CREATOR));
        return true;
    }
}
