package ru.talvovan.app_288000054413.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Столбец строк (вложения сообщения): по одной дочерней view в строке, между строками - PAD_V px.
 * После каждого измерения сообщает OnMeasuredListener.
 */
public class FixedLineNumberLayout extends LinearLayout {

    public interface OnMeasuredListener {
        void onMeasured(View view);
    }

    private int padV = 0;
    private OnMeasuredListener measuredListener;

    public FixedLineNumberLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public FixedLineNumberLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /** Расстояние между строками, px */
    public void setPAD_V(int px) {
        padV = px;
        requestLayout();
    }

    public void setMeasuredListener(OnMeasuredListener listener) {
        measuredListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (int i = 0; i < getChildCount(); i++) {
            ((LayoutParams) getChildAt(i).getLayoutParams()).topMargin = i > 0 ? padV : 0;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (measuredListener != null) measuredListener.onMeasured(this);
    }
}
