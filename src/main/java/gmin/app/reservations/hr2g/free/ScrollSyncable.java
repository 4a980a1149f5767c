package gmin.app.reservations.hr2g.free;

/**
 * A scroll view that reports its scrolling, so another view can follow it.
 */
public interface ScrollSyncable {
    void setScrollListener(ScrollListener listener);
}
