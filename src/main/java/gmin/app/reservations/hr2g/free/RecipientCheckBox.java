package gmin.app.reservations.hr2g.free;

import android.content.Context;
import android.widget.CheckBox;

/**
 * Check box of one result row (search lists, delete mode): carries the row's database id.
 */
public class RecipientCheckBox extends CheckBox {
    private final long entryId;

    public RecipientCheckBox(Context context, long entryId) {
        super(context);
        this.entryId = entryId;
    }

    public long getEntryId() {
        return entryId;
    }
}
