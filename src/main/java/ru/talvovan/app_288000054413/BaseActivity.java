package ru.talvovan.app_288000054413;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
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
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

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
import model.Element;

/**
 * Базовая активити приложения (AppCompat): панель действий со своей разметкой (заголовок и место
 * под разметку экрана), меню из пунктов с кодами (OptionItem), обработчик сообщений, который
 * раздает сообщения видимым фрагментам, слежение за клавиатурой и последним касанием, а также
 * общие статические помощники: инфлейтер, проверка живости, клавиатура, запуск экранов
 * пользователя и элемента, анимации.
 * <br>Некоторые хуки и помощники доступны под несколькими именами - теми, которыми их вызывают
 * разные экраны; такие имена ведут в один и тот же метод.
 */
public class BaseActivity extends AppCompatActivity implements Handler.Callback
{
	private static final String TAG = "BASEACT";

	/** тип элемента "пользователь" */
	private static final int USER_TYPE = 2;

	/** Пункт меню панели действий (см. makeOptionItem) */
	/** Пункт меню с подменю (пункты MenuItemParams) */
	public static class MenuEntry extends OptionItem
	{
		public ArrayList<MenuItemParams> submenu;

		public MenuEntry(int id)
		{
			super(id);
		}
	}

	public static class OptionItem
	{
		public final int id;
		/** true - кнопка на панели, false - в выпадающем меню */
		public boolean inBar;
		/** есть связанный пункт перед этим / после этого (одна группа меню) */
		public boolean hasPrevious, hasNext;
		public String iconName;
		public String caption;
		public boolean checkable, checked, withText;
		public boolean visible;

		public OptionItem(int id)
		{
			this.id = id;
		}
	}

	/** Свое действие открытия (например, у встроенного сервиса вместо веб-страницы) */
	public interface OpenAction
	{
		void execute(BaseActivity activity);
	}

	private final Handler handler = new Handler(Looper.getMainLooper(), this);
	/** Окно поверх экранов (окно обновления), null - нет */
	public static Dialog currentDialog = null;
	/** видимые сейчас фрагменты - им раздаются сообщения */
	private final HashSet<BaseFragment> visibleFragments = new HashSet<>();
	/** Живые активити (между onCreate и onDestroy): им рассылает сообщения broadcastMessage */
	private static final java.util.Set<BaseActivity> liveActivities =
			java.util.Collections.newSetFromMap(new java.util.WeakHashMap<BaseActivity, Boolean>());

	/** панель действий: корень своей разметки, заголовок и место под разметку экрана */
	protected LinearLayout actionBarView = null;
	protected TextView actionBarTitleView = null;
	protected LinearLayout actionBarCustomLayout = null;
	/** то же, что actionBarView и actionBarCustomLayout - под этими именами их берут экраны со своей панелью */
	protected LinearLayout actionBarContainer = null;
	protected LinearLayout actionBarDetailsLayout = null;
	/** заголовок по умолчанию и место под разметку экрана - под именами, которыми их берут экраны со своей панелью */
	protected View defaultActionBarView = null, actionBarDefaultView = null;
	protected LinearLayout customActionBarLayout = null, actionBarLayout = null;
	/** корень своей разметки панели, место под разметку экрана и заголовок по умолчанию - под именами экранов со своей панелью */
	protected LinearLayout actionBarRoot = null, actionBarContent = null;
	protected View menuIconContainer = null;
	/** своя панель команд экрана и всплывающая панель (null - их нет; назад сначала закрывает их) */
	protected View optionsView = null, popupLayout = null;
	/** затемнение под открытым поиском (null - нет) */
	public View searchShade = null;
	private boolean actionBarCustomized = false;
	private ProgressBar actionBarProgress = null;

	public boolean keyboardShown = false;
	/** экран ушел в фон (между onStop и onStart) */
	public boolean inBackground = false;
	/** экран открыт как шаг регистрации пользователя (отмечается в отчете о состоянии) */
	protected boolean registerUserActivity = false;
	private ViewTreeObserver.OnGlobalLayoutListener keyboardListener = null;
	private final Point lastTouchPoint = new Point(0, 0);

	// ------------------------------------------------------------------ жизненный цикл

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		liveActivities.add(this);
		ContactsEventSender.addHandler(handler);
		AppLog.event("EVENT", "onCreate:" + getLogTag());
		setupActionBar();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// разметка экрана уже задана
		setupViews();
		onSetupView();
		setupToolbar();
		updateTitle();
		refreshTitle();
		applyCaptionAndLoad();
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
		inBackground = true;
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		toggleKeyboardListener(false);
		ContactsEventSender.removeHandler(handler);
		handler.removeCallbacksAndMessages(null);
		liveActivities.remove(this);
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		try
		{
			onSaveState(outState);
		}
		catch (Exception e)
		{
			AppLog.logException(e);
		}
	}

	/** Записать параметры экрана; resolveParams вернет их после пересоздания */
	public void onSaveState(Bundle outState)
	{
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

	public void saveState(Bundle outState)
	{
	}

	/** Параметры экрана: сохраненное состояние, если есть, иначе extras запуска */
	public Bundle resolveParams(Bundle savedInstanceState)
	{
		if (savedInstanceState != null) return savedInstanceState;
		Intent intent = getIntent();
		return intent != null ? intent.getExtras() : null;
	}

	public Bundle getParams(Bundle savedInstanceState)
	{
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

	/** Разметка экрана задана (вызывается после onCreate, до первой перестройки панели) */
	public void setupViews()
	{
	}

	public void onSetupView()
	{
	}

	/** Ключ экрана (для журнала и аналитики) */
	public String getScreenKey()
	{
		return getScreenName();
	}

	/** Показать данные экрана заново: панель (заголовок, меню) перестраивается */
	public void loadData()
	{
		invalidateActionBar();
	}

	public void loadContent()
	{
		loadData();
	}

	/** Заголовок и данные экрана (после разметки, из onPostCreate) */
	public void applyCaptionAndLoad()
	{
		invalidateActionBar();
	}

	public void setCaption(String caption)
	{
		setActionBarTitle(caption);
	}

	/** Закрыт диалог экрана: панель (заголовок, меню) перестраивается */
	public void onDialogDismissed()
	{
		invalidateActionBar();
	}

	/** Показать/скрыть индикатор загрузки на панели действий */
	public void showProgress(boolean progress)
	{
		if (actionBarProgress != null) actionBarProgress.setVisibility(progress ? View.VISIBLE : View.GONE);
	}

	// ------------------------------------------------------------------ описание для журнала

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
		return getDebugDescription();
	}

	public String getDebugDescription()
	{
		return describeState();
	}

	/** Состояние экрана для журнала */
	public String describeState()
	{
		return getLogDescription();
	}


	/** Пометка, с которой работает экран (null - нет) */
	public String getMarkTag()
	{
		return null;
	}

	/** Ключ элемента экрана (null - нет) */
	public String getElementKey()
	{
		return null;
	}

	/** Текст элемента для отчета (null - экран не знает такого элемента) */
	public String getElementInfo(AppLog.ElementRef ref)
	{
		return null;
	}

	/** Можно ли из этого экрана отправить отчет */
	public boolean canSendLog()
	{
		return true;
	}

	/** Состояние экрана для отчета: состояние, пометка и элемент */
	public String getStateInfo()
	{
		StringBuilder sb = new StringBuilder(String.valueOf(getDebugState()));
		String mark = getMarkTag();
		if (mark != null) sb.append(';').append(mark);
		String key = getElementKey();
		if (key != null) sb.append(';').append(key);
		if (registerUserActivity) sb.append(";register_user");
		return sb.toString();
	}

	// ------------------------------------------------------------------ сообщения

	public Handler getHandler()
	{
		return handler;
	}

	/**
	 * Сообщения обработчика активити получают видимые фрагменты; true - кто-то из них обработал.
	 */
	@Override
	public boolean handleMessage(Message msg)
	{
		for (BaseFragment fragment : new ArrayList<>(visibleFragments))
		{
			if (fragment.handleMessage(msg)) return true;
		}
		return false;
	}

	/**
	 * Фрагмент показан/скрыт: видимый получает сообщения активити и результаты своих задач.
	 */
	public void setFragmentVisible(BaseFragment fragment, boolean visible)
	{
		if (fragment == null) return;
		if (visible)
		{
			visibleFragments.add(fragment);
			TaskTracker.register(fragment.getMessageTarget(), handler);
		}
		else
		{
			visibleFragments.remove(fragment);
		}
	}

	/**
	 * Сообщение (what, obj) в обработчики всех живых активити - так экраны узнают об изменениях
	 * данных (например, пометок: 64 - с сервера, 65 - на этом устройстве).
	 */
	public static void broadcastMessage(int what, Object obj)
	{
		for (BaseActivity activity : new ArrayList<>(liveActivities))
		{
			activity.handler.sendMessage(Message.obtain(activity.handler, what, obj));
		}
	}

	/**
	 * Напоминание пометки (serId, numId) показано экраном с временем alarm: будильник
	 * перепланируется на ближайшее напоминание.
	 */
	public void setMarkAlarm(int serId, int numId, int kind, long alarm)
	{
		ru.talvovan.app_288000054413.utils.Alarmer.schedule();
	}

	/** Выполнить в потоке активити; false - не поставлено в очередь */
	public boolean postRunnable(Runnable runnable)
	{
		return runnable != null && handler.post(runnable);
	}

	// ------------------------------------------------------------------ панель действий

	/** Своя разметка панели: заголовок и место, куда экран кладет свою разметку */
	public void setupActionBar()
	{
		ActionBar bar = getSupportActionBar();
		if (bar == null) return;
		actionBarView = new LinearLayout(bar.getThemedContext());
		actionBarView.setOrientation(LinearLayout.HORIZONTAL);
		actionBarView.setGravity(Gravity.CENTER_VERTICAL);
		actionBarTitleView = new TextView(bar.getThemedContext());
		actionBarTitleView.setSingleLine(true);
		ViewUtils.applyTextStyle(actionBarTitleView, AppSettings.getActionBarTitleStyle());
		actionBarTitleView.setText(getTitle());
		actionBarView.addView(actionBarTitleView);
		actionBarCustomLayout = new LinearLayout(bar.getThemedContext());
		actionBarCustomLayout.setVisibility(View.GONE);
		actionBarView.addView(actionBarCustomLayout, new LinearLayout.LayoutParams(
				0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
		actionBarProgress = new ProgressBar(bar.getThemedContext());
		actionBarProgress.setIndeterminate(true);
		actionBarProgress.setVisibility(View.GONE);
		int size = ViewUtils.dpToPx(24f, this);
		actionBarView.addView(actionBarProgress, new LinearLayout.LayoutParams(size, size));
		actionBarContainer = actionBarView;
		actionBarDetailsLayout = actionBarCustomLayout;
		defaultActionBarView = actionBarDefaultView = actionBarTitleView;
		customActionBarLayout = actionBarCustomLayout;
		actionBarLayout = actionBarView;
		actionBarRoot = actionBarView;
		actionBarContent = actionBarCustomLayout;
		menuIconContainer = actionBarTitleView;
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
		if (actionBarTitleView != null) actionBarTitleView.setText(title);
	}

	/** Кнопка "назад" на панели */
	public void showBackButton()
	{
		initToolbar();
	}

	/** Кнопка навигации слева (значок из getNavigationIconName) */
	public void initToolbar()
	{
		ActionBar bar = getSupportActionBar();
		if (bar == null) return;
		bar.setDisplayHomeAsUpEnabled(true);
		Drawable icon = DrawableUtils.findDrawable(getNavigationIconName());
		if (icon != null) bar.setHomeAsUpIndicator(icon);
	}

	public String getNavigationIconName()
	{
		return "@drawable;vmg_ic_arrow_back";
	}

	/** Нажата кнопка навигации на панели */
	public void onBackIconClick()
	{
		onBackPressed();
	}

	/** Перестроить панель и меню */
	public void invalidateActionBar()
	{
		refreshActionBar();
	}

	/** Своя разметка панели перерисовывается после смены заголовка */
	public void updateActionBarViews()
	{
		if (actionBarView != null) actionBarView.requestLayout();
	}

	public void refreshActionBar()
	{
		if (actionBarTitleView != null && !actionBarCustomized) actionBarTitleView.setText(getTitle());
		invalidateOptionsMenu();
	}

	/** true - экран без панели действий */
	public boolean isActionBarDisabled()
	{
		return getSupportActionBar() == null;
	}

	public boolean isActionBarLocked()
	{
		return isActionBarDisabled();
	}

	/** Экран положил свою разметку в панель (заголовок по умолчанию больше не пишется) */
	public void setActionBarCustomized(boolean customized)
	{
		actionBarCustomized = customized;
	}

	/** Показать/скрыть панель действий */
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

	/** Высота всех строк списка (с разделителями), px */
	public int getListContentHeight(android.widget.ListView list)
	{
		android.widget.ListAdapter adapter = list.getAdapter();
		if (adapter == null) return 0;
		int width = View.MeasureSpec.makeMeasureSpec(Math.max(list.getWidth(), 0), list.getWidth() > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED);
		int height = 0;
		for (int i = 0; i < adapter.getCount(); i++)
		{
			View row = adapter.getView(i, null, list);
			row.measure(width, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			height += row.getMeasuredHeight();
		}
		return height + list.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
	}

	public void setActionBarCustomMode(boolean customized)
	{
		setActionBarCustomized(customized);
	}

	// ------------------------------------------------------------------ меню

	/** Коды пунктов меню экрана */
	public void addMenuItemIds(ArrayList<Integer> ids)
	{
		addOptionIds(ids);
	}

	public void addOptionIds(ArrayList<Integer> ids)
	{
	}

	public boolean isOptionVisible(int optionId)
	{
		return false;
	}

	public String getOptionCaption(int optionId)
	{
		return "";
	}

	/** Нажат пункт меню; true - обработан */
	public boolean onOptionClick(int optionId)
	{
		return processOptionClick(optionId);
	}

	public boolean processOptionClick(int optionId)
	{
		if (optionId == android.R.id.home)
		{
			onBackIconClick();
			return true;
		}
		return false;
	}

	/** Описание пункта меню; null - пункта нет */
	public OptionItem buildMenuItem(int optionId)
	{
		return createOptionItem(optionId);
	}

	public OptionItem createOptionItem(int optionId)
	{
		return createOptionMenu(optionId);
	}

	/** Пункт меню с подменю (экраны со страницами); null - пункта нет */
	public MenuEntry createOptionMenu(int optionId)
	{
		return null;
	}

	/**
	 * Пункт меню: first - первый видимый в своей цепочке, hasPrevious/hasNext - есть видимые пункты
	 * цепочки перед ним / после него, submenu - пункты подменю (null - без подменю), inBar - на панели;
	 * hideArrow (стрелка подменю) системному меню не нужен
	 */
	public MenuEntry buildMenuEntry(int optionId, boolean first, boolean hasPrevious, boolean hasNext, String iconName,
									ArrayList<MenuItemParams> submenu, boolean hideArrow, boolean withText, boolean inBar)
	{
		MenuEntry entry = new MenuEntry(optionId);
		// первый видимый пункт цепочки начинает новую группу меню
		entry.hasPrevious = hasPrevious && !first;
		entry.hasNext = hasNext;
		entry.iconName = iconName;
		entry.checkable = "vmg_menu_tick".equals(iconName);
		entry.checked = entry.checkable;
		entry.submenu = submenu;
		entry.withText = withText;
		entry.inBar = inBar;
		entry.visible = true;
		return entry;
	}

	/** Закрыть меню команд экрана */
	public void closeOptions()
	{
		if (optionsView != null) optionsView.setVisibility(View.GONE);
		if (popupLayout != null) popupLayout.setVisibility(View.GONE);
		closeOptionsMenu();
	}

	public OptionItem createMenuItem(int optionId, boolean inBar, boolean hasPrevious, boolean hasNext, String iconName)
	{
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
		// связанные пункты идут одной группой, между группами - разделитель
		int group = 0;
		int order = 0;
		for (Integer id : ids)
		{
			if (id == null || !isOptionVisible(id)) continue;
			OptionItem item = buildMenuItem(id);
			if (item == null || !item.visible) continue;
			if (!item.hasPrevious) group++;
			String caption = item.caption != null ? item.caption : getOptionCaption(id);
			MenuItem mi;
			if ((item instanceof MenuEntry) && (((MenuEntry) item).submenu != null))
			{
				SubMenu sub = menu.addSubMenu(group, id, order++, caption);
				int subOrder = 0;
				for (MenuItemParams p : ((MenuEntry) item).submenu)
				{
					MenuItem si = sub.add(0, p.id, subOrder++, p.caption != null ? p.caption : getOptionCaption(p.id));
					Drawable subIcon = (p.iconName != null) ? DrawableUtils.findDrawable("@drawable;vmg_empty;" + p.iconName) : null;
					if (subIcon != null) si.setIcon(subIcon);
					si.setEnabled(p.enabled);
				}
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
		// страница элемента предлагает поиск на панели (у лаунчера пункт в его меню)
		if ((getDefaultSearchElement() != null) && (menu.findItem(R.id.action_global_search) == null))
			menu.add(0, R.id.action_global_search, order, R.string.action_global_search).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// страница элемента (сообщества, пользователя) - публикация материала в нем
		if (getDefaultSearchElement() != null) menu.add(0, R.id.action_add_material, order + 1, "Добавить материал");
		menu.setGroupDividerEnabled(true);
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
			Element element = getDefaultSearchElement();
			Intent intent = new Intent(this, AddTalvovanMaterialActivity.class);
			BundleUtils.putIntExtra(intent, "ELEMENT_TO_POST_CAT_ID", element.getType());
			BundleUtils.putIntExtra(intent, "ELEMENT_TO_POST_EL_ID", element.getId());
			startActivitySafely(this, intent, "add material " + Element.toKeyString(element));
			return true;
		}
		if (onOptionClick(item.getItemId())) return true;
		return super.onOptionsItemSelected(item);
	}

	/** Поиск (GlobalSearchActivity) с видом getGlobalSearchType и элементом экрана по умолчанию */
	public void openGlobalSearch()
	{
		Intent intent = new Intent(this, GlobalSearchActivity.class);
		BundleUtils.putIntExtra(intent, "global_search_type", getGlobalSearchType());
		Element element = getDefaultSearchElement();
		if (element != null) BundleUtils.putStringExtra(intent, "GLOBAL_SEARCH_DEFAULT_ELEMENT", Element.toKeyString(element));
		startActivitySafely(this, intent, "search t=" + getGlobalSearchType());
	}

	// ------------------------------------------------------------------ касания, размеры, клавиатура

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
			lastTouchPoint.set((int) ev.getRawX(), (int) ev.getRawY());
		return super.dispatchTouchEvent(ev);
	}

	/** Точка последнего касания (экранные координаты) - там открываются контекстные меню */
	public Point getLastTouchPoint()
	{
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

	/** Ширина области содержимого (до разметки - ширина окна) */
	public int getContentWidth()
	{
		View content = getContentView();
		return (content != null && content.getWidth() > 0) ? content.getWidth() : getScreenSize().x;
	}

	public int getContentHeight()
	{
		View content = getContentView();
		return (content != null && content.getHeight() > 0) ? content.getHeight() : getScreenSize().y;
	}

	/** Наибольшая ширина контекстного меню: 300dp, но не шире содержимого */
	public int getMenuMaxWidth()
	{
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

	/** Клавиатура появилась; diff - сколько высоты окна она заняла */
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
					int diff = root.getRootView().getHeight() - r.height();
					// больше 150dp скрыто снизу - это клавиатура
					boolean shown = diff > ViewUtils.dpToPx(150f, BaseActivity.this);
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
			root.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
			keyboardListener = null;
		}
	}

	// ------------------------------------------------------------------ статические помощники: окна

	public static LayoutInflater getInflater(Context context)
	{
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

	public static LayoutInflater d2(Context context)
	{
		return getInflater(context);
	}

	/** Активити есть и не закрывается */
	public static boolean isActivityAlive(Activity activity)
	{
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

	/** Главное меню (ContactsMainMenuActivity, проверка по имени класса) открыто и живо */
	public static boolean isMainMenuActive(Activity activity)
	{
		return isActivityAlive(activity) && activity.getClass().getName().equals(screenClassName("ContactsMainMenuActivity"));
	}

	/** Закрыть диалог, если он показан; ошибки окна (активити уже закрыта) только в журнал */
	public static void dismissSafely(Dialog dialog)
	{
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

	/** Закрыть диалог кнопкой: его обработчик закрытия (назад, касание снаружи) не вызывается */
	public static void dismissDialog(Dialog dialog)
	{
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
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void hideKeyboard(Activity activity, View view)
	{
		if (activity == null || view == null) return;
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	// ------------------------------------------------------------------ потоки

	public static void runOnUi(Activity activity, Runnable runnable)
	{
		if (isActivityAlive(activity) && runnable != null) activity.runOnUiThread(runnable);
	}

	public static void runOnMainThread(Activity activity, Runnable runnable)
	{
		runOnUi(activity, runnable);
	}

	/** Выполнить в UI-потоке, пока фрагмент прикреплен к активити */
	public static void runOnUi(Fragment fragment, Runnable runnable)
	{
		if (fragment != null && fragment.isAdded()) runOnUi(fragment.getActivity(), runnable);
	}

	/** Выполнить, когда view фрагмента будет готов (в очереди его view); без view - в UI-потоке */
	public static void runWhenReady(Fragment fragment, Runnable runnable)
	{
		if (fragment == null || runnable == null || !fragment.isAdded()) return;
		View view = fragment.getView();
		if (view != null) view.post(runnable);
		else runOnUi(fragment.getActivity(), runnable);
	}

	/** Выполнить после ближайшей разметки окна активити */
	public static void runAfterLayout(Activity activity, Runnable runnable)
	{
		if (!isActivityAlive(activity) || runnable == null) return;
		activity.getWindow().getDecorView().post(runnable);
	}

	// ------------------------------------------------------------------ анимации

	/**
	 * Запомнить/забыть анимированный view в наборе владельца (вид анимации -> views), чтобы потом
	 * снять все разом (releaseAnimatedViews).
	 */
	public static void registerAnimatedView(int type, Object view, boolean add, HashMap<Integer, HashSet<Object>> map)
	{
		if (view == null || map == null) return;
		HashSet<Object> set = map.get(type);
		if (set == null)
		{
			set = new HashSet<>();
			map.put(type, set);
		}
		if (add) set.add(view);
		else set.remove(view);
	}

	/** Снять анимации со всех views набора и очистить его */
	public static void releaseAnimatedViews(HashMap<Integer, HashSet<Object>> map, String reason)
	{
		if (map == null) return;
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

	/** Запустить вращение индикатора загрузки */
	public static void startSpinner(ImageView view)
	{
		AnimatorRegistry.updateTarget(AnimatorRegistry.SPINNER, view, true, "spinner", null);
	}

	/**
	 * Качание значка будильника вокруг верхней середины. Качание идет, пока его не снимут
	 * (AnimatorRegistry снимает через view.animate().cancel(), ось и угол сбрасывает вызывающий).
	 */
	public static void animateAlarm(final ImageView view)
	{
		if (view == null) return;
		view.animate().cancel();
		view.setPivotX(view.getWidth() / 2f);
		view.setPivotY(0f);
		swingAlarm(view, 15f);
	}

	private static void swingAlarm(final ImageView view, final float angle)
	{
		view.animate().rotation(angle).setDuration(150).withEndAction(new Runnable()
		{
			@Override
			public void run()
			{
				if (view.getWidth() > 0) view.setPivotX(view.getWidth() / 2f);
				swingAlarm(view, -angle);
			}
		});
	}

	public static void startAlarmAnimation(ImageView view)
	{
		animateAlarm(view);
	}

	// ------------------------------------------------------------------ запуск экранов

	/** Запустить активити; ошибка запуска (нет такой активити) только в журнал */
	public static boolean startActivitySafely(Activity activity, Intent intent, String logInfo)
	{
		if (!isActivityAlive(activity) || intent == null) return false;
		AppLog.event(TAG, "start " + logInfo);
		try
		{
			activity.startActivity(intent);
			return true;
		}
		catch (Exception e)
		{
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

	/** Событие экрана в журнал */
	public static void logEvent(BaseActivity activity, String event)
	{
		AppLog.event(TAG, (activity != null ? activity.getScreenName() : "(null)") + ">" + event);
	}

	/** Диалог о числе запусков приложения с кнопкой buttonId */
	public static void showCountDialog(BaseActivity activity, int count, int buttonId)
	{
		DialogActivity.showDialog(activity, new ru.talvovan.app_288000054413.utils.DialogConfig("Счетчик",
				"Запусков приложения: " + count, buttonId), null, false);
	}

	/** Запустить активити для результата; ошибка запуска только в журнал */
	public static boolean startActivityForResultSafe(Activity activity, Intent intent, int requestCode, String logInfo)
	{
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

	/** Событие для журнала (например шаг регистрации) */
	public static void logEvent(String event)
	{
		AppLog.event(TAG, event);
	}

	public static void traceStep(String step)
	{
		logEvent(step);
	}

	/**
	 * Запомнить вход пользователя (e-mail и пароль); с паролем приложение берет сессию этого
	 * пользователя. userId и последние два значения сервер выдает при входе: здесь они не нужны.
	 */
	public static void saveCredentials(boolean remember, String login, String password, int userId, String s1, String s2)
	{
		if (remember) AuthSession.saveCredentials(login, password);
	}

	/** Перед показом слоя поверх окна (например индикатора отправки): клавиатура окна скрывается */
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

	/** Запустить активити от имени фрагмента (если он прикреплен) */
	public static boolean startWithTag(Fragment fragment, Intent intent, String logInfo)
	{
		if (fragment == null || !fragment.isAdded()) return false;
		return startActivitySafely(fragment.getActivity(), intent, logInfo);
	}

	public static boolean startTrackedFragmentActivity(Fragment fragment, Intent intent, String logInfo)
	{
		return startWithTag(fragment, intent, logInfo);
	}

	/** Intent экрана по имени класса: экраны разделов не тянут друг друга при сборке */
	private static Intent screenIntent(Context context, String simpleName)
	{
		return new Intent().setClassName(context, screenClassName(simpleName));
	}

	private static String screenClassName(String simpleName)
	{
		return BaseActivity.class.getPackage().getName() + "." + simpleName;
	}

	/**
	 * Экран пользователя (OtherUserActivity) на вкладке с подписью tabRes
	 */
	private static Intent userIntent(Context activity, int userId, int tabRes, boolean fromDefault)
	{
		Intent intent = screenIntent(activity, "OtherUserActivity");
		BundleUtils.putStringExtra(intent, "bundle_param_element", Element.formatRef(USER_TYPE, userId));
		BundleUtils.putStringExtra(intent, "user_activity", activity.getString(tabRes));
		BundleUtils.putBoolean(intent, "from_default", fromDefault);
		return intent;
	}

	/**
	 * Экран элемента: пользователь - OtherUserActivity на вкладке userTabRes, прочие -
	 * OneElementActivity на вкладке elementTabRes
	 */
	public static Intent elementIntent(Context activity, int type, int id, int userTabRes, int elementTabRes, boolean fromDefault)
	{
		if (type == USER_TYPE) return userIntent(activity, id, userTabRes, fromDefault);
		Intent intent = screenIntent(activity, "OneElementActivity");
		BundleUtils.putStringExtra(intent, "bundle_param_element", Element.formatRef(type, id));
		BundleUtils.putStringExtra(intent, "one_element_start_fragment", activity.getString(elementTabRes));
		BundleUtils.putBoolean(intent, "from_default", fromDefault);
		return intent;
	}

	private static void openElementTab(Activity activity, Element element, int userTabRes, int elementTabRes, boolean fromDefault, String logInfo)
	{
		if (!isActivityAlive(activity) || element == null) return;
		startActivitySafely(activity, elementIntent(activity, element.getType(), element.getId(), userTabRes, elementTabRes, fromDefault),
				logInfo + " " + element.getType() + ":" + element.getId());
	}

	/** Пользователь вошел в приложение */
	public static boolean isLoggedIn(Activity activity)
	{
		return AppSettings.isAuthorized();
	}

	/** Сведения о пользователе или элементе */
	public static void showInfo(Activity activity, Element element)
	{
		openElementTab(activity, element, R.string.action_other_user_info, R.string.action_element_info, false, "showInfo");
	}

	public static void showElementInfo(Activity activity, Element element)
	{
		showInfo(activity, element);
	}

	/** Страница пользователя (сведения) */
	public static void openProfile(Activity activity, Element user)
	{
		if (user != null) openElement(activity, user.getId(), user.getType());
	}

	/** Переписка с пользователем */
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

	/** Канал (форумы) группы или элемента */
	public static void openChannel(Activity activity, Element element)
	{
		openElementTab(activity, element, R.string.action_forum_with_user, R.string.action_element_forums, false, "openChannel");
	}

	/** Пометки к элементу */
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

	/** Пометки к элементу в папке folderId */
	public static void openFolder(Activity activity, Element element, int folderId, boolean fromDefault)
	{
		if (!isActivityAlive(activity) || element == null) return;
		Intent intent = elementIntent(activity, element.getType(), element.getId(),
				R.string.action_marks_with_user, R.string.action_element_marks, fromDefault);
		BundleUtils.putStringExtra(intent, "marks_folder_id", String.valueOf(folderId));
		startActivitySafely(activity, intent, "openFolder " + element.getType() + ":" + element.getId() + " f=" + folderId);
	}

	/** Страница элемента (пользователь - сведения, прочие - сведения элемента) */
	public static void openElement(Activity activity, int id, int type)
	{
		if (!isActivityAlive(activity)) return;
		startActivitySafely(activity, elementIntent(activity, type, id, R.string.action_other_user_info, R.string.action_element_info, false),
				"openElement " + type + ":" + id);
	}

	/**
	 * Общие файлы пользователя или элемента
	 *
	 * @param mode       режим папок (WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE)
	 * @param startUrl   начальный адрес (null - корень)
	 * @param currentUrl открываемый адрес (null - начальный)
	 */
	public static void openFiles(Activity activity, Element element, int mode, String startUrl, String currentUrl)
	{
		if (!isActivityAlive(activity) || element == null) return;
		Intent intent = elementIntent(activity, element.getType(), element.getId(),
				R.string.action_public_files_with_user, R.string.action_element_info, false);
		BundleUtils.putIntExtra(intent, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", mode);
		BundleUtils.putStringExtra(intent, "WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", Element.formatRef(element.getType(), element.getId()));
		if (startUrl != null) BundleUtils.putStringExtra(intent, "WEBDAV_USER_PUBLIC_FILES_START_URL", startUrl);
		if (currentUrl != null) BundleUtils.putStringExtra(intent, "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", currentUrl);
		startActivitySafely(activity, intent, "openFiles " + element.getType() + ":" + element.getId() + " m=" + mode);
	}

	/** Настройки сервиса: страница элемента-сервиса (группа:приложение) */
	public static void openServiceSettings(Activity activity, int appId, int groupId)
	{
		if (!isActivityAlive(activity)) return;
		startActivitySafely(activity, elementIntent(activity, groupId, appId, R.string.action_other_user_info, R.string.action_element_info, false),
				"openServiceSettings " + groupId + ":" + appId);
	}

	/** Число важных уведомлений текущего пользователя */
	public static int getImportantNotificationsCount()
	{
		Cursor cursor = null;
		try
		{
			cursor = Database.queryNotifications(AppSettings.CurrentUser.getId());
			return cursor != null ? cursor.getCount() : 0;
		}
		finally
		{
			if (cursor != null) cursor.close();
		}
	}

	// ------------------------------------------------------------------ для поиска, напоминаний и уведомлений

	/** Точка, от которой открывается контекстное меню: последнее касание */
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

	/** Запустить активити от имени фрагмента (если он прикреплен) */
	public static boolean launchFromFragment(Fragment fragment, Intent intent, String logInfo)
	{
		return startWithTag(fragment, intent, logInfo);
	}

	public static boolean startActivityFromFragment(Fragment fragment, Intent intent, String logInfo)
	{
		return startWithTag(fragment, intent, logInfo);
	}

	/** Выполнить в UI-потоке активити */
	public static void postToUi(Activity activity, Runnable runnable)
	{
		runOnUi(activity, runnable);
	}

	/** Выполнить в UI-потоке активити фрагмента */
	public static void postToUi(Fragment fragment, Runnable runnable)
	{
		runOnUi(fragment, runnable);
	}

	/** Показать клавиатуру; requestFocus - сначала отдать полю фокус */
	public static void showKeyboard(Activity activity, EditText editText, boolean requestFocus)
	{
		if (!isActivityAlive(activity) || editText == null) return;
		if (requestFocus) editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	/** Имя записи стека фрагментов: вкладка и признак замены, например "search:r" */
	public static String backStackName(String tabName, boolean replace)
	{
		return String.format("%s:%s", tabName, replace ? "r" : "a");
	}

	/** Открыть системное окно разрешения (например точных будильников) */
	public static void showSystemPermissionsWindow(BaseActivity activity, Intent intent, String logInfo)
	{
		startActivitySafely(activity, intent, "permissions " + logInfo);
	}

	/** Канал (форум) forumId, тема topicId, с поиском query */
	public static Intent buildCommunityIntent(Activity activity, int forumId, int topicId, boolean fromDefault, String query)
	{
		// только что созданное сообщество открывается всей лентой: темы в нем еще нет
		return createForumIntent(activity, forumId, -1, fromDefault, query);
	}

	public static Intent createForumIntent(Activity activity, int forumId, int topicId, boolean fromDefault, String query)
	{
		if (!isActivityAlive(activity)) return null;
		Intent intent = elementIntent(activity, 9, forumId, R.string.action_show_user_forum, R.string.action_element_forums, fromDefault);
		if (topicId > 0) {
			// тема - ветка с корнем (тема, тема), как ее открывает меню сообщения ленты
			BundleUtils.putIntExtra(intent, "forum_msg_root_ser_id", topicId);
			BundleUtils.putIntExtra(intent, "forum_msg_root_num_id", topicId);
		}
		BundleUtils.putStringExtra(intent, "forums_start_search_string", query != null ? query : "");
		return intent;
	}

	public FragmentManager createFragmentManager()
	{
		return getSupportFragmentManager();
	}

	/** Нажат элемент в списке экрана: открывается его страница */
	public void onElementClicked(Element element, int mode)
	{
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

	/** Команда меню экрана; 5 - назад */
	public boolean onMenuAction(int actionId)
	{
		if (actionId == 5)
		{
			onBackPressed();
			return true;
		}
		return processOptionClick(actionId);
	}

	/** Заголовок экрана (по умолчанию - getToolbarTitle) */
	public void refreshTitle()
	{
		String title = getToolbarTitle();
		if (title != null) setTitleText(title);
	}

	/** Заголовок и панель экрана (вызывается после разметки экрана) */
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

	/** Заголовок экрана по его данным (вызывается после разметки экрана) */
	public void updateTitle()
	{
	}

	public void applyTitle()
	{
		refreshActionBar();
	}

	/** Показать/скрыть загрузку экрана */
	public void setPreloading(boolean preloading)
	{
		showProgress(preloading);
	}

	/** Описание экрана для журнала */
	public String getLogDescription()
	{
		return describe();
	}

	/** Параметры запуска: сохраненное состояние, если есть, иначе extras intent */
	public Bundle getStartBundle(Bundle savedInstanceState)
	{
		return resolveParams(savedInstanceState);
	}

	public String getToolbarTitle()
	{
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
		return isActionBarDisabled() || !getSupportActionBar().isShowing();
	}

	public void setCustomActionBar(boolean custom)
	{
		setActionBarCustomized(custom);
	}

	/** Цвет панели действий - основной цвет приложения */
	public void applyActionBarTheme()
	{
		ActionBar bar = getSupportActionBar();
		if (bar != null)
			bar.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(DrawableUtils.getColor(this, R.color.colorPrimary)));
	}

	/** Листает страницы назад (у экранов со страницами) */
	public void goToPreviousPage()
	{
		onBackPressed();
	}

	/** Перечитать страницы (у экранов со страницами) */
	public void refreshPager()
	{
	}

	/** Описание экрана для лога и отчета (см. getStateInfo) */
	public String getDebugInfo()
	{
		return describe();
	}

	public String describe()
	{
		return getClass().getSimpleName();
	}

	/** Закрыть экран */
	public void closeScreen()
	{
		finish();
	}

	/** Вкладка, которую показывает экран (null - вкладок нет) */
	public String getTabName()
	{
		return null;
	}

	/** Режим показа экрана (экраны пометок: 3 - все пометки) */
	public int getViewMode()
	{
		return 0;
	}

	/** Открыт или закрыт поиск экрана */
	public void onSearchModeChanged(boolean isSearch)
	{
	}

	// ------------------------------------------------------------------ экраны со страницами (OtherUserActivity, OneElementActivity)

	/** цвета счетчика непрочитанного на вкладке */
	public static int counterTextColor = Color.WHITE;
	public static int counterBackgroundColor = Color.parseColor("#E53935");

	/** Отступы счетчика: четверть высоты текста по бокам, восьмая сверху и снизу */
	public static void applyCounterStyle(RelativeLayout layout, TextView text)
	{
		if ((layout == null) || (text == null)) return;
		int h = (int) text.getTextSize();
		layout.setPadding(h / 4, h / 8, h / 4, h / 8);
	}

	/** Элемент - отдел организации: группа типа 10 или группа с group_in_org_type "отдел" */
	public static boolean isDepartment(int id, int type)
	{
		if (type == 10) return true;
		if ((type == USER_TYPE) || (id <= 0) || (type <= 0)) return false;
		Element e = model.ElementFactory.find(id, type);
		return (e != null) && "отдел".equals(e.getProperty("group_in_org_type", "").toLowerCase());
	}

	/** У элемента есть общие файлы: пользователь, отдел или сама организация */
	public static boolean canShowPublicFiles(int id, int type)
	{
		return (type == USER_TYPE) || isDepartment(id, type) || GroupRules.isOrgElement(type, id);
	}

	/** Высота панели действий (у экрана без панели - высота по теме) */
	public int getToolbarHeight()
	{
		ActionBar bar = getSupportActionBar();
		if ((bar != null) && (bar.getHeight() > 0)) return bar.getHeight();
		TypedValue tv = new TypedValue();
		if (getTheme().resolveAttribute(androidx.appcompat.R.attr.actionBarSize, tv, true))
			return TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
		return 0;
	}

	/** Фрагмент экрана сам обрабатывает ярлык или назад; false - экран обрабатывает сам */
	public boolean handleFragmentShortcut()
	{
		return false;
	}

	public boolean handleFragmentBack()
	{
		return false;
	}

	/** Можно ли открыть элемент id (false - он уже открыт на этом экране) */
	public boolean canSelectItem(int id)
	{
		return true;
	}

	/** Можно ли перейти к сообщениям / ленте элемента (false - они уже на экране) */
	public boolean canNavigateMessages(int id, int type)
	{
		return true;
	}

	public boolean canNavigateForums(int id, int type)
	{
		return true;
	}

	/** Можно ли выбрать значение value (папку) у элемента (id, type); false - оно уже выбрано */
	public boolean canSelectOption(int id, int type, int value)
	{
		return true;
	}

	/** Ссылка на то, что открыто на экране (элемент и вкладка); "" - нет */
	public String getCurrentObjectLink()
	{
		return "";
	}

	/** Элемент экрана и его родитель - контекст поиска; null - нет */
	public Element getParentObject()
	{
		return null;
	}

	public Element getSelectedObject()
	{
		return null;
	}

	/** Элемент страницы - элемент поиска по умолчанию; null - экран без элемента */
	public Element getDefaultSearchElement()
	{
		return null;
	}

	/** Вид поиска с экрана: 0 - общий, 3 - по пометкам */
	public int getGlobalSearchType()
	{
		return 0;
	}

	/** Заголовок для элемента в открытом фрагменте; null - фрагмент его не знает */
	public String getTitleForElement(AppLog.ElementRef ref)
	{
		return null;
	}

	/** Непрочитанных сообщений всего */
	public int getUnreadTotal()
	{
		int n = 0;
		synchronized (model.User.unreadMessageCounts)
		{
			for (Integer v : model.User.unreadMessageCounts.values()) if (v != null) n += v;
		}
		return n;
	}

	/** Собеседников с непрочитанными сообщениями */
	public int getUnreadCount()
	{
		int n = 0;
		synchronized (model.User.unreadMessageCounts)
		{
			for (Integer v : model.User.unreadMessageCounts.values()) if ((v != null) && (v > 0)) n++;
		}
		return n;
	}

	/** Элементов с непрочитанным в лентах */
	public int getUnreadForums()
	{
		int n = 0;
		synchronized (data.ElementCounters.unreadForumCounts)
		{
			for (Integer v : data.ElementCounters.unreadForumCounts.values()) if ((v != null) && (v > 0)) n++;
		}
		return n;
	}

	/** Листание страниц пальцем (экраны со страницами) */
	public void setSwipeEnabled(boolean enabled)
	{
	}

	/** Новая папка пометок (экраны с вкладкой пометок) */
	public void createMarksFolder()
	{
	}
}
