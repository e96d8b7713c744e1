/*
 * Renders a CornerImageView's layered drawable into a real bitmap under native graphics and checks
 * that setting a LayerDrawable replaces its layers with rounding wrappers in the same positions.
 * It also checks that a wrapper keeps its layer's colour and that drawing it twice still leaves a
 * single contour in its outline path.
 */
package free.vpn.unblock.proxy.vpn.master.pro.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CornerImageViewTest {

    @Test
    public void eachLayerIsRoundedInItsPlaceAndRedrawsKeepOneOutline() {
        CornerImageView view = new CornerImageView(RuntimeEnvironment.getApplication());
        LayerDrawable layers = new LayerDrawable(new Drawable[] {new ColorDrawable(Color.RED), new ColorDrawable(Color.BLUE)});
        view.setImageDrawable(layers);
        // The second layer is no longer the plain ColorDrawable that was passed in, so the view
        // swapped in a wrapper at that index.
        assertFalse(layers.getDrawable(1) instanceof ColorDrawable);

        Drawable first = layers.getDrawable(0);
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Drawn twice on purpose: an outline built by appending on every draw would hold two
        // contours afterwards.
        first.draw(canvas);
        first.draw(canvas);
        assertEquals(Color.RED, bitmap.getPixel(0, 0));
        PathMeasure outline = new PathMeasure(ReflectionHelpers.<Path>getField(first, "path"), false);
        // PathMeasure starts on the first contour and nextContour only counts further ones, so the
        // count begins at 1; one closed shape gives 1.
        int contours = 1;
        while (outline.nextContour()) {
            contours++;
        }
        assertEquals(1, contours);
    }
}
