/*
 * Builds a popup menu from ContextMenuItem rows in code, sizes it by measuring against the width
 * and height limits, keeps it on screen and tracks it in openMenus. Showing a menu that is not a
 * submenu first dismisses every tracked popup. Each popup's dismiss listener removes it from
 * openMenus, so the list holds only menus still shown. A row tap calls dismissAll unless the item
 * is a submenu, then runs the item's listener; for a submenu that listener calls show with submenu
 * true, so the parent stays open beneath it.
 */
package app.animation;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.talvovan.app_288000054413.R;

/**
 * The app's context menu: a popup list of items (icon, caption) at the touch point. A tap on an
 * item closes all open menus and runs its action; a submenu item leaves them open, as its action
 * opens the submenu (show(..., true)) on top.
 */
public class ContextMenu
{
	/**
	 * One row's data; show reads the flags once while building the row, so changing them later
	 * does not alter an open menu.
	 */
	public static class ContextMenuItem
	{
		/** a DrawableUtils key, e.g. "@drawable;vmg_empty;vmg_context_menu_info" */
		public final String icon;
		public final String caption;
		public final View.OnClickListener listener;
		/**
		 * A checkable row shows a non-clickable CheckBox set from checked; nothing here flips
		 * checked on tap.
		 */
		public boolean checkable;
		public boolean checked;
		/** the item opens a submenu: the menu stays open on tap */
		public boolean submenu;
		/**
		 * A disabled row is drawn at half alpha and gets no click listener.
		 */
		public boolean disabled;
		/** divider line above / below the item */
		public boolean dividerAbove;
		public boolean dividerBelow;

		public ContextMenuItem(String icon, String caption, View.OnClickListener listener)
		{
			// All flags default to false.
			this(icon, caption, false, false, false, false, false, false, listener);
		}

		public ContextMenuItem(String icon, String caption, boolean checkable, boolean checked, boolean submenu,
							   boolean disabled, boolean dividerAbove, boolean dividerBelow, View.OnClickListener listener)
		{
			this.icon = icon;
			this.caption = caption;
			this.checkable = checkable;
			this.checked = checked;
			this.submenu = submenu;
			this.disabled = disabled;
			this.dividerAbove = dividerAbove;
			this.dividerBelow = dividerBelow;
			this.listener = listener;
		}
	}

	/** menus open now (the main one and its submenus) */
	private static final ArrayList<PopupWindow> openMenus = new ArrayList<>();

	public static void dismissAll()
	{
		// Loops over a copy and clears the list first because each dismiss fires the dismiss
		// listener, which removes from openMenus. Removing while looping over the list itself
		// would throw ConcurrentModificationException.
		ArrayList<PopupWindow> menus = new ArrayList<>(openMenus);
		openMenus.clear();
		for (PopupWindow popup : menus)
		{
			if (popup.isShowing()) popup.dismiss();
		}
	}

	/**
	 * @param anchor    view whose window holds the menu
	 * @param x         show point in screen coordinates; the menu shifts to fit
	 * @param y         show point
	 * @param maxHeight beyond it the menu scrolls
	 * @param submenu   true - a submenu: the open menus stay
	 */
	public static PopupWindow show(List<ContextMenuItem> items, final Activity activity, View anchor, int x, int y,
								   int maxWidth, int maxHeight, boolean submenu)
	{
		// Returns null without showing anything when there are no items, the activity is missing
		// or finishing, or there is no anchor.
		if (items == null || items.isEmpty() || activity == null || activity.isFinishing() || anchor == null) return null;
		if (!submenu) dismissAll();

		LinearLayout list = new LinearLayout(activity);
		list.setOrientation(LinearLayout.VERTICAL);
		list.setBackgroundColor(Color.parseColor("#37474F"));
		for (ContextMenuItem item : items)
		{
			if (item.dividerAbove) list.addView(divider(activity));
			list.addView(itemView(activity, item));
			if (item.dividerBelow) list.addView(divider(activity));
		}
		ScrollView scroll = new ScrollView(activity);
		scroll.addView(list);

		// AT_MOST lets the content take its natural size up to the limits; beyond maxHeight the
		// ScrollView scrolls.
		scroll.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST));
		int width = Math.min(maxWidth, scroll.getMeasuredWidth());
		int height = Math.min(maxHeight, scroll.getMeasuredHeight());

		// The true flag makes the popup focusable, so it takes touches and the back key.
		final PopupWindow popup = new PopupWindow(scroll, width, height, true);
		popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popup.setOutsideTouchable(true);
		popup.setOnDismissListener(new PopupWindow.OnDismissListener()
		{
			@Override
			public void onDismiss()
			{
				// Keeps openMenus in step when a menu closes by an outside tap or the back key,
				// not only through dismissAll.
				openMenus.remove(popup);
			}
		});

		// the whole menu stays on screen: shifted left/up from the touch point
		Point screen = ScreenUtils.getWindowDisplaySize(activity);
		// With screen width 1080, menu width 400 and x 900, left is min(900, 680) = 680. A menu
		// wider than the screen gets left 0.
		int left = Math.max(0, Math.min(x, screen.x - width));
		int top = Math.max(0, Math.min(y, screen.y - height));
		openMenus.add(popup);
		popup.showAtLocation(anchor, Gravity.TOP | Gravity.START, left, top);
		return popup;
	}

	private static View divider(Activity activity)
	{
		View line = new View(activity);
		line.setBackgroundColor(Color.parseColor("#78909C"));
		// At least 1 px, so the line stays visible even if the dp conversion rounds to 0.
		line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, ViewUtils.dpToPx(1f, activity))));
		return line;
	}

	private static View itemView(Activity activity, final ContextMenuItem item)
	{
		LinearLayout layout = new LinearLayout(activity);
		layout.setId(R.id.contextMenuItemLayoutTotalLayout);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		int pad = ViewUtils.dpToPx(10f, activity);
		// The right padding is doubled to leave space after the checkbox or arrow.
		layout.setPadding(pad, pad, pad * 2, pad);

		int iconSize = ViewUtils.dpToPx(24f, activity);
		ImageView icon = new ImageView(activity);
		// The ImageView is added even without a picture, so captions in one menu stay aligned.
		Drawable drawable = item.icon != null ? DrawableUtils.findDrawable(item.icon) : null;
		if (drawable != null) icon.setImageDrawable(drawable);
		LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(iconSize, iconSize);
		iconLp.rightMargin = pad;
		layout.addView(icon, iconLp);

		TextView caption = new TextView(activity);
		caption.setText(item.caption);
		caption.setTextColor(Color.WHITE);
		caption.setTextSize(16f);
		// Width 0 with weight 1 lets the caption take the spare width, which pushes the checkbox
		// and arrow to the right edge.
		layout.addView(caption, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

		if (item.checkable)
		{
			CheckBox check = new CheckBox(activity);
			check.setChecked(item.checked);
			// Not clickable, so taps reach the row's listener.
			check.setClickable(false);
			layout.addView(check);
		}
		if (item.submenu)
		{
			TextView arrow = new TextView(activity);
			arrow.setText("›");
			arrow.setTextColor(Color.WHITE);
			arrow.setTextSize(18f);
			layout.addView(arrow);
		}

		if (item.disabled)
		{
			layout.setAlpha(0.5f);
			return layout;
		}
		layout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Closing first means the action runs with no menus open, except for a submenu
				// item whose action opens the next level.
				if (!item.submenu) dismissAll();
				if (item.listener != null) item.listener.onClick(v);
			}
		});
		return layout;
	}
}
