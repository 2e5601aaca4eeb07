/*
 * Text view that appends a coloured, optionally resized postfix and a status image to its current
 * text. The postfix text, icon and hidden flag stay in fields until applyPostfix builds a
 * spannable from getText and sets it back. Each applyPostfix must therefore follow a fresh
 * setText, or the postfix is appended again. resetPostfix clears that state, while the width and
 * bottom-padding setters act on the view directly.
 */
package ru.talvovan.app_288000054413.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import androidx.appcompat.widget.AppCompatTextView;

import app.adapter.ChatMessage;

/**
 * A message text with a postfix at its end (time and status icon).
 * <br>Order: setText, resetPostfix, the postfix setters (or hidePostfix), applyPostfix.
 */
public class TextViewWithPostfix extends AppCompatTextView {
    private CharSequence postfix;
    /**
     * 0 means the postfix keeps the text's own size.
     */
    private int postfixTextSize;
    /**
     * Used when setPostfixTextColor was never called. resetPostfix does not reset it.
     */
    private int postfixTextColor = Color.GRAY;
    private Drawable statusIcon;
    private boolean hidden;
    private ChatMessage msgItem;

    public TextViewWithPostfix(Context context) {
        super(context);
    }

    public TextViewWithPostfix(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void resetPostfix() {
        postfix = null;
        statusIcon = null;
        hidden = false;
    }

    public void hidePostfix() {
        hidden = true;
    }

    public void setMaxAvailableWidth(int width) {
        // Widths of zero or less are ignored, and the previous max width stays.
        if (width > 0) setMaxWidth(width);
    }

    public void setCorrespondingMsgItem(ChatMessage item) {
        msgItem = item;
    }

    /** room for the more button below the text, px */
    public void setMoreBtnSize(int size) {
        // Only the bottom padding changes; the other sides keep their current values.
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), size);
    }

    public void setPostfixTextSize(int px) {
        postfixTextSize = px;
    }

    public void setPostfixTextColor(String color) {
        // Color.parseColor accepts #RRGGBB, #AARRGGBB or a known color name and throws on anything
        // else.
        postfixTextColor = Color.parseColor(color);
    }

    public void setPostfixText(CharSequence text) {
        postfix = text;
    }

    /** The icon after the time: pendingIcon while sending, else statusIcon. */
    public void setStatusIcons(Drawable statusIcon, int width, int height, Drawable pendingIcon, boolean pending) {
        // While pending, pendingIcon is used even when it is null, in which case no icon is shown.
        this.statusIcon = pending ? pendingIcon : statusIcon;
        // ImageSpan draws the drawable at its bounds, so width and height, in px, set the icon's
        // size.
        if (this.statusIcon != null) this.statusIcon.setBounds(0, 0, width, height);
    }

    public void applyPostfix() {
        // Nothing is appended when the postfix is hidden or has no text, even if an icon was set.
        if (hidden || postfix == null) return;
        SpannableStringBuilder text = new SpannableStringBuilder(getText());
        // start marks where the postfix begins, so the colour and size spans cover only the
        // postfix.
        int start = text.length();
        text.append(postfix);
        text.setSpan(new ForegroundColorSpan(postfixTextColor), start, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (postfixTextSize > 0) {
            text.setSpan(new AbsoluteSizeSpan(postfixTextSize), start, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (statusIcon != null) {
            // The object replacement character is the placeholder the ImageSpan draws over. It
            // lies outside the colour and size spans.
            text.append("\uFFFC");
            text.setSpan(new ImageSpan(statusIcon, ImageSpan.ALIGN_BASELINE), text.length() - 1, text.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // The rebuilt text replaces the displayed text, so a later applyPostfix starts from text
        // that already has the postfix.
        setText(text, BufferType.SPANNABLE);
    }
}
