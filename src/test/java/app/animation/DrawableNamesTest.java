package app.animation;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.LayerDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.element.ui.ElementTabsController;

/** The icons of a user's marks tab, built by the code from the mark's state and colour, are all in the resources. */
@RunWith(RobolectricTestRunner.class)
public class DrawableNamesTest {

    @Test
    public void everyLayerOfABuiltMarksTabIconResolves() {
        // vmg_empty, then checkmark, favourite star, clock and the orange flag, each with its placing after "*"
        String spec = ElementTabsController.buildIconsSpec(true, 0, 5);
        LayerDrawable icon = (LayerDrawable) ((LayerDrawable) DrawableUtils.fromSpec(spec)).getDrawable(0);
        assertEquals(spec, 5, icon.getNumberOfLayers());
    }
}
