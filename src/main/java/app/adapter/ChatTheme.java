package app.adapter;

import android.graphics.Color;

/**
 * Цвета ленты переписки.
 */
public class ChatTheme {
    /** текст цитаты в пузыре */
    public static final int quoteTextColor = Color.parseColor("#5A6378");
}
