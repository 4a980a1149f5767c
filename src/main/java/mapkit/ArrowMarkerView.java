package mapkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.widget.ImageView;

/**
 * Image view whose bitmap is turned by a bearing (degrees clockwise from north);
 * the map screens take its drawable as the marker of an arrow (own position, target).
 */
public class ArrowMarkerView extends ImageView {

    private final float bearing;

    public ArrowMarkerView(Context context, float bearingDeg) {
        super(context);
        this.bearing = bearingDeg;
    }

    public float getBearing() {
        return bearing;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        if (bm == null || bearing == 0f) {
            super.setImageBitmap(bm);
            return;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(bearing, bm.getWidth() / 2f, bm.getHeight() / 2f);
        super.setImageBitmap(Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true));
    }
}
