package ru.talvovan.app_288000054413.utils;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Панель файлов сообщения: строки раскладки FlowLayout, не больше FlowLayout.MAX_VISIBLE_ROWS;
 * между строками - PAD_V px. После каждого измерения сообщает OnMeasuredListener.
 */
public class FixedLineNumberLayout extends FlowLayout {

    public interface OnMeasuredListener extends MeasuredListener {
    }

    public FixedLineNumberLayout(Context context) {
        super(context);
    }

    public FixedLineNumberLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Расстояние между строками, px */
    public void setPAD_V(int px) {
        setVerticalOffset(px);
    }
}
