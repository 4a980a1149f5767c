/*
 * Connects to the auth service through the GmsClient base class. The base class binds with the
 * start action and descriptor returned here and sends the extras bundle with its service request.
 * createServiceInterface then wraps the returned binder in an AuthServiceProxy. Sign-in is
 * required only when the client settings carry both an account name and scopes for ProxyApi.API.
 */
package authclient;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.common.api.internal.OnConnectionFailedListener;

import authproxy.ProxyApi;
import authproxy.ProxyOptions;

public final class AuthServiceClient extends com.google.android.gms.common.internal.GmsClient {
    /**
     * Extras taken from the options at construction and returned unchanged with every service
     * request.
     */
    private final Bundle extras;

    public AuthServiceClient(Context context,
                             Looper looper,
                             com.google.android.gms.common.internal.ClientSettings common,
                             ProxyOptions options,
                             com.google.android.gms.common.api.internal.ConnectionCallbacks callbacks,
                             OnConnectionFailedListener client) {
        super(context, looper, 16, common, callbacks, client);
        // A null options object yields a fresh empty Bundle; otherwise the options' own extras are
        // kept.
        this.extras = options == null ? new Bundle() : options.getExtras();
    }

    @Override
    protected final Bundle getGetServiceRequestExtraArgs() {
        return this.extras;
    }

    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.gms.auth.service.START";
    }

    @Override
    protected final IInterface createServiceInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface local = iBinder.queryLocalInterface("com.google.android.gms.auth.api.internal.IAuthService");
        // A local AuthServiceProxy is reused as is. Any other result, including null when the
        // binder lives in another process, is wrapped in a new AuthServiceProxy.
        return local instanceof AuthServiceProxy ? (AuthServiceProxy) local : new AuthServiceProxy(iBinder);
    }

    @Override
    protected final String getServiceDescriptor() {
        return "com.google.android.gms.auth.api.internal.IAuthService";
    }

    @Override
    public final boolean usesClientTelemetry() {
        return true;
    }

    @Override
    public final boolean requiresSignIn() {
        com.google.android.gms.common.internal.ClientSettings common = getClientSettings();
        // Both checks must pass: a null or empty account name, or no scopes for ProxyApi.API,
        // means no sign-in.
        return !TextUtils.isEmpty(common.getAccountName()) && !common.getApplicableScopes(ProxyApi.API).isEmpty();
    }

    @Override
    public final int getMinApkVersion() {
        return 12451000;
    }
}
