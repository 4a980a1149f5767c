package app.setid;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import u2.h_2;

public final class AppSetServiceClient extends com.google.android.gms.common.internal.e_2 {

    protected AppSetServiceClient(Context context, Looper looper,
            com.google.android.gms.common.internal.c_2 clientSettings,
            com.google.android.gms.common.api.internal.e_2 connectionCallbacks,
            com.google.android.gms.common.api.internal.k_2 listener) {
        super(context, looper, 300, clientSettings, connectionCallbacks, listener);
    }

    @Override
    protected final String E() {
        return "com.google.android.gms.appset.internal.IAppSetService";
    }

    @Override
    protected final String F() {
        return "com.google.android.gms.appset.service.START";
    }

    @Override
    protected final IInterface s(IBinder iBinder) {
        AppSetProxy iClearcutListener;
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
    protected final boolean I() {
        return true;
    }

    @Override
    public final boolean S() {
        return true;
    }

    @Override
    public final int h() {
        return 212800000;
    }

    @Override
    public final b3.d_2[] v() {
        return h_2.b;
    }
}
