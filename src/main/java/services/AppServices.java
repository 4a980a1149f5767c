package services;

import android.util.Log;

import com.google.android.gms.common.util.Clock;
import com.google.android.gms.common.util.DefaultClock;

/**
 * Services shared by the library parts: the clock and the error reporter.
 */
public final class AppServices {

    /** Reports errors that were caught and handled. */
    public interface ErrorReporter {
        void report(Throwable error, String where);
    }

    private static final ErrorReporter LOG_REPORTER =
            (error, where) -> Log.e("AppServices", "Error in " + where, error);

    private AppServices() {
    }

    public static Clock getClock() {
        return DefaultClock.getInstance();
    }

    public static ErrorReporter getErrorReporter() {
        return LOG_REPORTER;
    }
}
