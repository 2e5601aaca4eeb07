/*
 * Text view subclass that adds nothing to AppCompatTextView beyond its two constructors, so it
 * draws and behaves exactly like the base class.
 */
package ru.talvovan.app_288000054413.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text view of the about screen (name, description, version): draws as a plain text view.
 */
public class TextViewWithCustomDraw extends AppCompatTextView
{
    public TextViewWithCustomDraw(Context context)
    {
        super(context);
    }

    public TextViewWithCustomDraw(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
