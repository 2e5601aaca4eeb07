package ru.talvovan.app_288000054413.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Текст сообщения в строке списка.
 */
public class TextViewWithPostfix extends AppCompatTextView {

    public TextViewWithPostfix(Context context) {
        super(context);
    }

    public TextViewWithPostfix(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
