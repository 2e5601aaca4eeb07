/*
 * Holds search match positions and puts the search state into an EditText: the text, the cursor at
 * its end and the match count as the hint.
 */
package app.animation;

import android.widget.EditText;

import java.util.ArrayList;

/** In-screen search: its text, found places and options. */
public class SearchHelper {

    /** Item position and text offset of a match. */
    public static class SearchResult {
        public final int position;
        public final int offset;

        public SearchResult(int position, int offset) {
            this.position = position;
            this.offset = offset;
        }
    }

    public static class SearchOptions {
    }

    /** The match count shows as the input's hint. */
    public static void showSearch(EditText input, String text, ArrayList<SearchResult> results, SearchOptions options) {
        if (input == null) return;
        input.setText(text);
        // A null text leaves the cursor where it is, since there is no length to place it at.
        if (text != null) input.setSelection(text.length());
        // Three results show as "3"; null results clear the hint.
        input.setHint((results != null) ? String.valueOf(results.size()) : "");
    }
}
