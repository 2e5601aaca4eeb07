/*
 * Wrapping layout that places visible children in rows as wide as the available space. onMeasure
 * measures each child with its margins, breaks the row when the next child would overflow or
 * oneLineMode is on, stops at maxLinesCount rows, and stores the row heights. onLayout repeats the
 * same break decisions and steps down by those stored heights, so the two methods must stay in
 * agreement. The total height is the row heights, plus verticalOffset between rows, plus padding.
 * Every setter requests a new layout.
 */
package ru.talvovan.app_288000054413.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Flow layout: children run left to right and wrap to the next row when they do not fit (a mark's
 * attachment previews). Tells MeasuredListener after each measure; getMaxAvailableHeight is the height of
 * the first MAX_VISIBLE_ROWS rows, the most the surrounding scroll shows.
 */
public class FlowLayout extends ViewGroup
{
	/** rows shown without scrolling */
	public static final int MAX_VISIBLE_ROWS = 2;

	public interface MeasuredListener
	{
		void onMeasured(View v);
	}

	private MeasuredListener measuredListener = null;
	/** row heights of the last measure */
	private final ArrayList<Integer> rowHeights = new ArrayList<>();

	public FlowLayout(Context context)
	{
		super(context);
	}

	public FlowLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setMeasuredListener(MeasuredListener listener)
	{
		measuredListener = listener;
	}

	/** With padding; 0 when not measured yet or empty. */
	public int getMaxAvailableHeight()
	{
		// Returns 0, not just the padding, when no rows are recorded: the view was never measured
		// or has no visible children.
		if (rowHeights.isEmpty()) return 0;
		int h = getPaddingTop() + getPaddingBottom();
		// Sums at most the first MAX_VISIBLE_ROWS rows and adds no verticalOffset between them.
		for (int i = 0; i < rowHeights.size() && i < MAX_VISIBLE_ROWS; i++) h += rowHeights.get(i);
		return h;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// An UNSPECIFIED width means no wrapping limit, so all children share one row unless
		// oneLineMode is on.
		int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		// Cleared on every pass, so heights from an earlier measure never mix in.
		rowHeights.clear();
		int rowWidth = 0, rowHeight = 0, widest = 0;
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) continue;
			// Children are measured against the parent's specs minus their own margins. The wrap
			// decision then uses sizes that include the margins.
			measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
			// The rowWidth > 0 test keeps at least one child in each row, so a child wider than
			// the row is still placed. For example, maxWidth 300 and widths 120, 120, 120 give
			// rows [120, 120] and [120].
			if (rowWidth > 0 && (oneLineMode || rowWidth + w > maxWidth))
			{
				// With maxLinesCount 2, the second break ends the loop. The open second row is
				// still added after the loop, so exactly two rows are stored and the later
				// children are not measured.
				if (rowHeights.size() + 1 >= maxLinesCount) break;
				rowHeights.add(rowHeight);
				rowWidth = 0;
				rowHeight = 0;
			}
			rowWidth += w;
			rowHeight = Math.max(rowHeight, h);
			widest = Math.max(widest, rowWidth);
		}
		// Adds the last, still open row. Skipped when there was no visible child.
		if (rowWidth > 0) rowHeights.add(rowHeight);
		int height = getPaddingTop() + getPaddingBottom();
		for (int rh : rowHeights) height += rh;
		// The gap goes only between rows: three rows of 40 with an offset of 8 give 136, plus
		// padding.
		if (rowHeights.size() > 1) height += verticalOffset * (rowHeights.size() - 1);
		// resolveSize honours EXACTLY and AT_MOST specs, so the parent can cap or override the
		// size wanted here.
		setMeasuredDimension(resolveSize(widest + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
		// Called on every measure pass, and there can be several per layout.
		if (measuredListener != null) measuredListener.onMeasured(this);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// The wrap limit here comes from the laid-out width. It must equal the maxWidth used in
		// onMeasure for the rows to match.
		int maxRight = r - l - getPaddingRight();
		int x = getPaddingLeft(), y = getPaddingTop(), row = 0;
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) continue;
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			// Same break rule as onMeasure, with x past the left padding taking the place of
			// rowWidth > 0.
			if (x > getPaddingLeft() && (oneLineMode || x + w > maxRight))
			{
				// Children past the row limit get zero-size bounds, so they take no space and do
				// not show.
				if (row + 1 >= maxLinesCount)
				{
					child.layout(0, 0, 0, 0);
					continue;
				}
				x = getPaddingLeft();
				// Steps down by the measured height of the row just finished plus the gap. A
				// missing entry counts as 0.
				y += (row < rowHeights.size() ? rowHeights.get(row) : 0) + verticalOffset;
				row++;
			}
			int left = x + lp.leftMargin, top = y + lp.topMargin;
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			x += w;
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p)
	{
		// Only margin params are accepted, because measure and layout cast every child's params to
		// MarginLayoutParams.
		return p instanceof MarginLayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams()
	{
		return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs)
	{
		return new MarginLayoutParams(getContext(), attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p)
	{
		// Margin params are copied and plain params are wrapped with zero margins, so the casts in
		// measure and layout hold.
		return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
	}

	/** one child per row */
	private boolean oneLineMode = false;
	/** views past this many rows are hidden */
	private int maxLinesCount = Integer.MAX_VALUE;

	public void setOneLineMode(boolean oneLineMode)
	{
		this.oneLineMode = oneLineMode;
		requestLayout();
	}

	public void setMaxLinesCount(int count)
	{
		// Counts rows, not children. A value of 1 or less keeps everything in the first row.
		maxLinesCount = count;
		requestLayout();
	}

	/** between rows, px */
	private int verticalOffset = 0;

	public void setVerticalOffset(int px)
	{
		verticalOffset = px;
		requestLayout();
	}
}
