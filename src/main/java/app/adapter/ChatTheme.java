package app.adapter;

import android.graphics.Color;

/**
 * Colours of the conversation feed.
 */
public class ChatTheme {
    /** quoted text in a bubble */
    public static final int quoteTextColor = Color.parseColor("#5A6378");
}
