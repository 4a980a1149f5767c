// Stand-in for u2.b_2, the obfuscated name of com.google.android.gms.appset.AppSetIdClient
// (play-services-appset, not served): a() = getAppSetIdInfo().
package u2;

import com.google.android.gms.tasks.Task;

public interface b_2 {
    /** Starts fetching the App Set ID; the task ends with its info or the failure. */
    Task<c_2> a();
}
