package app.setid;

import com.google.android.gms.common.api.Status;

final class AppSetIdCallbackImpl extends AbstractAppSetCallback {
    final d4.j_2 taskSource;

    AppSetIdCallbackImpl(AppSetClient client, d4.j_2 taskSource) {
        this.taskSource = taskSource;
    }

    @Override
    public final void onAppSetIdResult(Status status, u2.f_2 info) {
        u2.c_2 appSetIdInfo = null;
        if (info != null) {
            appSetIdInfo = new u2.c_2(info.n(), info.m());
        }

        com.google.android.gms.common.api.internal.r_2.a(status, appSetIdInfo, taskSource);
    }

}
