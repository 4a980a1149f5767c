/*
 * Callback contract receiving the status and app set ID info.
 */
package app.setid;

import android.os.IInterface;

import com.google.android.gms.common.api.Status;

public interface AppSetCallback extends IInterface {
    void onAppSetIdResult(Status status, u2.f_2 appSetIdInfo);
}
