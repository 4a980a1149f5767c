/*
 * Run as a task, this checks the owner's expiry time against the default clock and expires the
 * owner's target once that time has passed.
 */
package app.setid;

final class TimeoutTask implements Runnable {
    final ExpiringHolder owner;

    TimeoutTask(ExpiringHolder owner, ConstructorMarker marker) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        long timeoutMs = owner.getExpiryTime();
        // -1 means no expiry is set
        if (timeoutMs != -1L && com.google.android.gms.common.util.DefaultClock.getInstance().currentTimeMillis() > timeoutMs) {
            // The comparison is strict, so a run at exactly the expiry millisecond leaves the
            // target alone.
            ExpiringHolder.expire(ExpiringHolder.getTarget(owner));
        }
    }

}
