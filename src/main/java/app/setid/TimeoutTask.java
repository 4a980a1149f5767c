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
        if (timeoutMs != -1L && i3.i_2.d().a() > timeoutMs) {
            ExpiringHolder.expire(ExpiringHolder.getTarget(owner));
        }
    }

}
