package common;

import gmin.app.reservations.hr2g.free.R;

/**
 * Dimension resource ids of the app's common library module (modcsappcommon),
 * whose resources live in the app's own R.
 */
public final class DayViewUtil {
    public static final int reservedHeight = R.dimen.reservedHeight;
    public static final int sideMargin = R.dimen.sideMargin;
    public static final int cornerRadius = R.dimen.cornerRadius;
    public static final int markerStrokeWidth = R.dimen.markerStrokeWidth;

    private DayViewUtil() {
    }
}
