/*
 * Pairs a row id with the ContentValues for that row; both are set once in the constructor and
 * returned by reference, not copied.
 */
package app.core;

import android.content.ContentValues;

public class PendingRow {
    private long id;
    private ContentValues values;

    public PendingRow(long id, ContentValues values) {
        this.id = id;
        this.values = values;
    }

    public long getId() {
        return id;
    }

    public ContentValues getValues() {
        return values;
    }
}
