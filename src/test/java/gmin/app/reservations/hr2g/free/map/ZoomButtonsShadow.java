package gmin.app.reservations.hr2g.free.map;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * osmdroid's MapView builds a ZoomButtonsController and calls setZoomIn/OutEnabled whenever the tile
 * source or the zoom is set. Robolectric's shadow skips that class's constructor, so its zoom controls
 * are never made and those two calls throw. Here they do nothing (the app hides the built-in buttons).
 */
@Implements(ZoomButtonsController.class)
public class ZoomButtonsShadow extends ShadowZoomButtonsController {
    @Implementation
    protected void setZoomInEnabled(boolean enabled) {}

    @Implementation
    protected void setZoomOutEnabled(boolean enabled) {}
}
