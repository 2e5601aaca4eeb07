package ru.talvovan.app_288000054413.utils;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Панель файлов сообщения: строки раскладки FlowLayout, не больше FlowLayout.MAX_VISIBLE_ROWS.
 */
public class FixedLineNumberLayout extends FlowLayout {

    public FixedLineNumberLayout(Context context) {
        super(context);
    }

    public FixedLineNumberLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
