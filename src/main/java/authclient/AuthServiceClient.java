package authclient;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.common.api.internal.k_2;

import authproxy.ProxyApi;
import authproxy.ProxyOptions;

public final class AuthServiceClient extends com.google.android.gms.common.internal.e_2 {
    private final Bundle extras;

    public AuthServiceClient(Context context,
                             Looper looper,
                             com.google.android.gms.common.internal.c_2 common,
                             ProxyOptions options,
                             com.google.android.gms.common.api.internal.e_2 callbacks,
                             k_2 client) {
        super(context, looper, 16, common, callbacks, client);
        this.extras = options == null ? new Bundle() : options.getExtras();
    }

    @Override
    protected final Bundle A() {
        return this.extras;
    }

    @Override
    protected final String F() {
        return "com.google.android.gms.auth.service.START";
    }

    @Override
    protected final IInterface s(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface local = iBinder.queryLocalInterface("com.google.android.gms.auth.api.internal.IAuthService");
        return local instanceof AuthServiceProxy ? (AuthServiceProxy) local : new AuthServiceProxy(iBinder);
    }

    @Override
    protected final String E() {
        return "com.google.android.gms.auth.api.internal.IAuthService";
    }

    @Override
    public final boolean S() {
        return true;
    }

    @Override
    public final boolean o() {
        com.google.android.gms.common.internal.c_2 common = j0();
        return !TextUtils.isEmpty(common.b()) && !common.e(ProxyApi.API).isEmpty();
    }

    @Override
    public final int h() {
        return 12451000;
    }
}
