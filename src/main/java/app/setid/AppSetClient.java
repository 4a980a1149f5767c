package app.setid;

import android.content.Context;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.q_2;

import u2.h_2;

public final class AppSetClient
        extends com.google.android.gms.common.api.c_2<com.google.android.gms.common.api.a_2.d_2.c_2>
        implements u2.b_2 {
    private static final com.google.android.gms.common.api.a_2.g_2<AppSetServiceClient> CLIENT_KEY;
    private static final com.google.android.gms.common.api.a_2.a_3<AppSetServiceClient, com.google.android.gms.common.api.a_2.d_2.c_2> CLIENT_BUILDER;
    private static final com.google.android.gms.common.api.a_2<com.google.android.gms.common.api.a_2.d_2.c_2> API;
    private final Context context;
    private final b3.f_2 availability;

    static {
        CLIENT_KEY = new com.google.android.gms.common.api.a_2.g_2<AppSetServiceClient>();
        CLIENT_BUILDER = new AppSetClientFactory();
        API = new com.google.android.gms.common.api.a_2<com.google.android.gms.common.api.a_2.d_2.c_2>("AppSet.API", CLIENT_BUILDER, CLIENT_KEY);
    }

    AppSetClient(Context context, b3.f_2 availability) {
        super(context, API, com.google.android.gms.common.api.a_2.d_2.b,
                com.google.android.gms.common.api.c_2.a_2.c);
        this.context = context;
        this.availability = availability;
    }

    @Override
    public final d4.i_2<u2.c_2> a() {
        b3.f_2 apiAvailability = availability;
        Context context = this.context;
        int fit = apiAvailability.h(context, 212800000);
        if (fit == 0) {
            return f(q_2.a()
                    .d(h_2.a)
                    .b(new AppSetRequestCallback(this))
                    .c(false)
                    .e(27601)
                    .a());
        }

        return d4.l_2.d(new c3.a_2(new Status(17)));
    }
}
