/*
 * Custom view that draws a progress ring. setPercentRatio clamps the value and invalidates. onDraw
 * recomputes the ring geometry from the current size on every draw, painting a full grey track
 * first and then the progress arc on top of it.
 */
package ru.talvovan.app_288000054413.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Progress as a ring: a grey circle and, over it, the done part as an arc from the top, clockwise.
 */
public class CircularProgressBar extends View
{
    /**
     * The paint and oval are reused, so onDraw allocates nothing per frame.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float percentRatio = 0f;
    private float thicknessRatio = 0.1f;

    public CircularProgressBar(Context context)
    {
        super(context);
    }

    public CircularProgressBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /** Done part, 0..1 */
    public void setPercentRatio(float ratio)
    {
        // Clamped so the arc never goes past a full turn or runs backward: 1.5 becomes 1 and -0.2
        // becomes 0.
        percentRatio = Math.max(0f, Math.min(1f, ratio));
        invalidate();
    }

    /** Ring thickness as a part of the view's smaller side */
    public void setCircleThicknessRatio(float ratio)
    {
        // Unlike the percent, this ratio is not clamped.
        thicknessRatio = ratio;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // The ring fits the smaller side and sits at the top-left corner, not centred, when the
        // view is not square.
        float size = Math.min(getWidth(), getHeight());
        float stroke = size * thicknessRatio;
        // Inset by half the stroke because a stroke is drawn centred on its path. For example,
        // size 100 and ratio 0.1 give stroke 10 and an oval spanning 5 to 95.
        oval.set(stroke / 2, stroke / 2, size - stroke / 2, size - stroke / 2);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(Color.parseColor("#1565C0"));
        // Starts at -90 degrees, which is twelve o'clock. A ratio of 0.25 sweeps 90 degrees,
        // ending at three o'clock.
        canvas.drawArc(oval, -90, 360 * percentRatio, false, paint);
    }
}
