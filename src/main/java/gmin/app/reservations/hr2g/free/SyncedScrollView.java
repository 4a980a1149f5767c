/*
 * A ScrollView that forwards every scroll offset change, after the base class handles it, to one
 * optional listener set through the ScrollSyncable interface.
 */
package gmin.app.reservations.hr2g.free;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class SyncedScrollView extends ScrollView implements ScrollSyncable {
	/**
	 * Stays null until setScrollListener is called, and while null, scroll changes go unreported.
	 */
	private ScrollListener scrollListener=null;

	public SyncedScrollView(Context context, AttributeSet attrs) {super(context, attrs);}	

    public ScrollListener getScrollListener() {return scrollListener;}

    @Override 
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        // Passes this view along with the new and old offsets, so one listener shared by several
        // views can tell which one scrolled.
        if(scrollListener!=null) scrollListener.onScrolled(this, x, y, oldX, oldY);
    }

    @Override 
    public void setScrollListener(ScrollListener listener) {this.scrollListener=listener;}
}
