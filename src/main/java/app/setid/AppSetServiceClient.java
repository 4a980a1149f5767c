/*
 * Connection client for the app set service. The framework binds using the start action, turns the
 * returned binder into an AppSetProxy through createServiceInterface, and takes the minimum APK
 * version and the feature list from this class. Dynamic lookup and client telemetry are both
 * switched on.
 */
package app.setid;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import u2.h_2;

public final class AppSetServiceClient extends com.google.android.gms.common.internal.GmsClient {

    protected AppSetServiceClient(Context context, Looper looper,
            com.google.android.gms.common.internal.ClientSettings clientSettings,
            com.google.android.gms.common.api.internal.ConnectionCallbacks connectionCallbacks,
            com.google.android.gms.common.api.internal.OnConnectionFailedListener listener) {
        // 300 is passed to GmsClient as this client's service ID.
        super(context, looper, 300, clientSettings, connectionCallbacks, listener);
    }

    @Override
    protected final String getServiceDescriptor() {
        return "com.google.android.gms.appset.internal.IAppSetService";
    }

    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.gms.appset.service.START";
    }

    @Override
    protected final IInterface createServiceInterface(IBinder iBinder) {
        AppSetProxy iClearcutListener;
        // A null binder yields a null service; an in-process binder whose local interface is
        // already an AppSetProxy is reused, and otherwise a new proxy wraps the binder.
        if (iBinder == null) {
            iClearcutListener = null;
        } else {
            IInterface queryInterface = iBinder.queryLocalInterface("com.google.android.gms.appset.internal.IAppSetService");
            if (queryInterface instanceof AppSetProxy) {
                iClearcutListener = (AppSetProxy) queryInterface;
            } else {
                iClearcutListener = new AppSetProxy(iBinder);
            }
        }
        return iClearcutListener;
    }

    @Override
    protected final boolean getUseDynamicLookup() {
        return true;
    }

    @Override
    public final boolean usesClientTelemetry() {
        return true;
    }

    @Override
    public final int getMinApkVersion() {
        // Same value that AppSetClient.a() checks before it schedules a call.
        return 212800000;
    }

    @Override
    public final com.google.android.gms.common.Feature[] getApiFeatures() {
        return h_2.b;
    }
}
