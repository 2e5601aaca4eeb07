/*
 * Binds a list of elements to blacklist rows, showing an avatar, a formatted name and a menu
 * button for each user element. getView inflates the row layout once per recycled view and caches
 * its child views in a ViewHolder stored as the row's tag. Every clickable child gets the row's
 * element as its tag, so the three listeners passed to the constructor can tell which row was
 * tapped. Spacing values are converted from dp to pixels on first use and reused after that.
 */
package app.adapter;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import app.animation.AppLog;
import app.animation.ElementNameFormatter;
import app.animation.ViewUtils;
import app.element.ui.AppSettings;
import app.model.AvatarLoader;
import model.Element;
import model.UserElement;
import ru.talvovan.app_288000054413.BaseActivity;
import ru.talvovan.app_288000054413.R;

public class BlacklistAdapter
		extends ArrayAdapter {

	/**
	 * Base spacing unit in dp: the divider margin uses twice this value and the vertical row
	 * padding uses half of it, so 20dp and 5dp.
	 */
	private static float BASE_SPACING_DP = 10.0f;

	/**
	 * Holds the child views of one inflated row so that recycled rows skip the findViewById
	 * lookups. Any field is null if the layout lacks that id, and getView checks each one before
	 * use.
	 */
	public static final class ViewHolder {

		LinearLayout totalLayout;
		ImageView avatarView;
		LinearLayout nameTextLayout;
		TextView nameTextView;
		RelativeLayout menuButtonLayout;
		ImageView menuButtonView;
		LinearLayout dividerLayout;

	}

	private LayoutInflater inflater;
	/**
	 * Backing data read directly by getCount and getItem; a null list is treated as empty.
	 */
	private List<Element> items;

	private BaseActivity context;

	private int cachedWidth = -1;
	private int cachedHeight = -1;

	private View.OnClickListener contentClickListener;
	private View.OnClickListener avatarClickListener;
	private View.OnClickListener menuClickListener;

	/**
	 * A value of -1 means the pixel size has not been computed yet; the getters fill it in on
	 * first call using the activity's display metrics.
	 */
	private int verticalPaddingPx = -1;
	private int dividerMarginPx = -1;

	public BlacklistAdapter(BaseActivity context, List<Element> items, View.OnClickListener avatarClickListener, View.OnClickListener nameClickListener, View.OnClickListener menuClickListener) {
		super(context, R.layout.blacklist_user_layout);
		this.items = items;
		this.inflater = BaseActivity.getInflater(context);
		this.context = context;
		this.avatarClickListener = avatarClickListener;
		// The constructor's name listener handles taps on the name text and on its
		// container.
		this.contentClickListener = nameClickListener;
		this.menuClickListener = menuClickListener;
	}

	public int getDividerMarginPx() {
		if (dividerMarginPx < 0) {
			// 20dp
			dividerMarginPx = ViewUtils.dpToPx(BASE_SPACING_DP * 2.0f, context);
		}
		return dividerMarginPx;
	}

	/**
	 * Returns half the base spacing in pixels, applied as top and bottom padding on each user row.
	 */
	public int getVerticalPaddingPx() {
		if (verticalPaddingPx < 0) {
			verticalPaddingPx = ViewUtils.dpToPx(BASE_SPACING_DP * 0.5f, context);
		}
		return verticalPaddingPx;
	}

	@Override
	public int getCount() {
		if (items == null) return 0;
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		if (items == null) return null;
		return items.get(position);
	}

	/**
	 * Non-user rows all share id 0. Because hasStableIds is true, user rows need distinct getStableId()
	 * values.
	 */
	@Override
	public long getItemId(int position) {
		Object item = getItem(position);
		if (item == null || !(item instanceof UserElement)) {
			return 0;
		}
		return ((Element) item).getStableId();
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Element item = (Element) getItem(position);
		// Rows that hold no user element are not bound here; whatever view the list passed in is
		// returned unchanged.
		if (item == null || !(item instanceof UserElement)) {
			return convertView;
		}
		LinearLayout totalLayout;
		ImageView avatarView;
		RelativeLayout menuButtonLayout;
		ImageView menuButtonView;
		LinearLayout nameTextLayout;
		TextView nameTextView;
		LinearLayout dividerLayout;

		ViewHolder holder;

		if( convertView == null) {
			convertView = BaseActivity.getInflater(context).inflate(R.layout.blacklist_user_layout, parent, false);

			totalLayout = (LinearLayout) convertView.findViewById(R.id.blacklistUserTotalLayout);
			avatarView = (ImageView) convertView.findViewById(R.id.blacklistUserAvatar);
			nameTextLayout = (LinearLayout) convertView.findViewById(R.id.blacklistUserNameTextLayout);
			nameTextView = (TextView) convertView.findViewById(R.id.blacklistUserNameText);
			menuButtonLayout = (RelativeLayout) convertView.findViewById(R.id.blacklistUserMenuImgBtnLayout);
			menuButtonView = (ImageView) convertView.findViewById(R.id.blacklistUserMenuImgBtn);

			dividerLayout = (LinearLayout) convertView.findViewById(R.id.blacklistUserDividerLayout);

			holder = new ViewHolder();
			holder.totalLayout = totalLayout;
			holder.avatarView = avatarView;
			holder.nameTextLayout = nameTextLayout;
			holder.nameTextView = nameTextView;
			holder.menuButtonLayout = menuButtonLayout;
			holder.menuButtonView = menuButtonView;
			holder.dividerLayout = dividerLayout;

			// Storing the holder on the root view lets later calls with a recycled convertView
			// read it back instead of searching the layout again.
			convertView.setTag(holder);
		} else{
			holder = (ViewHolder) convertView.getTag();
		}

		if( holder.avatarView != null) {

			Drawable avatarDrawable = null;

			boolean isOverlappedAvatar = true;
			// The avatar is reloaded on every bind, because a recycled view may still show the
			// previous row's image.
			avatarDrawable = AvatarLoader.loadUserAvatar((UserElement) item, isOverlappedAvatar);

			holder.avatarView.setImageDrawable(avatarDrawable);
			// The element is stored as the tag so the avatar listener can find the tapped user
			// through the clicked view.
			holder.avatarView.setTag(item);
			holder.avatarView.setOnClickListener(avatarClickListener);
		}
		if( holder.nameTextView != null) {
			ViewUtils.applyFontWithSize(holder.nameTextView, context, AppSettings.getPrimaryTextSize());
			String nameStr = ElementNameFormatter.format(item);
			holder.nameTextView.setText(nameStr);

			// The color is set again on every bind so that a recycled row never keeps a color set
			// elsewhere.
			holder.nameTextView.setTextColor(Color.parseColor("#000000"));

			holder.nameTextView.setTag( item);
			holder.nameTextView.setOnClickListener(contentClickListener);
		}
		if( holder.nameTextLayout != null) {
			holder.nameTextLayout.setTag( item);
			holder.nameTextLayout.setOnClickListener(contentClickListener);
		}
		if( holder.menuButtonLayout != null) {
			// The layout and the image button both get the element and the menu listener, so a tap
			// on either one reaches the same handler.
			holder.menuButtonLayout.setTag( item);
			holder.menuButtonLayout.setOnClickListener(menuClickListener);
		}
		if( holder.menuButtonView != null) {
			holder.menuButtonView.setTag( item);
			holder.menuButtonView.setOnClickListener(menuClickListener);
		}

		if( holder.totalLayout != null) {
			// The same cached padding goes on the top and bottom edges; horizontal padding is
			// forced to zero.
			holder.totalLayout.setPadding( 0, getVerticalPaddingPx(), 0, getVerticalPaddingPx());
		}

		// No divider after the last row
		int totalCount = getCount();
		// For example, with 3 rows positions 0 and 1 show a divider and position 2 hides it; with
		// a single row, no divider is shown.
		boolean dividerVisible = (totalCount > 1) && (position != (totalCount - 1));
		try {
			View dividerView = holder.dividerLayout;
			if (dividerView != null) {
				dividerView.setVisibility(dividerVisible ? View.VISIBLE : View.GONE);
				if (dividerVisible) {

					int startSpacesPx = getDividerMarginPx();

					// Indent the divider past the avatar
					View avatarView2 = holder.avatarView;
					if (avatarView2 != null) {
						avatarView2.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						startSpacesPx += holder.avatarView.getMeasuredWidth();
					}

					// The cast requires the divider's parent to be a RelativeLayout; if it fails,
					// the catch below logs the error and the divider stays visible without its
					// margin.
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.dividerLayout.getLayoutParams();
					layoutParams.setMargins(startSpacesPx, 0, 0, 0);

					holder.dividerLayout.setLayoutParams(layoutParams);
				}
			}
		} catch (Exception e) {
			// Failures while sizing the divider are only logged, so the row is still returned and
			// shown.
			AppLog.logException(e);
		}

		return convertView;
	}

}
