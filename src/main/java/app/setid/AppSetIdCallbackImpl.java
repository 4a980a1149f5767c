/*
 * Bridges the remote callback to the caller's Task. Two values read from the info object are
 * copied into a result object, or null when no info arrives, and the Status decides whether the
 * task receives that result or an ApiException.
 */
package app.setid;

import com.google.android.gms.common.api.Status;

final class AppSetIdCallbackImpl extends AbstractAppSetCallback {
    final com.google.android.gms.tasks.TaskCompletionSource taskSource;

    AppSetIdCallbackImpl(AppSetClient client, com.google.android.gms.tasks.TaskCompletionSource taskSource) {
        this.taskSource = taskSource;
    }

    @Override
    public final void onAppSetIdResult(Status status, u2.f_2 info) {
        u2.c_2 appSetIdInfo = null;
        if (info != null) {
            appSetIdInfo = new u2.c_2(info.n(), info.m());
        }

        com.google.android.gms.common.api.internal.TaskUtil.setResultOrApiException(status, appSetIdInfo, taskSource);
    }

}
