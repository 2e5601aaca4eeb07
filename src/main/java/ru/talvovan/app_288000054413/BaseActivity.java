/*
 * Common base for the app's screens. onCreate adds the activity to a weak set of live activities
 * and hooks its main-thread handler to ContactsEventSender; onPostCreate then runs the screen
 * hooks in a fixed order once the layout exists. Messages reaching the handler go to the visible
 * fragments in turn until one handles them, and broadcastMessage fans a message out to every live
 * activity. The options menu is built from ids the subclass supplies; each id becomes an
 * OptionItem, and items are grouped by their hasPrevious link. Most other methods are aliases over
 * a few real implementations, plus static helpers for dialogs, the keyboard, threads and starting
 * screens by class name.
 */
package ru.talvovan.app_288000054413;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.SubMenu;
import android.widget.RelativeLayout;
import android.graphics.Color;
import android.util.TypedValue;
import app.animation.MenuItemParams;
import app.model.GroupRules;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import android.database.Cursor;

import app.animation.AnimatorRegistry;
import app.animation.AppLog;
import app.animation.AuthSession;
import app.animation.ContactsEventSender;
import app.animation.BundleUtils;
import app.animation.DrawableUtils;
import app.animation.ScreenUtils;
import app.animation.TaskTracker;
import app.animation.ViewUtils;
import app.data.Database;
import app.element.ui.AppSettings;
import app.talvovan.homepage.BaseFragment;
import data.ElementCounters;
import model.Element;
import model.ElementFactory;
import model.User;
import ru.talvovan.app_288000054413.utils.Alarmer;
import ru.talvovan.app_288000054413.utils.DialogConfig;

/**
 * Base activity: own action bar layout, menus of coded items, a handler passing messages to visible
 * fragments, keyboard and last-touch tracking, and static helpers for screens. Some hooks have
 * several names, those the screens call; they lead to the same method.
 */
public class BaseActivity extends AppCompatActivity implements Handler.Callback
{
	/**
	 * Tag for every start and event log line these helpers write.
	 */
	private static final String TAG = "BASEACT";

	/**
	 * Element type of users. elementIntent routes this type to the user screen and every other
	 * type to the element screen.
	 */
	private static final int USER_TYPE = 2;

	/** A menu item with a submenu of MenuItemParams */
	public static class MenuEntry extends OptionItem
	{
		/**
		 * null makes a plain item. A non-null list makes onCreateOptionsMenu build a submenu from
		 * it.
		 */
		public ArrayList<MenuItemParams> submenu;

		public MenuEntry(int id)
		{
			super(id);
		}
	}

	public static class OptionItem
	{
		/**
		 * The menu item id, which is also the option id passed back to onOptionClick.
		 */
		public final int id;
		/** true: a button on the bar; false: in the overflow menu */
		public boolean inBar;
		/** A linked item comes before / after this one (one menu group) */
		public boolean hasPrevious, hasNext;
		/**
		 * Drawable key resolved with DrawableUtils.findDrawable; null means no icon.
		 */
		public String iconName;
		/**
		 * When non-null, overrides getOptionCaption.
		 */
		public String caption;
		/**
		 * withText adds SHOW_AS_ACTION_WITH_TEXT, so a bar button shows its caption too.
		 */
		public boolean checkable, checked, withText;
		/**
		 * Defaults to false. An item left invisible is skipped when the menu is built.
		 */
		public boolean visible;

		public OptionItem(int id)
		{
			this.id = id;
		}
	}

	/** Opens something other than a web page, e.g. a built-in service */
	public interface OpenAction
	{
		void execute(BaseActivity activity);
	}

	/**
	 * Main-looper handler with this activity as its callback, so messages land in handleMessage on
	 * the UI thread. Its queue is cleared in onDestroy.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper(), this);
	/** The window over all screens (the update window), null when none */
	public static Dialog currentDialog = null;
	/** Fragments now visible; they get the activity's messages */
	private final HashSet<BaseFragment> visibleFragments = new HashSet<>();
	/** Activities between onCreate and onDestroy; broadcastMessage sends to them */
	private static final Set<BaseActivity> liveActivities =
			Collections.newSetFromMap(new WeakHashMap<BaseActivity, Boolean>());

	/** Action bar: own layout root, title and the slot for the screen's layout */
	protected LinearLayout actionBarView = null;
	protected TextView actionBarTitleView = null;
	protected LinearLayout actionBarCustomLayout = null;
	/** actionBarView and actionBarCustomLayout under the names screens with their own bar use */
	protected LinearLayout actionBarContainer = null;
	protected LinearLayout actionBarDetailsLayout = null;
	/** Default title and screen slot under the names screens with their own bar use */
	protected View defaultActionBarView = null, actionBarDefaultView = null;
	/**
	 * These alias fields, set in setupActionBar, all refer to the same three views.
	 */
	protected LinearLayout customActionBarLayout = null, actionBarLayout = null;
	/** Bar root and screen slot under further names of such screens */
	protected LinearLayout actionBarRoot = null, actionBarContent = null;
	/**
	 * Set to the title view in setupActionBar.
	 */
	protected View menuIconContainer = null;
	/** The screen's own command bar and popup, null when none; back closes them first */
	protected View optionsView = null, popupLayout = null;
	/** Shade under the open search, null when none */
	public View searchShade = null;
	/**
	 * When true, refreshActionBar stops writing the activity title into the title view.
	 */
	private boolean actionBarCustomized = false;
	/**
	 * Created in setupActionBar. Without a support action bar it stays null and showProgress does
	 * nothing.
	 */
	private ProgressBar actionBarProgress = null;

	/**
	 * Set by the global layout listener, and only when the state changes.
	 */
	public boolean keyboardShown = false;
	/** Between onStop and onStart */
	public boolean inBackground = false;
	/** Opened as a user registration step (noted in the state report) */
	protected boolean registerUserActivity = false;
	/**
	 * Non-null exactly while registered. toggleKeyboardListener uses this to avoid adding the
	 * listener twice.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener keyboardListener = null;
	/**
	 * Raw screen coordinates of the last ACTION_DOWN; (0,0) before the first touch.
	 */
	private final Point lastTouchPoint = new Point(0, 0);

	// ── Lifecycle ───────────────────────────────────────────────────────

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Added before anything can broadcast to this activity and removed in onDestroy. The weak
		// map also lets an activity that never reached onDestroy be collected.
		liveActivities.add(this);
		// From here on, ContactsEventSender can post to this activity's handler.
		ContactsEventSender.addHandler(handler);
		AppLog.event("EVENT", "onCreate:" + getLogTag());
		// The bar must exist before onPostCreate's hooks write titles into it.
		setupActionBar();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// The screen's layout is set by now
		setupViews();
		onSetupView();
		// Toolbar and title hooks run after the screen's views are set up, so overrides can read
		// them. refreshTitle runs after updateTitle, so getToolbarTitle's value is written last.
		setupToolbar();
		updateTitle();
		refreshTitle();
		applyCaptionAndLoad();
		// Listening starts only once the layout exists. onDestroy removes the listener.
		toggleKeyboardListener(true);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		inBackground = false;
	}

	@Override
	protected void onStop()
	{
		// Set before super.onStop, so code running during the stop already sees the screen as
		// backgrounded.
		inBackground = true;
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		toggleKeyboardListener(false);
		// Unhooked before the queue is cleared, so no new messages arrive after the clear.
		ContactsEventSender.removeHandler(handler);
		// Drops pending messages and runnables, so nothing queued runs on a destroyed activity.
		handler.removeCallbacksAndMessages(null);
		liveActivities.remove(this);
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Exceptions from the subclass save chain are logged, not thrown, so they never propagate
		// out of onSaveInstanceState.
		try
		{
			onSaveState(outState);
		}
		catch (Exception e)
		{
			AppLog.logException(e);
		}
	}

	/** resolveParams gives these back after re-creation */
	public void onSaveState(Bundle outState)
	{
		// Save chain: onSaveState, saveInstanceState, saveParams, saveStateToBundle, then
		// saveState. Overriding an earlier link skips the later ones unless it calls super.
		saveInstanceState(outState);
	}

	public void saveInstanceState(Bundle outState)
	{
		saveParams(outState);
	}

	public void saveParams(Bundle outState)
	{
		saveStateToBundle(outState);
	}

	public void saveStateToBundle(Bundle outState)
	{
		saveState(outState);
	}

	/**
	 * Empty by default; this is the end of the save chain.
	 */
	public void saveState(Bundle outState)
	{
	}

	/** The saved state if any, else the start extras */
	public Bundle resolveParams(Bundle savedInstanceState)
	{
		// Saved state wins over the launch intent. The result is null when neither exists or the
		// intent has no extras.
		if (savedInstanceState != null) return savedInstanceState;
		Intent intent = getIntent();
		return intent != null ? intent.getExtras() : null;
	}

	public Bundle getParams(Bundle savedInstanceState)
	{
		// getParams, restoreState, restoreBundle, getStartBundle and resolveExtras all return
		// resolveParams.
		return resolveParams(savedInstanceState);
	}

	public Bundle restoreState(Bundle savedInstanceState)
	{
		return resolveParams(savedInstanceState);
	}

	public Bundle restoreBundle(Bundle savedInstanceState)
	{
		return resolveParams(savedInstanceState);
	}

	/** Called after onCreate, once the layout is set, before the bar is first built */
	public void setupViews()
	{
	}

	public void onSetupView()
	{
	}

	/** For the log and analytics */
	public String getScreenKey()
	{
		return getScreenName();
	}

	/** Rebuilds the bar (title, menu) */
	public void loadData()
	{
		// loadData, loadContent, applyCaptionAndLoad and onDialogDismissed all lead to
		// refreshActionBar, which rewrites the title and rebuilds the options menu.
		invalidateActionBar();
	}

	public void loadContent()
	{
		loadData();
	}

	/** Called from onPostCreate, after the layout */
	public void applyCaptionAndLoad()
	{
		invalidateActionBar();
	}

	public void setCaption(String caption)
	{
		// Sets both the activity title and the bar's title view.
		setActionBarTitle(caption);
	}

	/** Rebuilds the bar (title, menu) */
	public void onDialogDismissed()
	{
		invalidateActionBar();
	}

	public void showProgress(boolean progress)
	{
		if (actionBarProgress != null) actionBarProgress.setVisibility(progress ? View.VISIBLE : View.GONE);
	}

	// ── Log description ─────────────────────────────────────────────────

	public String getLogTag()
	{
		return getClass().getSimpleName();
	}

	public String getScreenName()
	{
		return getClass().getSimpleName();
	}

	public String getDebugState()
	{
		// Chain: getDebugState, getDebugDescription, describeState, getLogDescription, describe.
		// By default it yields the class's simple name.
		return getDebugDescription();
	}

	public String getDebugDescription()
	{
		return describeState();
	}

	public String describeState()
	{
		return getLogDescription();
	}


	/** The mark the screen works on, null when none */
	public String getMarkTag()
	{
		return null;
	}

	/** null when the screen has no element */
	public String getElementKey()
	{
		return null;
	}

	/** Element text for the report, null when the screen does not know it */
	public String getElementInfo(AppLog.ElementRef ref)
	{
		return null;
	}

	public boolean canSendLog()
	{
		return true;
	}

	/** State, mark and element for the report */
	public String getStateInfo()
	{
		// String.valueOf turns a null state into text instead of failing. For example, state S
		// with mark M, no element key and registration set gives S;M;register_user.
		StringBuilder sb = new StringBuilder(String.valueOf(getDebugState()));
		String mark = getMarkTag();
		if (mark != null) sb.append(';').append(mark);
		String key = getElementKey();
		if (key != null) sb.append(';').append(key);
		if (registerUserActivity) sb.append(";register_user");
		return sb.toString();
	}

	// ── Messages ────────────────────────────────────────────────────────

	public Handler getHandler()
	{
		return handler;
	}

	/**
	 * true when a visible fragment handled the message.
	 */
	@Override
	public boolean handleMessage(Message msg)
	{
		// Iterates over a copy because a fragment's handler may change visibility and so change
		// the set. HashSet order is unspecified, so which visible fragment sees a message first is
		// not fixed.
		for (BaseFragment fragment : new ArrayList<>(visibleFragments))
		{
			if (fragment.handleMessage(msg)) return true;
		}
		// Returning false hands the message to Handler.handleMessage, which this plain Handler
		// leaves as the default.
		return false;
	}

	/**
	 * A visible fragment gets the activity's messages and its tasks' results.
	 */
	public void setFragmentVisible(BaseFragment fragment, boolean visible)
	{
		if (fragment == null) return;
		if (visible)
		{
			visibleFragments.add(fragment);
			// Registration happens each time the fragment is shown. Hiding only removes the
			// fragment from the set.
			TaskTracker.register(fragment.getMessageTarget(), handler);
		}
		else
		{
			visibleFragments.remove(fragment);
		}
	}

	/**
	 * Tells every live activity of a data change (e.g. marks: 64 from the server, 65 on this device).
	 */
	public static void broadcastMessage(int what, Object obj)
	{
		// Iterates over a copy of the weak set. Each message is queued on that activity's own
		// handler, so it is handled later on the main thread, not inline in this call.
		for (BaseActivity activity : new ArrayList<>(liveActivities))
		{
			activity.handler.sendMessage(Message.obtain(activity.handler, what, obj));
		}
	}

	/**
	 * Reschedules the alarm for the nearest reminder.
	 */
	public void setMarkAlarm(int serId, int numId, int kind, long alarm)
	{
		Alarmer.schedule();
	}

	/** false when not queued */
	public boolean postRunnable(Runnable runnable)
	{
		// A null runnable is rejected without posting. Handler.post itself returns false when the
		// looper is exiting.
		return runnable != null && handler.post(runnable);
	}

	// ── Action bar ──────────────────────────────────────────────────────

	/** Own bar layout: a title and a slot for the screen's layout */
	public void setupActionBar()
	{
		ActionBar bar = getSupportActionBar();
		// Without a support bar no custom bar is built, and every bar field stays null.
		if (bar == null) return;
		// All parts use the bar's themed context, so they match the bar's styling.
		actionBarView = new LinearLayout(bar.getThemedContext());
		actionBarView.setOrientation(LinearLayout.HORIZONTAL);
		actionBarView.setGravity(Gravity.CENTER_VERTICAL);
		actionBarTitleView = new TextView(bar.getThemedContext());
		actionBarTitleView.setSingleLine(true);
		ViewUtils.applyTextStyle(actionBarTitleView, AppSettings.getActionBarTitleStyle());
		actionBarTitleView.setText(getTitle());
		actionBarView.addView(actionBarTitleView);
		actionBarCustomLayout = new LinearLayout(bar.getThemedContext());
		// The screen slot stays hidden until a screen fills and shows it. Width 0 with weight 1
		// gives it the space the title leaves.
		actionBarCustomLayout.setVisibility(View.GONE);
		actionBarView.addView(actionBarCustomLayout, new LinearLayout.LayoutParams(
				0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
		actionBarProgress = new ProgressBar(bar.getThemedContext());
		actionBarProgress.setIndeterminate(true);
		actionBarProgress.setVisibility(View.GONE);
		// A 24dp square progress spinner at the end of the bar.
		int size = ViewUtils.dpToPx(24f, this);
		actionBarView.addView(actionBarProgress, new LinearLayout.LayoutParams(size, size));
		// Alias fields for screens that expect other names. All of them point at the three views
		// built above.
		actionBarContainer = actionBarView;
		actionBarDetailsLayout = actionBarCustomLayout;
		defaultActionBarView = actionBarDefaultView = actionBarTitleView;
		customActionBarLayout = actionBarCustomLayout;
		actionBarLayout = actionBarView;
		actionBarRoot = actionBarView;
		actionBarContent = actionBarCustomLayout;
		menuIconContainer = actionBarTitleView;
		// The system title is turned off so that only the custom title view shows.
		bar.setDisplayShowTitleEnabled(false);
		bar.setDisplayShowCustomEnabled(true);
		bar.setCustomView(actionBarView, new ActionBar.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setActionBarSubtitle(String subtitle)
	{
		ActionBar bar = getSupportActionBar();
		if (bar != null) bar.setSubtitle(subtitle);
	}

	public void setScreenTitle(String title)
	{
		setTitleText(title);
	}

	public void setActionBarTitle(String title)
	{
		setTitle(title);
		// The title view is null before setupActionBar runs, or when there is no bar.
		if (actionBarTitleView != null) actionBarTitleView.setText(title);
	}

	public void showBackButton()
	{
		initToolbar();
	}

	/** Icon from getNavigationIconName */
	public void initToolbar()
	{
		ActionBar bar = getSupportActionBar();
		if (bar == null) return;
		bar.setDisplayHomeAsUpEnabled(true);
		Drawable icon = DrawableUtils.findDrawable(getNavigationIconName());
		// If the drawable is not found, the platform's up arrow stays.
		if (icon != null) bar.setHomeAsUpIndicator(icon);
	}

	public String getNavigationIconName()
	{
		return "@drawable;vmg_ic_arrow_back";
	}

	public void onBackIconClick()
	{
		onBackPressed();
	}

	public void invalidateActionBar()
	{
		refreshActionBar();
	}

	/** Called after a title change */
	public void updateActionBarViews()
	{
		if (actionBarView != null) actionBarView.requestLayout();
	}

	public void refreshActionBar()
	{
		// A customized bar keeps its own content. Otherwise the title view is resynced with
		// getTitle. The options menu is then rebuilt, which calls onCreateOptionsMenu again.
		if (actionBarTitleView != null && !actionBarCustomized) actionBarTitleView.setText(getTitle());
		invalidateOptionsMenu();
	}

	public boolean isActionBarDisabled()
	{
		return getSupportActionBar() == null;
	}

	public boolean isActionBarLocked()
	{
		return isActionBarDisabled();
	}

	/** The screen put its own layout in the bar; the default title is no longer written */
	public void setActionBarCustomized(boolean customized)
	{
		actionBarCustomized = customized;
	}

	public void setActionBarVisible(boolean visible)
	{
		ActionBar bar = getSupportActionBar();
		if (bar == null) return;
		if (visible) bar.show(); else bar.hide();
	}

	public boolean isActionBarCustomized()
	{
		return actionBarCustomized;
	}

	public boolean usesCustomActionBar()
	{
		return isActionBarCustomized();
	}

	/** Height of all rows with dividers, px */
	public int getListContentHeight(ListView list)
	{
		ListAdapter adapter = list.getAdapter();
		if (adapter == null) return 0;
		// Rows are measured at the list's width, or with an unconstrained width before layout,
		// when the width is 0.
		int width = View.MeasureSpec.makeMeasureSpec(Math.max(list.getWidth(), 0), list.getWidth() > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED);
		int height = 0;
		for (int i = 0; i < adapter.getCount(); i++)
		{
			// Each row is inflated fresh, without recycling, so this costs one view per row.
			View row = adapter.getView(i, null, list);
			row.measure(width, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			height += row.getMeasuredHeight();
		}
		// Dividers sit only between rows. For example, 3 rows of 40px with 1px dividers give 120 +
		// 2 = 122. An empty adapter gives 0, not a negative divider count.
		return height + list.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
	}

	public void setActionBarCustomMode(boolean customized)
	{
		setActionBarCustomized(customized);
	}

	// ── Menu ────────────────────────────────────────────────────────────

	public void addMenuItemIds(ArrayList<Integer> ids)
	{
		addOptionIds(ids);
	}

	/**
	 * Subclasses add their option ids here in display order. The base adds none, so the menu then
	 * holds only the element-page items.
	 */
	public void addOptionIds(ArrayList<Integer> ids)
	{
	}

	public boolean isOptionVisible(int optionId)
	{
		// Returns false, so every id is skipped until a subclass overrides this.
		return false;
	}

	public String getOptionCaption(int optionId)
	{
		// Caption used when an item has none of its own.
		return "";
	}

	/** true when handled */
	public boolean onOptionClick(int optionId)
	{
		return processOptionClick(optionId);
	}

	public boolean processOptionClick(int optionId)
	{
		// The home/up button counts as back.
		if (optionId == android.R.id.home)
		{
			onBackIconClick();
			return true;
		}
		return false;
	}

	/** null when there is no such item */
	public OptionItem buildMenuItem(int optionId)
	{
		// Chain: buildMenuItem, createOptionItem, createOptionMenu. Overriding any one of them
		// supplies the items.
		return createOptionItem(optionId);
	}

	public OptionItem createOptionItem(int optionId)
	{
		return createOptionMenu(optionId);
	}

	/** For paged screens; null when there is no such item */
	public MenuEntry createOptionMenu(int optionId)
	{
		return null;
	}

	/**
	 * first: the first visible item of its chain; hasPrevious/hasNext: visible chain items before /
	 * after it; submenu null for none. The system menu needs no hideArrow.
	 */
	public MenuEntry buildMenuEntry(int optionId, boolean first, boolean hasPrevious, boolean hasNext, String iconName,
									ArrayList<MenuItemParams> submenu, boolean hideArrow, boolean withText, boolean inBar)
	{
		MenuEntry entry = new MenuEntry(optionId);
		// The first visible item of a chain starts a new menu group
		entry.hasPrevious = hasPrevious && !first;
		entry.hasNext = hasNext;
		entry.iconName = iconName;
		// Only the tick icon makes an entry checkable, and such an entry is then always checked.
		entry.checkable = "vmg_menu_tick".equals(iconName);
		entry.checked = entry.checkable;
		entry.submenu = submenu;
		entry.withText = withText;
		entry.inBar = inBar;
		// Always visible here, since visibility was already decided by isOptionVisible.
		entry.visible = true;
		return entry;
	}

	public void closeOptions()
	{
		if (optionsView != null) optionsView.setVisibility(View.GONE);
		if (popupLayout != null) popupLayout.setVisibility(View.GONE);
		closeOptionsMenu();
	}

	public OptionItem createMenuItem(int optionId, boolean inBar, boolean hasPrevious, boolean hasNext, String iconName)
	{
		// Visible, not checkable, and without its own caption, so getOptionCaption supplies the
		// text.
		return makeOptionItem(optionId, inBar, hasPrevious, hasNext, iconName, null, false, false, false, true);
	}

	public OptionItem makeOptionItem(int optionId, boolean inBar, boolean hasPrevious, boolean hasNext,
									 String iconName, String caption, boolean checkable, boolean checked,
									 boolean withText, boolean visible)
	{
		OptionItem item = new OptionItem(optionId);
		item.inBar = inBar;
		item.hasPrevious = hasPrevious;
		item.hasNext = hasNext;
		item.iconName = iconName;
		item.caption = caption;
		item.checkable = checkable;
		item.checked = checked;
		item.withText = withText;
		item.visible = visible;
		return item;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		ArrayList<Integer> ids = new ArrayList<>();
		addMenuItemIds(ids);
		// Linked items form one group, with dividers between groups
		int group = 0;
		int order = 0;
		for (Integer id : ids)
		{
			// Skipped ids take no group or order number.
			if (id == null || !isOptionVisible(id)) continue;
			OptionItem item = buildMenuItem(id);
			if (item == null || !item.visible) continue;
			// group starts at 0 and increments before the first item, so groups are 1, 2 and so
			// on. For example, items A, B(hasPrevious) and C put A and B in group 1 and C in group
			// 2.
			if (!item.hasPrevious) group++;
			String caption = item.caption != null ? item.caption : getOptionCaption(id);
			MenuItem mi;
			if ((item instanceof MenuEntry) && (((MenuEntry) item).submenu != null))
			{
				// The submenu's own item takes the option id. Its children use their own ids in
				// group 0.
				SubMenu sub = menu.addSubMenu(group, id, order++, caption);
				int subOrder = 0;
				for (MenuItemParams p : ((MenuEntry) item).submenu)
				{
					MenuItem si = sub.add(0, p.id, subOrder++, p.caption != null ? p.caption : getOptionCaption(p.id));
					// Submenu icon keys get a fixed prefix, while item icons below are looked up
					// as given. A missing drawable leaves the row without an icon.
					Drawable subIcon = (p.iconName != null) ? DrawableUtils.findDrawable("@drawable;vmg_empty;" + p.iconName) : null;
					if (subIcon != null) si.setIcon(subIcon);
					si.setEnabled(p.enabled);
				}
				// The icon, check state and show-as-action settings below then apply to the
				// submenu's own item.
				mi = sub.getItem();
			}
			else mi = menu.add(group, id, order++, caption);
			if (item.iconName != null)
			{
				Drawable icon = DrawableUtils.findDrawable(item.iconName);
				if (icon != null) mi.setIcon(icon);
			}
			mi.setCheckable(item.checkable);
			mi.setChecked(item.checked);
			int show = item.inBar ? MenuItem.SHOW_AS_ACTION_ALWAYS : MenuItem.SHOW_AS_ACTION_NEVER;
			if (item.withText) show |= MenuItem.SHOW_AS_ACTION_WITH_TEXT;
			mi.setShowAsAction(show);
		}
		// An element page offers search on the bar (the launcher has it in its own menu)
		if ((getDefaultSearchElement() != null) && (menu.findItem(R.id.action_global_search) == null))
			menu.add(0, R.id.action_global_search, order, R.string.action_global_search).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// An element page (community, user) can post material to it
		if (getDefaultSearchElement() != null) menu.add(0, R.id.action_add_material, order + 1, "Добавить материал");
		// Draws dividers between the groups numbered above.
		menu.setGroupDividerEnabled(true);
		// The menu shows when the superclass asks for it or when any item was added.
		return super.onCreateOptionsMenu(menu) || menu.size() > 0;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.action_global_search)
		{
			openGlobalSearch();
			return true;
		}
		if (item.getItemId() == R.id.action_add_material)
		{
			// This item is added only when getDefaultSearchElement returned an element at menu
			// build time.
			Element element = getDefaultSearchElement();
			Intent intent = new Intent(this, AddTalvovanMaterialActivity.class);
			BundleUtils.putIntExtra(intent, "ELEMENT_TO_POST_CAT_ID", element.getType());
			BundleUtils.putIntExtra(intent, "ELEMENT_TO_POST_EL_ID", element.getId());
			startActivitySafely(this, intent, "add material " + Element.toKeyString(element));
			return true;
		}
		// Subclass options come next; ids they do not handle fall to the platform.
		if (onOptionClick(item.getItemId())) return true;
		return super.onOptionsItemSelected(item);
	}

	/** GlobalSearchActivity with getGlobalSearchType and the default search element */
	public void openGlobalSearch()
	{
		Intent intent = new Intent(this, GlobalSearchActivity.class);
		BundleUtils.putIntExtra(intent, "global_search_type", getGlobalSearchType());
		Element element = getDefaultSearchElement();
		// Without a page element, search opens with no default element.
		if (element != null) BundleUtils.putStringExtra(intent, "GLOBAL_SEARCH_DEFAULT_ELEMENT", Element.toKeyString(element));
		startActivitySafely(this, intent, "search t=" + getGlobalSearchType());
	}

	// ── Touch, sizes, keyboard ──────────────────────────────────────────

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// Recorded only for ACTION_DOWN, and before dispatch, so a click handler that runs later
		// sees this touch.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
			lastTouchPoint.set((int) ev.getRawX(), (int) ev.getRawY());
		return super.dispatchTouchEvent(ev);
	}

	/** Screen coordinates; context menus open there */
	public Point getLastTouchPoint()
	{
		// Returns a copy, so callers cannot move the stored point.
		return new Point(lastTouchPoint);
	}

	public Point getScreenSize()
	{
		return ScreenUtils.getWindowDisplaySize(this);
	}

	public Point getDisplaySize()
	{
		return getScreenSize();
	}

	private View getContentView()
	{
		return findViewById(android.R.id.content);
	}

	/** The window width until laid out */
	public int getContentWidth()
	{
		View content = getContentView();
		// Before layout the content width is 0, so the window size stands in. getContentHeight
		// does the same for height.
		return (content != null && content.getWidth() > 0) ? content.getWidth() : getScreenSize().x;
	}

	public int getContentHeight()
	{
		View content = getContentView();
		return (content != null && content.getHeight() > 0) ? content.getHeight() : getScreenSize().y;
	}

	/** 300dp, but no wider than the content */
	public int getMenuMaxWidth()
	{
		// For example, 1080px of content and 300dp = 900px at 3x density give 900.
		return Math.min(getContentWidth(), ViewUtils.dpToPx(300f, this));
	}

	public int getMenuMaxHeight()
	{
		return getContentHeight();
	}

	public int getContextMenuWidth()
	{
		return getMenuMaxWidth();
	}

	public int getContextMenuMaxHeight()
	{
		return getMenuMaxHeight();
	}

	/** diff: window height the keyboard takes */
	public void onKeyboardShow(int diff)
	{
	}

	public void onKeyboardHide(int diff)
	{
	}

	private void toggleKeyboardListener(boolean listen)
	{
		final View root = getWindow().getDecorView();
		if (listen && keyboardListener == null)
		{
			keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					Rect r = new Rect();
					root.getWindowVisibleDisplayFrame(r);
					// Height of the window that is not visible. For example, a 2000px root with a
					// 1200px visible frame gives a diff of 800.
					int diff = root.getRootView().getHeight() - r.height();
					// More than 150dp hidden at the bottom is the keyboard
					boolean shown = diff > ViewUtils.dpToPx(150f, BaseActivity.this);
					// Layout passes repeat often, so callbacks fire only when the state changes.
					if (shown == keyboardShown) return;
					keyboardShown = shown;
					if (shown) onKeyboardShow(diff);
					else onKeyboardHide(diff);
				}
			};
			root.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
		}
		else if (!listen && keyboardListener != null)
		{
			// Removed and nulled, so a later call with true can register again.
			root.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
			keyboardListener = null;
		}
	}

	// ── Static helpers: windows ─────────────────────────────────────────

	public static LayoutInflater getInflater(Context context)
	{
		// Every inflater helper below returns LayoutInflater.from(context).
		return LayoutInflater.from(context);
	}

	public static LayoutInflater createLayoutInflater(Context context)
	{
		return getInflater(context);
	}

	public static LayoutInflater getLayoutInflater(Context context)
	{
		return getInflater(context);
	}

	public static LayoutInflater inflaterOf(Context context)
	{
		return getInflater(context);
	}

	public static LayoutInflater inflaterFor(Context context)
	{
		return getInflater(context);
	}

	public static boolean isActivityAlive(Activity activity)
	{
		// A null, finishing or destroyed activity counts as not alive. Most helpers below check
		// this first and do nothing otherwise.
		return activity != null && !activity.isFinishing() && !activity.isDestroyed();
	}

	public static boolean isAlive(Activity activity)
	{
		return isActivityAlive(activity);
	}

	public static boolean isActive(Activity activity)
	{
		return isActivityAlive(activity);
	}

	/** ContactsMainMenuActivity, checked by class name */
	public static boolean isMainMenuActive(Activity activity)
	{
		// Compares class names, so this screen class needs no build dependency on the main menu
		// class.
		return isActivityAlive(activity) && activity.getClass().getName().equals(screenClassName("ContactsMainMenuActivity"));
	}

	/** Window errors (activity already closed) only go to the log */
	public static void dismissSafely(Dialog dialog)
	{
		// Nothing is done when the dialog is null or not showing.
		if (dialog == null || !dialog.isShowing()) return;
		try
		{
			dialog.dismiss();
		}
		catch (Exception e)
		{
			AppLog.logException(e);
		}
	}

	/** For a button: the dialog's dismiss listener (back, outside touch) does not run */
	public static void dismissDialog(Dialog dialog)
	{
		// The listener is cleared first, so this dismiss runs no dismiss callback.
		if (dialog != null) dialog.setOnDismissListener(null);
		dismissSafely(dialog);
	}

	public static void dismissPopup(PopupWindow popup)
	{
		if (popup == null || !popup.isShowing()) return;
		try
		{
			popup.dismiss();
		}
		catch (Exception e)
		{
			AppLog.logException(e);
		}
	}

	public static void showKeyboard(Activity activity, EditText editText)
	{
		if (!isActivityAlive(activity) || editText == null) return;
		// The field is focused first so the keyboard attaches to it. SHOW_IMPLICIT lets the system
		// decline to show it.
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void hideKeyboard(Activity activity, View view)
	{
		if (activity == null || view == null) return;
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the view's window token, so any view in the window will do.
		if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	// ── Threads ─────────────────────────────────────────────────────────

	public static void runOnUi(Activity activity, Runnable runnable)
	{
		// runOnUiThread runs inline when already on the UI thread, and posts otherwise.
		if (isActivityAlive(activity) && runnable != null) activity.runOnUiThread(runnable);
	}

	public static void runOnMainThread(Activity activity, Runnable runnable)
	{
		runOnUi(activity, runnable);
	}

	/** Only while the fragment is added */
	public static void runOnUi(Fragment fragment, Runnable runnable)
	{
		// The check happens at call time only. AppController.runWithFragment adds a second check
		// at run time.
		if (fragment != null && fragment.isAdded()) runOnUi(fragment.getActivity(), runnable);
	}

	/** Posts to the fragment's view; without a view, to the UI thread */
	public static void runWhenReady(Fragment fragment, Runnable runnable)
	{
		if (fragment == null || runnable == null || !fragment.isAdded()) return;
		View view = fragment.getView();
		// view.post runs on the UI thread after the view's pending work.
		if (view != null) view.post(runnable);
		else runOnUi(fragment.getActivity(), runnable);
	}

	/** Runs after the window's next layout */
	public static void runAfterLayout(Activity activity, Runnable runnable)
	{
		if (!isActivityAlive(activity) || runnable == null) return;
		activity.getWindow().getDecorView().post(runnable);
	}

	// ── Animations ──────────────────────────────────────────────────────

	/**
	 * Keeps the owner's animated views by type, for releaseAnimatedViews to stop them all.
	 */
	public static void registerAnimatedView(int type, Object view, boolean add, HashMap<Integer, HashSet<Object>> map)
	{
		if (view == null || map == null) return;
		// A type's set is created on first use and kept even after it empties.
		HashSet<Object> set = map.get(type);
		if (set == null)
		{
			set = new HashSet<>();
			map.put(type, set);
		}
		if (add) set.add(view);
		else set.remove(view);
	}

	public static void releaseAnimatedViews(HashMap<Integer, HashSet<Object>> map, String reason)
	{
		if (map == null) return;
		// Each target is switched off through AnimatorRegistry.updateTarget, and then the whole
		// map is emptied.
		synchronized (map)
		{
			for (Map.Entry<Integer, HashSet<Object>> entry : map.entrySet())
			{
				for (Object target : entry.getValue())
					AnimatorRegistry.updateTarget(entry.getKey(), target, false, reason, null);
			}
			map.clear();
		}
	}

	public static void clearTags(HashMap<Integer, HashSet<Object>> map, String reason)
	{
		releaseAnimatedViews(map, reason);
	}

	public static void startSpinner(ImageView view)
	{
		AnimatorRegistry.updateTarget(AnimatorRegistry.SPINNER, view, true, "spinner", null);
	}

	/**
	 * Swings the alarm icon about its top centre until cancelled (AnimatorRegistry calls
	 * view.animate().cancel(); the caller resets pivot and angle).
	 */
	public static void animateAlarm(final ImageView view)
	{
		if (view == null) return;
		// A running swing is cancelled first, so two chains never drive one view.
		view.animate().cancel();
		view.setPivotX(view.getWidth() / 2f);
		view.setPivotY(0f);
		swingAlarm(view, 15f);
	}

	private static void swingAlarm(final ImageView view, final float angle)
	{
		// Each 150ms leg ends by starting the mirrored one, going from +15° to -15° and back,
		// until the animation is cancelled.
		view.animate().rotation(angle).setDuration(150).withEndAction(new Runnable()
		{
			@Override
			public void run()
			{
				// Width is reread because it may still have been 0 when the swing started, before
				// layout.
				if (view.getWidth() > 0) view.setPivotX(view.getWidth() / 2f);
				swingAlarm(view, -angle);
			}
		});
	}

	public static void startAlarmAnimation(ImageView view)
	{
		animateAlarm(view);
	}

	// ── Starting screens ────────────────────────────────────────────────

	/** A start failure (no such activity) only goes to the log */
	public static boolean startActivitySafely(Activity activity, Intent intent, String logInfo)
	{
		// A dead activity or a null intent returns false with nothing logged.
		if (!isActivityAlive(activity) || intent == null) return false;
		AppLog.event(TAG, "start " + logInfo);
		try
		{
			activity.startActivity(intent);
			return true;
		}
		catch (Exception e)
		{
			// Any exception is caught and logged. Callers learn of the failure only through the
			// false result.
			AppLog.error(TAG, "start failed " + logInfo + ": " + e);
			return false;
		}
	}

	public static boolean launch(Activity activity, Intent intent, String logInfo)
	{
		return startActivitySafely(activity, intent, logInfo);
	}

	public static boolean startChildActivity(Activity activity, Intent intent, String logInfo)
	{
		return startActivitySafely(activity, intent, logInfo);
	}

	public static void logEvent(BaseActivity activity, String event)
	{
		AppLog.event(TAG, (activity != null ? activity.getScreenName() : "(null)") + ">" + event);
	}

	/** Dialog with the app's start count */
	public static void showCountDialog(BaseActivity activity, int count, int buttonId)
	{
		DialogActivity.showDialog(activity, new DialogConfig("Счетчик",
				"Запусков приложения: " + count, buttonId), null, false);
	}

	/** A start failure only goes to the log */
	public static boolean startActivityForResultSafe(Activity activity, Intent intent, int requestCode, String logInfo)
	{
		// Same rules as startActivitySafely, but with a request code.
		if (!isActivityAlive(activity) || intent == null) return false;
		AppLog.event(TAG, "start for result " + logInfo);
		try
		{
			activity.startActivityForResult(intent, requestCode);
			return true;
		}
		catch (Exception e)
		{
			AppLog.error(TAG, "start failed " + logInfo + ": " + e);
			return false;
		}
	}

	public static boolean launchForResult(Activity activity, Intent intent, int requestCode, String logInfo)
	{
		return startActivityForResultSafe(activity, intent, requestCode, logInfo);
	}

	/** E.g. a registration step */
	public static void logEvent(String event)
	{
		AppLog.event(TAG, event);
	}

	public static void traceStep(String step)
	{
		logEvent(step);
	}

	/**
	 * With the password the app takes this user's session. userId and the last two values come
	 * from the server at login and are not needed here.
	 */
	public static void saveCredentials(boolean remember, String login, String password, int userId, String s1, String s2)
	{
		// Only login and password are stored, and only when remember is true.
		if (remember) AuthSession.saveCredentials(login, password);
	}

	/** Before an overlay (e.g. a sending indicator) the keyboard hides */
	public static void beginOverlay(Activity activity)
	{
		if (isActivityAlive(activity)) hideKeyboard(activity, activity.getWindow().getDecorView());
	}

	public static boolean startActivitySafe(Activity activity, Intent intent, String logInfo)
	{
		return startActivitySafely(activity, intent, logInfo);
	}

	public static boolean startActivityLogged(Activity activity, Intent intent, String logInfo)
	{
		return startActivitySafely(activity, intent, logInfo);
	}

	public static boolean startLogged(Activity activity, Intent intent, String logInfo)
	{
		return startActivitySafely(activity, intent, logInfo);
	}

	public static boolean startTrackedActivity(Activity activity, Intent intent, String logInfo)
	{
		return startActivitySafely(activity, intent, logInfo);
	}

	/** Only while the fragment is added */
	public static boolean startWithTag(Fragment fragment, Intent intent, String logInfo)
	{
		// A detached fragment returns false with nothing logged.
		if (fragment == null || !fragment.isAdded()) return false;
		return startActivitySafely(fragment.getActivity(), intent, logInfo);
	}

	public static boolean startTrackedFragmentActivity(Fragment fragment, Intent intent, String logInfo)
	{
		return startWithTag(fragment, intent, logInfo);
	}

	/** By class name, so section screens do not depend on each other at build time */
	private static Intent screenIntent(Context context, String simpleName)
	{
		// setClassName needs the full class name, which screenClassName builds.
		return new Intent().setClassName(context, screenClassName(simpleName));
	}

	private static String screenClassName(String simpleName)
	{
		// For example, OneElementActivity becomes this class's package name plus
		// .OneElementActivity.
		return BaseActivity.class.getPackage().getName() + "." + simpleName;
	}

	/**
	 * OtherUserActivity on the tab captioned tabRes
	 */
	private static Intent userIntent(Context activity, int userId, int tabRes, boolean fromDefault)
	{
		Intent intent = screenIntent(activity, "OtherUserActivity");
		// The reference is built from type 2 and the id. The tab is passed as its resolved caption
		// text, not as the resource id.
		BundleUtils.putStringExtra(intent, "bundle_param_element", Element.formatRef(USER_TYPE, userId));
		BundleUtils.putStringExtra(intent, "user_activity", activity.getString(tabRes));
		BundleUtils.putBoolean(intent, "from_default", fromDefault);
		return intent;
	}

	/**
	 * A user opens OtherUserActivity on userTabRes, others OneElementActivity on elementTabRes.
	 */
	public static Intent elementIntent(Context activity, int type, int id, int userTabRes, int elementTabRes, boolean fromDefault)
	{
		// Users go to the user screen; every other type goes to the element screen with
		// elementTabRes.
		if (type == USER_TYPE) return userIntent(activity, id, userTabRes, fromDefault);
		Intent intent = screenIntent(activity, "OneElementActivity");
		BundleUtils.putStringExtra(intent, "bundle_param_element", Element.formatRef(type, id));
		BundleUtils.putStringExtra(intent, "one_element_start_fragment", activity.getString(elementTabRes));
		BundleUtils.putBoolean(intent, "from_default", fromDefault);
		return intent;
	}

	private static void openElementTab(Activity activity, Element element, int userTabRes, int elementTabRes, boolean fromDefault, String logInfo)
	{
		// A null element or a dead activity starts nothing. The log line adds type:id to logInfo.
		if (!isActivityAlive(activity) || element == null) return;
		startActivitySafely(activity, elementIntent(activity, element.getType(), element.getId(), userTabRes, elementTabRes, fromDefault),
				logInfo + " " + element.getType() + ":" + element.getId());
	}

	public static boolean isLoggedIn(Activity activity)
	{
		// The activity is not consulted; only the stored authorization state counts.
		return AppSettings.isAuthorized();
	}

	public static void showInfo(Activity activity, Element element)
	{
		openElementTab(activity, element, R.string.action_other_user_info, R.string.action_element_info, false, "showInfo");
	}

	public static void showElementInfo(Activity activity, Element element)
	{
		showInfo(activity, element);
	}

	/** The user's info page */
	public static void openProfile(Activity activity, Element user)
	{
		// Opens the info tab through openElement. A null user does nothing.
		if (user != null) openElement(activity, user.getId(), user.getType());
	}

	public static void openMessages(Activity activity, int userId)
	{
		if (!isActivityAlive(activity)) return;
		startActivitySafely(activity, userIntent(activity, userId, R.string.action_messages_with_user, false), "openMessages u=" + userId);
	}

	public static void showUserForum(Activity activity, Element user)
	{
		openElementTab(activity, user, R.string.action_forum_with_user, R.string.action_element_forums, false, "showUserForum");
	}

	public static void showUserMarks(Activity activity, Element user, boolean fromDefault)
	{
		openElementMarks(activity, user, fromDefault);
	}

	/** The forums tab of a group or element */
	public static void openChannel(Activity activity, Element element)
	{
		openElementTab(activity, element, R.string.action_forum_with_user, R.string.action_element_forums, false, "openChannel");
	}

	public static void openElementMarks(Activity activity, Element element, boolean fromDefault)
	{
		openElementTab(activity, element, R.string.action_marks_with_user, R.string.action_element_marks, fromDefault, "openElementMarks");
	}

	public static void openGroupMarks(Activity activity, Element group, boolean fromDefault)
	{
		openElementMarks(activity, group, fromDefault);
	}

	public static void openElementMarks(Activity activity, int id, int type)
	{
		if (!isActivityAlive(activity)) return;
		startActivitySafely(activity, elementIntent(activity, type, id, R.string.action_marks_with_user, R.string.action_element_marks, false),
				"openElementMarks " + type + ":" + id);
	}

	public static void openFolder(Activity activity, Element element, int folderId, boolean fromDefault)
	{
		if (!isActivityAlive(activity) || element == null) return;
		Intent intent = elementIntent(activity, element.getType(), element.getId(),
				R.string.action_marks_with_user, R.string.action_element_marks, fromDefault);
		// The folder id travels as a string extra, on the marks tab.
		BundleUtils.putStringExtra(intent, "marks_folder_id", String.valueOf(folderId));
		startActivitySafely(activity, intent, "openFolder " + element.getType() + ":" + element.getId() + " f=" + folderId);
	}

	/** The element's info tab */
	public static void openElement(Activity activity, int id, int type)
	{
		if (!isActivityAlive(activity)) return;
		startActivitySafely(activity, elementIntent(activity, type, id, R.string.action_other_user_info, R.string.action_element_info, false),
				"openElement " + type + ":" + id);
	}

	/**
	 * Shared files of a user or element.
	 *
	 * @param mode       WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE
	 * @param startUrl   null for the root
	 * @param currentUrl null for startUrl
	 */
	public static void openFiles(Activity activity, Element element, int mode, String startUrl, String currentUrl)
	{
		if (!isActivityAlive(activity) || element == null) return;
		Intent intent = elementIntent(activity, element.getType(), element.getId(),
				R.string.action_public_files_with_user, R.string.action_element_info, false);
		BundleUtils.putIntExtra(intent, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", mode);
		BundleUtils.putStringExtra(intent, "WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", Element.formatRef(element.getType(), element.getId()));
		// The optional URLs are added only when given, so they are absent from the intent
		// otherwise.
		if (startUrl != null) BundleUtils.putStringExtra(intent, "WEBDAV_USER_PUBLIC_FILES_START_URL", startUrl);
		if (currentUrl != null) BundleUtils.putStringExtra(intent, "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", currentUrl);
		startActivitySafely(activity, intent, "openFiles " + element.getType() + ":" + element.getId() + " m=" + mode);
	}

	/** The service element's page (group:application) */
	public static void openServiceSettings(Activity activity, int appId, int groupId)
	{
		if (!isActivityAlive(activity)) return;
		// groupId is used as the element type and appId as its id.
		startActivitySafely(activity, elementIntent(activity, groupId, appId, R.string.action_other_user_info, R.string.action_element_info, false),
				"openServiceSettings " + groupId + ":" + appId);
	}

	/** Important notifications of the current user */
	public static int getImportantNotificationsCount()
	{
		Cursor cursor = null;
		try
		{
			// Only the row count is used. The cursor is closed in finally even if counting throws,
			// and a null cursor counts as 0.
			cursor = Database.queryNotifications(AppSettings.CurrentUser.getId());
			return cursor != null ? cursor.getCount() : 0;
		}
		finally
		{
			if (cursor != null) cursor.close();
		}
	}

	// ── Search, reminders and notifications ─────────────────────────────

	/** The last touch */
	public Point getMenuPoint()
	{
		return getLastTouchPoint();
	}

	public int getScreenWidth()
	{
		return getScreenSize().x;
	}

	public int getScreenHeight()
	{
		return getScreenSize().y;
	}

	/** Only while the fragment is added */
	public static boolean launchFromFragment(Fragment fragment, Intent intent, String logInfo)
	{
		return startWithTag(fragment, intent, logInfo);
	}

	public static boolean startActivityFromFragment(Fragment fragment, Intent intent, String logInfo)
	{
		return startWithTag(fragment, intent, logInfo);
	}

	public static void postToUi(Activity activity, Runnable runnable)
	{
		runOnUi(activity, runnable);
	}

	public static void postToUi(Fragment fragment, Runnable runnable)
	{
		runOnUi(fragment, runnable);
	}

	public static void showKeyboard(Activity activity, EditText editText, boolean requestFocus)
	{
		if (!isActivityAlive(activity) || editText == null) return;
		if (requestFocus) editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	/** Back stack entry name, e.g. "search:r" (r replace, a add) */
	public static String backStackName(String tabName, boolean replace)
	{
		// For example, ("search", true) gives search:r.
		return String.format("%s:%s", tabName, replace ? "r" : "a");
	}

	/** E.g. the exact alarms permission */
	public static void showSystemPermissionsWindow(BaseActivity activity, Intent intent, String logInfo)
	{
		startActivitySafely(activity, intent, "permissions " + logInfo);
	}

	/** Forum forumId with topicId and search query */
	public static Intent buildCommunityIntent(Activity activity, int forumId, int topicId, boolean fromDefault, String query)
	{
		// A just created community opens as the whole feed: it has no topic yet
		return createForumIntent(activity, forumId, -1, fromDefault, query);
	}

	public static Intent createForumIntent(Activity activity, int forumId, int topicId, boolean fromDefault, String query)
	{
		// Returns null for a dead activity, so callers must check the result.
		if (!isActivityAlive(activity)) return null;
		// Always built as element type 9, with forumId as the id, on the forums tab.
		Intent intent = elementIntent(activity, 9, forumId, R.string.action_show_user_forum, R.string.action_element_forums, fromDefault);
		// A topic id of 0 or below adds no root, so the whole feed opens.
		if (topicId > 0) {
			// A topic is the branch rooted at (topic, topic), as the feed's message menu opens it
			BundleUtils.putIntExtra(intent, "forum_msg_root_ser_id", topicId);
			BundleUtils.putIntExtra(intent, "forum_msg_root_num_id", topicId);
		}
		// A null query is sent as an empty string, so the extra is always present.
		BundleUtils.putStringExtra(intent, "forums_start_search_string", query != null ? query : "");
		return intent;
	}

	public FragmentManager createFragmentManager()
	{
		return getSupportFragmentManager();
	}

	/** Opens the element's page */
	public void onElementClicked(Element element, int mode)
	{
		// The mode argument is ignored; a null element does nothing.
		if (element != null) openElement(this, element.getId(), element.getType());
	}

	public void openElement(Element element, int mode)
	{
		onElementClicked(element, mode);
	}

	public void onElementAction(Element element, int code)
	{
		onElementClicked(element, code);
	}

	/** 5 is back */
	public boolean onMenuAction(int actionId)
	{
		// Any other id goes through the same option handling as the options menu.
		if (actionId == 5)
		{
			onBackPressed();
			return true;
		}
		return processOptionClick(actionId);
	}

	/** getToolbarTitle by default */
	public void refreshTitle()
	{
		// A null title leaves the current title as it is.
		String title = getToolbarTitle();
		if (title != null) setTitleText(title);
	}

	/** Called after the layout */
	public void setupToolbar()
	{
	}

	public void setToolbarTitle(String title)
	{
		setTitleText(title);
	}

	public void refreshToolbar()
	{
		refreshActionBar();
	}

	/** Called after the layout */
	public void updateTitle()
	{
	}

	public void applyTitle()
	{
		refreshActionBar();
	}

	public void setPreloading(boolean preloading)
	{
		showProgress(preloading);
	}

	public String getLogDescription()
	{
		return describe();
	}

	/** The saved state if any, else the intent extras */
	public Bundle getStartBundle(Bundle savedInstanceState)
	{
		return resolveParams(savedInstanceState);
	}

	public String getToolbarTitle()
	{
		// The activity title as a string, or null when there is none.
		return getTitle() != null ? getTitle().toString() : null;
	}

	public void setTitleText(String title)
	{
		setActionBarTitle(title);
	}

	public void updateActionBar()
	{
		refreshActionBar();
	}

	public Bundle resolveExtras(Bundle savedInstanceState)
	{
		return resolveParams(savedInstanceState);
	}

	public boolean isActionBarHidden()
	{
		// The bar counts as hidden when there is none or it is not showing. The second call runs
		// only when the bar exists.
		return isActionBarDisabled() || !getSupportActionBar().isShowing();
	}

	public void setCustomActionBar(boolean custom)
	{
		setActionBarCustomized(custom);
	}

	/** colorPrimary */
	public void applyActionBarTheme()
	{
		ActionBar bar = getSupportActionBar();
		// Nothing is done without a support bar.
		if (bar != null)
			bar.setBackgroundDrawable(new ColorDrawable(DrawableUtils.getColor(this, R.color.colorPrimary)));
	}

	/** For paged screens */
	public void goToPreviousPage()
	{
		onBackPressed();
	}

	/** For paged screens */
	public void refreshPager()
	{
	}

	/** See getStateInfo */
	public String getDebugInfo()
	{
		return describe();
	}

	public String describe()
	{
		return getClass().getSimpleName();
	}

	public void closeScreen()
	{
		finish();
	}

	/** null when the screen has no tabs */
	public String getTabName()
	{
		return null;
	}

	/** Mark screens: 3 is all marks */
	public int getViewMode()
	{
		return 0;
	}

	public void onSearchModeChanged(boolean isSearch)
	{
	}

	// ── Paged screens (OtherUserActivity, OneElementActivity) ───────────

	/** Unread counter colours on tabs */
	public static int counterTextColor = Color.WHITE;
	public static int counterBackgroundColor = Color.parseColor("#E53935");

	/** Padding: a quarter of the text height at the sides, an eighth top and bottom */
	public static void applyCounterStyle(RelativeLayout layout, TextView text)
	{
		if ((layout == null) || (text == null)) return;
		int h = (int) text.getTextSize();
		// For example, 32px text gives 8px of padding left and right and 4px top and bottom.
		// Integer division rounds down.
		layout.setPadding(h / 4, h / 8, h / 4, h / 8);
	}

	/** An org department: a type 10 group, or a group whose group_in_org_type is "отдел" */
	public static boolean isDepartment(int id, int type)
	{
		// Type 10 is always a department. Users and non-positive ids or types never are.
		if (type == 10) return true;
		if ((type == USER_TYPE) || (id <= 0) || (type <= 0)) return false;
		Element e = ElementFactory.find(id, type);
		// An element that is not found counts as not a department. The property comparison ignores
		// case, and a missing property defaults to "".
		return (e != null) && "отдел".equals(e.getProperty("group_in_org_type", "").toLowerCase());
	}

	/** Users, departments and the organization itself have shared files */
	public static boolean canShowPublicFiles(int id, int type)
	{
		// True for users, departments, and elements GroupRules marks as the organization.
		return (type == USER_TYPE) || isDepartment(id, type) || GroupRules.isOrgElement(type, id);
	}

	/** Without a bar, the theme's bar height */
	public int getToolbarHeight()
	{
		ActionBar bar = getSupportActionBar();
		// The live bar height is used once the bar is laid out. Otherwise the theme's
		// actionBarSize is converted to px, and 0 is returned when the theme has none.
		if ((bar != null) && (bar.getHeight() > 0)) return bar.getHeight();
		TypedValue tv = new TypedValue();
		if (getTheme().resolveAttribute(androidx.appcompat.R.attr.actionBarSize, tv, true))
			return TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
		return 0;
	}

	/** true when the fragment handled it; false leaves it to the screen */
	public boolean handleFragmentShortcut()
	{
		return false;
	}

	public boolean handleFragmentBack()
	{
		return false;
	}

	/** false when the element is already open on this screen */
	public boolean canSelectItem(int id)
	{
		return true;
	}

	/** false when they are already on screen */
	public boolean canNavigateMessages(int id, int type)
	{
		return true;
	}

	public boolean canNavigateForums(int id, int type)
	{
		return true;
	}

	/** value is a folder; false when it is already chosen */
	public boolean canSelectOption(int id, int type, int value)
	{
		return true;
	}

	/** Link to the open element and tab; "" when none */
	public String getCurrentObjectLink()
	{
		return "";
	}

	/** Search context; null when none */
	public Element getParentObject()
	{
		return null;
	}

	public Element getSelectedObject()
	{
		return null;
	}

	/** The page's element; null when the screen has none */
	public Element getDefaultSearchElement()
	{
		return null;
	}

	/** 0 general, 3 marks */
	public int getGlobalSearchType()
	{
		return 0;
	}

	/** null when the open fragment does not know the element */
	public String getTitleForElement(AppLog.ElementRef ref)
	{
		return null;
	}

	/** Unread messages in all */
	public int getUnreadTotal()
	{
		int n = 0;
		// Locks on the map itself, as the other counters here do. Null counts are skipped.
		synchronized (User.unreadMessageCounts)
		{
			// Sums all counts; for example {a:2, b:0, c:3} gives 5.
			for (Integer v : User.unreadMessageCounts.values()) if (v != null) n += v;
		}
		return n;
	}

	/** Contacts with unread messages */
	public int getUnreadCount()
	{
		int n = 0;
		synchronized (User.unreadMessageCounts)
		{
			// Counts conversations, not messages: the same example map gives 2.
			for (Integer v : User.unreadMessageCounts.values()) if ((v != null) && (v > 0)) n++;
		}
		return n;
	}

	/** Elements with unread feed posts */
	public int getUnreadForums()
	{
		int n = 0;
		synchronized (ElementCounters.unreadForumCounts)
		{
			// Same rule applied to the feed counters: each element with a positive count counts
			// once.
			for (Integer v : ElementCounters.unreadForumCounts.values()) if ((v != null) && (v > 0)) n++;
		}
		return n;
	}

	/** Swiping between pages (paged screens) */
	public void setSwipeEnabled(boolean enabled)
	{
	}

	/** For screens with a marks tab */
	public void createMarksFolder()
	{
	}
}
