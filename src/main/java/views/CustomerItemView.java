package views;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * Text of one customer row in a list; carries the customer's database id.
 * The row (its parent) holds the click listener, so a click on this view
 * with no listener of its own is passed on to the row.
 */
public class CustomerItemView extends TextView {

    public long customerId = -1;

    public CustomerItemView(Context context, long customerId) {
        super(context);
        this.customerId = customerId;
    }

    @Override
    public boolean performClick() {
        if (!hasOnClickListeners() && getParent() instanceof View) {
            return ((View) getParent()).performClick();
        }
        return super.performClick();
    }
}
