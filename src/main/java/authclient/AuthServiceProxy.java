/*
 * Ties a binder to the IAuthService descriptor by passing both to BinderProxy.
 */
package authclient;

import android.os.IBinder;

public final class AuthServiceProxy extends BinderProxy {
    AuthServiceProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.auth.api.internal.IAuthService");
    }
}
