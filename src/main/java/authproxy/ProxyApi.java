/*
 * Builds the Play services Api handle for the auth proxy. A client key and an anonymous builder
 * are combined into API, which lets the Play services client framework create AuthServiceClient
 * instances configured with ProxyOptions. The class only holds these constants and cannot be
 * instantiated.
 */
package authproxy;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;

import authclient.AuthServiceClient;

/**
 * The Play services auth proxy API ("Auth.PROXY_API"); its clients are AuthServiceClient.
 */
public final class ProxyApi {
    /**
     * Lets the framework find the connected AuthServiceClient among the clients of other APIs.
     */
    private static final Api.ClientKey<AuthServiceClient> CLIENT_KEY = new Api.ClientKey<>();

    private static final Api.AbstractClientBuilder<AuthServiceClient, ProxyOptions> CLIENT_BUILDER =
            new Api.AbstractClientBuilder<AuthServiceClient, ProxyOptions>() {
                @Override
                public AuthServiceClient buildClient(Context context, Looper looper, ClientSettings settings,
                        ProxyOptions options, ConnectionCallbacks callbacks, OnConnectionFailedListener listener) {
                    // Every argument is passed on unchanged, including the caller's ProxyOptions.
                    return new AuthServiceClient(context, looper, settings, options, callbacks, listener);
                }
            };

    public static final Api<ProxyOptions> API = new Api<>("Auth.PROXY_API", CLIENT_BUILDER, CLIENT_KEY);

    private ProxyApi() {
    }
}
