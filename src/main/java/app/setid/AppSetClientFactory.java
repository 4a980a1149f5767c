/*
 * Builder registered with the AppSet Api: whenever the framework needs a connection it creates an
 * AppSetServiceClient from the given context, looper, settings and listeners, and the options
 * argument carries nothing for this Api.
 */
package app.setid;

import android.content.Context;
import android.os.Looper;

final class AppSetClientFactory extends com.google.android.gms.common.api.Api.AbstractClientBuilder {
    @Override
    public final com.google.android.gms.common.api.Api.Client buildClient(Context context, Looper looper,
            com.google.android.gms.common.internal.ClientSettings clientSettings, Object apiOptions,
            com.google.android.gms.common.api.internal.ConnectionCallbacks connectionCallbacks,
            com.google.android.gms.common.api.internal.OnConnectionFailedListener onConnectionFailedListener) {
        return new AppSetServiceClient(context, looper, clientSettings, connectionCallbacks, onConnectionFailedListener);
    }
}
