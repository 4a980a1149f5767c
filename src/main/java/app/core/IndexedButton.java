/*
 * A Button that carries three caller-defined int tags, set at construction, public for direct
 * access, and 0 unless given.
 */
package app.core;

import android.content.Context;
import android.widget.Button;

public class IndexedButton extends Button {
    public int tagA = 0;
    public int tagB = 0;
    public int tagC = 0;
    public IndexedButton(Context context, int tagA, int tagB, int tagC) {
        super(context);
        this.tagA = tagA;
        this.tagB = tagB;
        this.tagC = tagC;
    }
}
