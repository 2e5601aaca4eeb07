/*
 * Drives ColorPicker.showColorPicker inside a launcher activity and checks that its fields stay in
 * step: the hex field, the component edits and sliders, and the chosen-colour preview all follow
 * whichever one changed. The callback's arguments are collected into a list, so the result code
 * and the colour can be checked after OK closes the dialog.
 */
package app.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.talvovan.homepage.MarksScreen;
import ru.talvovan.app_288000054413.ContactsMainMenuActivity;
import ru.talvovan.app_288000054413.R;

/**
 * The colour picker dialog: it starts on the given colour, a swatch, a typed component and a moved slider each set
 * the colour and the other fields follow, an out-of-range component is refused, and OK hands back the colour.
 */
@RunWith(RobolectricTestRunner.class)
public class ColorPickerTest {

    @Test
    public void swatchTypedComponentAndSliderSetTheColourThatOkReturns() {
        MarksScreen.framesByClock();
        ContactsMainMenuActivity host = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        List<int[]> results = new ArrayList<>();
        // The starting colour 0x336699 should give hex 336699 and red 0x33 = 51.
        ColorPicker.showColorPicker(host, Color.rgb(0x33, 0x66, 0x99), (result, color) -> results.add(new int[]{result, color}));
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText html = dialog.findViewById(R.id.colorPickerDialogHtmlColorEdit);
        EditText red = dialog.findViewById(R.id.colorPickerDialogRedEdit);
        EditText green = dialog.findViewById(R.id.colorPickerDialogGreenEdit);
        SeekBar blueBar = dialog.findViewById(R.id.colorPickerDialogBlueSeekBar);
        assertEquals("336699", html.getText().toString());
        assertEquals("51", red.getText().toString());

        // The swatch is found by its tag, a hex colour string, rather than by an id.
        View swatch = withTag(dialog.findViewById(R.id.colorPickerDialogDefColorsLayout), "#FF8080");
        assertNotNull(swatch);
        swatch.performClick();
        assertEquals("FF8080", html.getText().toString());
        assertEquals("255", red.getText().toString());
        // Blue 0x80 from the swatch moves the blue slider to 128.
        assertEquals(0x80, blueBar.getProgress());

        // Green 16 = 0x10 replaces the middle 80 of the hex, so FF8080 becomes FF1080.
        green.setText("16");
        assertEquals("FF1080", html.getText().toString());
        // 300 is past 255, so the value is refused with a toast and the colour stays FF1080.
        green.setText("300");
        assertEquals("FF1080", html.getText().toString());
        assertEquals("Неправильное значение оттенка зеленого!", ShadowToast.getTextOfLatestToast());

        // Moving the slider to 0x20 writes 32 into the blue edit and FF1020 into the hex field.
        // The preview background then shows the same colour.
        blueBar.setProgress(0x20);
        assertEquals("32", ((EditText) dialog.findViewById(R.id.colorPickerDialogBlueEdit)).getText().toString());
        assertEquals("FF1020", html.getText().toString());
        assertEquals(Color.rgb(0xFF, 0x10, 0x20),
                ((ColorDrawable) dialog.findViewById(R.id.colorPickerDialogChosenColorLayout).getBackground()).getColor());

        dialog.findViewById(R.id.colorPickerDialogBtnOk).performClick();
        // Idling the main looper lets the dismiss and the callback run before they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!dialog.isShowing());
        // OK reports result code 0 together with the last colour set.
        assertEquals(0, results.get(0)[0]);
        assertEquals(Color.rgb(0xFF, 0x10, 0x20), results.get(0)[1]);
    }

    /**
     * Searches depth-first from v and returns the first view whose tag equals the wanted one, or
     * null. Because equals is called on the wanted tag, views without a tag simply do not match.
     */
    private static View withTag(View v, Object tag) {
        if (tag.equals(v.getTag())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withTag(((ViewGroup) v).getChildAt(i), tag);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
