/*
 * Host fix (Robolectric is the app's host): osmdroid's MapView makes a ZoomButtonsController and
 * enables its buttons; Robolectric's shadow skips the constructor, so those calls hit null
 * buttons. This shadow lets them do nothing, as a device without visible zoom buttons would.
 */
package host;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

@Implements(ZoomButtonsController.class)
public class ShadowMapZoomButtons extends ShadowZoomButtonsController {

    @Implementation
    protected void setZoomInEnabled(boolean enabled) {
    }

    @Implementation
    protected void setZoomOutEnabled(boolean enabled) {
    }

    @Implementation
    protected void setVisible(boolean visible) {
    }
}
