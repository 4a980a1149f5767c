package app.widget;

import android.app.Activity;
import android.widget.ImageView;

/**
 * Thumbnail of one customer photo in the photo strip of the customer form;
 * carries the _id of the photo's row in the customer photo table.
 */
public class PhotoThumbView extends ImageView {

    public long photoId = -1;

    public PhotoThumbView(Activity activity, long photoId) {
        super(activity);
        this.photoId = photoId;
        setAdjustViewBounds(true);
        setScaleType(ScaleType.FIT_CENTER);
    }
}
