package app.setid;

import android.content.Context;
import android.os.Looper;

final class AppSetClientFactory extends com.google.android.gms.common.api.a_2.a_3 {
    @Override
    public final com.google.android.gms.common.api.a_2.f_2 b(Context context, Looper looper,
            com.google.android.gms.common.internal.c_2 clientSettings, Object apiOptions,
            com.google.android.gms.common.api.internal.e_2 connectionCallbacks,
            com.google.android.gms.common.api.internal.k_2 onConnectionFailedListener) {
        return new AppSetServiceClient(context, looper, clientSettings, connectionCallbacks, onConnectionFailedListener);
    }
}
