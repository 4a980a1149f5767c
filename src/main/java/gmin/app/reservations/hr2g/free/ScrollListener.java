package gmin.app.reservations.hr2g.free;

/**
 * Told of every scroll of a SyncedScrollView.
 */
public interface ScrollListener {
    void onScrolled(SyncedScrollView view, int x, int y, int oldX, int oldY);
}
