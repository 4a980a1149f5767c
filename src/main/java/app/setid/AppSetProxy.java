/*
 * Requests an app set ID by writing the parameters and the callback binder into a token-stamped
 * parcel; the answer arrives later through the callback, not in the reply.
 */
package app.setid;

import android.os.IBinder;
import android.os.Parcel;

public final class AppSetProxy extends AppSetIpcProxyBase {

    AppSetProxy(IBinder binder) {
        super(binder, "com.google.android.gms.appset.internal.IAppSetService");
    }

    public final void requestAppSetId(u2.d_2 appSetIdRequestParams, AppSetCallback callback) {
        Parcel obtainParcelWithToken = obtainParcelWithToken();
        ParcelHelper.writeParcelable(obtainParcelWithToken, appSetIdRequestParams);
        ParcelHelper.writeStrongInterface(obtainParcelWithToken, callback);
        transactVoid(1, obtainParcelWithToken);
    }

}
