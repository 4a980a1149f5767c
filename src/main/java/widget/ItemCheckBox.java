package widget;

import android.content.Context;
import android.widget.CheckBox;

/**
 * A check box that carries the database id of the row it selects
 * (a customer in the recipients / persons lists; -1 for a "select all" box).
 */
public class ItemCheckBox extends CheckBox {

    public long itemId = -1;

    public ItemCheckBox(Context context, long itemId) {
        super(context);
        this.itemId = itemId;
    }
}
