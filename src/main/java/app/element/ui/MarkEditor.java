/*
 * Drives the editing panel for a single mark: its color, its reminder (an exact time or a period
 * key), its text with image attachments, and its link to a favorite message. The caller constructs
 * it with the stored values, then calls bindViews, whose initViews step wires every listener,
 * builds both spinners and loads the text. The values last stored in the fields serve as a
 * baseline. buildChangeState compares the spinner tags, the editor text and the link status
 * against that baseline, and the save button, confirmSave and saveThen choose between deleting,
 * silently updating or asking, writing through FavoriteStore. Attachments are preview children of
 * previewFlow tagged with a stored key (String) or a picked Uri. collectAttachments turns them
 * back into the text prefix that setMarkText splits off. Search results live in searchPositions, a
 * list shared with the editor view that the text watcher, performSearch and updateSearchNavigation
 * keep in step.
 */
package app.element.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Message;
import android.text.Editable;
import android.text.Layout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.adapter.ChoiceAdapter;
import app.adapter.ChoiceItem;
import app.adapter.MarkItem;

import ru.talvovan.app_288000054413.utils.AppUtils;
import core.ImageBuffer;

import app.data.Database;
import db.Tables;

import model.Element;
import model.ElementFactory;

import settings.MarkSettings;

import store.ComplexScheme;
import app.marks.FavoriteStore;
import store.UserMessages;

import strings.AttachmentKeyBuilder;
import text.StringUtils;

import app.animation.AnimatorRegistry;
import app.animation.AppLog;
import app.animation.AttachmentBuilder;
import util.AttachmentPicker;
import app.animation.BundleUtils;
import app.animation.ContextMenu;
import app.animation.DrawableUtils;
import app.animation.ImageAttachmentUtils;
import app.animation.ImageOpener;
import app.animation.LinkMovementFactory;
import app.animation.ReminderDialog;
import app.animation.ScreenUtils;
import app.animation.StringValidator;
import app.animation.ViewUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.talvovan.app_288000054413.BaseActivity;
import ru.talvovan.app_288000054413.DialogActivity;
import ru.talvovan.app_288000054413.OneElementActivity;
import ru.talvovan.app_288000054413.OtherUserActivity;
import ru.talvovan.app_288000054413.R;
import ru.talvovan.app_288000054413.WebAppUrlActivity;
import ru.talvovan.app_288000054413.utils.CameraUtils;
import ru.talvovan.app_288000054413.utils.DialogConfig;
import ru.talvovan.app_288000054413.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000054413.utils.FlowLayout;

/**
 * Панель редактирования одной пометки.
 */
public class MarkEditor implements View.OnClickListener {

	// ── Callbacks ───────────────────────────────────────────────────────

	public interface ModifiedListener {
		/**
		 * Called by notifyModified after a change is written to the store, only when markId is
		 * above zero, so an unsaved mark with id -1 never reports.
		 */
		void onModified(int markId);
	}

	/**
	 * Fired through fireCloseCallback once confirmSave or one of its dialogs has settled, or
	 * directly by onBackPressed and onBack when nothing had to be asked.
	 */
	public interface CloseListener {
		void onClose();
	}

	/**
	 * Besides real deletion, the save and cancel buttons also fire this through fireDeleteCallback
	 * to leave the panel, so receivers cannot tell a deletion from a save by this call alone.
	 */
	public interface DeleteListener {
		void onDelete();
	}

	/**
	 * fireAlarmCallback always passes 3 as msgNumId and clamps a negative reminderTime to 0.
	 */
	public interface AlarmListener {
		void onAlarmSet(int elementSerId, int elementNumId, int msgNumId, long alarmTime);
	}

	/**
	 * Invoked with the current text of searchEdit when searchSendButton is clicked; nothing is
	 * sent if no listener was given.
	 */
	public interface TextSubmitListener {
		void onSubmit(String text);
	}

	// ── Dependencies ────────────────────────────────────────────────────

	private BaseActivity activity;

	// ── Mark identity ───────────────────────────────────────────────────

	private int markId = -1;
	/**
	 * Together with elementNumId forms the AppUtils.ElementRef used for mark source lookups, the
	 * period key and the favorite link.
	 */
	private int elementSerId = -1;
	private int elementNumId = -1;
	/**
	 * elementId and elementType build the mark element and the attachment keys, and also choose
	 * the activity opened from the source link.
	 */
	private int elementId = -1;
	private int elementType = -1;
	/**
	 * A value above zero names a folder fetched via FavoriteStore.getFolders().findById when a new
	 * mark is inserted, and enables MENU_OPEN_FOLDER.
	 */
	private int alarmId = -1;
	/**
	 * Stays null unless both elementId and elementType are non-negative; it is passed to every
	 * FavoriteStore write, null included.
	 */
	private Element mark = null;

	// ── Mark state ──────────────────────────────────────────────────────

	private int colorIndex = 0;
	/**
	 * Baseline exact reminder in unix seconds, 0 for none; setReminder keeps it non-negative, and
	 * buildChangeState compares it with the parsed spinner tag.
	 */
	private int reminderTime = 0;
	/**
	 * Baseline period key for a periodic reminder, null otherwise; compared with equalsNullable,
	 * so null and a missing key are equal.
	 */
	private String reminderKey = null;
	/**
	 * Remote alarm value last adopted; handleMessage treats only a strictly larger database value
	 * as a change.
	 */
	private int originalAlarm = 0;
	/**
	 * Baseline text, including the serialized attachments prefix, compared with buildText(false)
	 * to detect text edits; handleMessage and saveThen replace it when they adopt new content.
	 */
	private String savedText = "";
	/**
	 * Mirrors the favorite star shown on the panel; compared with the live getLinkStatus result in
	 * buildChangeState.
	 */
	private boolean isFavorite = false;
	private int lastAction = -1;

	// ── Cached text / attachments ───────────────────────────────────────

	private String cachedText = "";
	/**
	 * setMarkText stores here the two halves it split off the loaded text: the attachment list and
	 * the body.
	 */
	private String cachedAttachments = "";
	private String lastSentText = "";

	// ── Attachment / preview state ──────────────────────────────────────

	private LinkedHashMap<Object, String> uriPreviews = new LinkedHashMap<>();
	private HashSet<String> loadedTags = new HashSet<>();
	/**
	 * Keys of stored attachments loaded by loadAttachments; handleMessage refreshes previews only
	 * for keys in this set.
	 */
	private HashSet<String> attachmentTags = new HashSet<>();

	// ── Reminder state ──────────────────────────────────────────────────

	private int pendingStatus = -1;
	private int pendingColor = -1;
	private int pendingPeriod = -1;

	// ── Search state ────────────────────────────────────────────────────

	private ArrayList<Integer> searchPositions = new ArrayList<>();
	/**
	 * An empty query means no search is active; the text watcher re-runs the search only while
	 * this is non-empty.
	 */
	private String searchQuery = "";
	private boolean searchMode = false;
	private boolean searchPending = false;
	/**
	 * Index into searchPositions of the match shown as current; updateSearchNavigation may move it
	 * to a match that is fully on screen.
	 */
	private int currentMatchIndex;

	// ── Panel state ─────────────────────────────────────────────────────

	private boolean textLoaded = false;
	private boolean isEditing = false;
	/**
	 * refreshLabels does nothing until setDetailsVisible(true) has been called.
	 */
	private boolean detailsVisible = false;
	private boolean panelExpanded = false;
	/**
	 * At most one flag popup at a time: showFlagPopup dismisses this before creating a new one.
	 */
	private PopupWindow flagPopup = null;

	// ── Callbacks ───────────────────────────────────────────────────────

	private TextSubmitListener onTextSubmitListener;
	private AlarmListener onAlarmListener;
	private DeleteListener onDeleteListener;
	private CloseListener onCloseListener;
	private ModifiedListener onModifiedListener;
	private MarkSettings markStorage;

	// ═══════════════════════════════════════════════════════════════════
	// Constructor
	// ═══════════════════════════════════════════════════════════════════

	/**
	 * Создаёт контроллер пометки.
	 */
	public MarkEditor(BaseActivity activity, int markId,
					  int elementSerId, int elementNumId, int elementId, int elementType,
					  int colorIndex, int reminderTime, String reminderKey,
					  int originalAlarm, String markText, int alarmId,
					  TextSubmitListener onTextSubmitListener,
					  AlarmListener onAlarmListener,
					  DeleteListener onDeleteListener,
					  CloseListener onCloseListener,
					  ModifiedListener onModifiedListener,
					  MarkSettings markStorage) {
		this.activity = activity;
		this.markId = markId;
		this.elementSerId = elementSerId;
		this.elementNumId = elementNumId;
		this.elementId = elementId;
		this.elementType = elementType;
		this.alarmId = alarmId;
		this.colorIndex = colorIndex;
		this.reminderTime = reminderTime;
		this.reminderKey = reminderKey;
		this.originalAlarm = originalAlarm;
		this.savedText = markText;
		// getLinkStatus reads elementSerId, elementNumId, elementType and elementId, so this must
		// stay after those assignments; any result of 0 or more, linked whether or not still
		// favorite, counts as favorite.
		this.isFavorite = getLinkStatus() >= 0;
		this.onTextSubmitListener = onTextSubmitListener;
		this.onAlarmListener = onAlarmListener;
		this.onDeleteListener = onDeleteListener;
		this.onCloseListener = onCloseListener;
		this.onModifiedListener = onModifiedListener;
		this.markStorage = markStorage;

		// Инициализируем mark-элемент для удобного доступа
		if (this.elementId >= 0 && this.elementType >= 0) {
			// Builds the element once so that every store call and menu action can pass it without
			// looking it up again.
			this.mark = ElementFactory.create(elementId, elementType);
		}

		// Defaults
		if (this.colorIndex < 0) this.colorIndex = 0;
		// Negative inputs become the "none" values, so buildChangeState compares against 0 rather
		// than -1 and an untouched panel does not count as changed.
		if (this.reminderTime < 0) this.reminderTime = 0;
		// An invalid key becomes null so it matches the null period key buildChangeState derives
		// when no periodic reminder is set.
		if (!StringValidator.isValid(this.reminderKey)) this.reminderKey = null;
	}

	// ═══════════════════════════════════════════════════════════════════
	// Views — bind directly, no separate PanelViews class
	// ═══════════════════════════════════════════════════════════════════

	private RelativeLayout rootLayout = null;
	// Header
	private LinearLayout flagLayout, reminderLayout;
	private ImageView flagColorImg, flagDropdownIcon;
	private TextView flagLabel, reminderText;
	private ImageView reminderIcon, reminderDropdownIcon;

	// Content / Search
	private EditTextWithKeyPrelistener markTextEditor;
	private ScrollView markScrollView;

	// Footer
	private Button saveButton, cancelButton, deleteButton;

	private LinearLayout alarmLayout;
	private ImageView alarmIcon;
	private TextView alarmTimeText;
	private TextView markLinkText;  // "Пометка" link → открыть список пометок
	/**
	 * Filled by setLinkViews from its second argument, so it is a separate view from the
	 * elementLinkText field bound in bindViews; refreshLabels shows the folder name here.
	 */
	private TextView elementLabel;
	private TextView goToMarkText, goToElementText;

	// Favorite indicator
	private LinearLayout favoriteLayout;
	private ImageView favoriteIcon;

	// Search bar
	private LinearLayout searchLayout;
	private EditText searchEdit;
	private ImageView searchSendButton, searchButton;
	private LinearLayout searchNavLayout;
	private ImageView prevMatchBtn, nextMatchBtn;
	private TextView matchCountText;
	private LinearLayout closeSearchLayout;
	private ImageView closeSearchButton;
	private LinearLayout attachLayout;
	private ImageView attachButton;

	// Preview scroll
	private ScrollView attachmentsScroll;

	// Attachments bar
	private LinearLayout emptyLayout, previewLayout;
	/**
	 * Each child is a LinearLayout item whose tag is either a stored attachment key (String) or a
	 * picked Uri. Child order supplies the index used in attachment keys and in saved file names.
	 */
	private FlowLayout previewFlow;
	private TextView attachTextButton;

	private LinearLayout elementLinkLayout;
	private TextView elementLinkText;

	// Spinners
	private Spinner colorSpinner, reminderSpinner;
	/**
	 * colorOptions holds six fixed entries; reminderOptions is rebuilt by setReminder to a single
	 * entry describing the current reminder.
	 */
	private ArrayList<ChoiceItem> colorOptions, reminderOptions;
	private ChoiceAdapter colorAdapter, reminderAdapter;

	/**
	 * Привязывает прямые ссылки на все view.
	 */
	public void bindViews(
			LinearLayout flagLayout, ImageView flagColorImg, TextView flagLabel,
			ImageView flagDropdownIcon, LinearLayout reminderLayout,
			ImageView reminderIcon, TextView reminderText, ImageView reminderDropdownIcon,
			EditTextWithKeyPrelistener markTextEditor, ScrollView markScrollView,
			Button saveButton, Button cancelButton, Button deleteButton,
			LinearLayout alarmLayout, ImageView alarmIcon, TextView alarmTimeText,
			TextView goToMarkText, TextView goToElementText,
			ScrollView attachmentsScroll, FlowLayout previewFlow,
			LinearLayout previewLayout,
			Spinner reminderSpinner, Spinner colorSpinner,
			RelativeLayout rootLayout,
			EditText searchEdit, LinearLayout searchLayout,
			ImageView searchButton,
			LinearLayout searchNavLayout,
			ImageView prevMatchBtn, ImageView nextMatchBtn,
			TextView matchCountText,
			LinearLayout closeSearchLayout, ImageView closeSearchButton,
			LinearLayout attachLayout, ImageView attachButton,
			ImageView searchSendButton,
			TextView attachTextButton,
			LinearLayout emptyLayout,
			LinearLayout favoriteLayout, ImageView favoriteIcon,
			LinearLayout elementLinkLayout, TextView elementLinkText
	) {
		this.flagLayout = flagLayout;
		this.flagColorImg = flagColorImg;
		this.flagLabel = flagLabel;
		this.flagDropdownIcon = flagDropdownIcon;
		this.reminderLayout = reminderLayout;
		this.reminderIcon = reminderIcon;
		this.reminderText = reminderText;
		this.reminderDropdownIcon = reminderDropdownIcon;
		this.markTextEditor = markTextEditor;

		this.markScrollView = markScrollView;
		this.saveButton = saveButton;
		this.cancelButton = cancelButton;
		this.deleteButton = deleteButton;
		this.alarmLayout = alarmLayout;
		this.alarmIcon = alarmIcon;
		this.alarmTimeText = alarmTimeText;
		this.goToMarkText = goToMarkText;
		this.goToElementText = goToElementText;
		this.attachmentsScroll = attachmentsScroll;
		this.previewFlow = previewFlow;
		this.previewLayout = previewLayout;
		this.reminderSpinner = reminderSpinner;
		this.colorSpinner = colorSpinner;
		this.rootLayout = rootLayout;
		this.searchEdit = searchEdit;
		this.searchLayout = searchLayout;
		this.searchButton = searchButton;
		this.searchNavLayout = searchNavLayout;
		this.prevMatchBtn = prevMatchBtn;
		this.nextMatchBtn = nextMatchBtn;
		this.matchCountText = matchCountText;
		this.closeSearchLayout = closeSearchLayout;
		this.closeSearchButton = closeSearchButton;
		this.attachLayout = attachLayout;
		this.attachButton = attachButton;
		this.searchSendButton = searchSendButton;
		this.attachTextButton = attachTextButton;
		this.emptyLayout = emptyLayout;
		this.favoriteLayout = favoriteLayout;
		this.favoriteIcon = favoriteIcon;
		this.elementLinkLayout = elementLinkLayout;
		this.elementLinkText = elementLinkText;

		// initViews dereferences most of these fields without null checks, so it must run after
		// every assignment above and bindViews must receive non-null views for them.
		initViews();
	}

	// ═══════════════════════════════════════════════════════════════════
	// Init views — called once from bindViews, sets up everything
	// ═══════════════════════════════════════════════════════════════════

	private void initViews() {
		// When run, it records the current text (Uris kept as strings, no files written) as the
		// baseline, so a later buildChangeState sees no text change.
		pendingRunnable = new Runnable() {
			@Override
			public void run() {
				String sText = buildText(false);
				if (!sText.equals(savedText)) {
					savedText = sText;
				}
			}
		};

		// Runs first so the scroll view's padding comes from the mark background before any text
		// is laid out.
		applyScrollPadding();

		// Header — labels
		ViewUtils.setScaledTextSize(flagLabel, activity, ViewUtils.smallTextSize * 1.5f);
		flagDropdownIcon.setImageDrawable(DrawableUtils.fromKey("@drawable;vmg_arrow_drop_down_scale=4f"));
		ViewUtils.setScaledTextSize(reminderText, activity, ViewUtils.smallTextSize * 1.5f);
		reminderDropdownIcon.setImageDrawable(DrawableUtils.fromKey("@drawable;vmg_arrow_drop_down_scale=4f"));

		// Text editor — search, key listener
		configureEditText(markTextEditor, false);
		ViewUtils.setBackground(markTextEditor, null);
		ViewUtils.styleInput(searchEdit);
		searchEdit.setSingleLine(true);

		// The editor gets this same list instance, so its highlight reads whatever positions are
		// stored here; writers below lock on the list while replacing its contents.
		markTextEditor.setSearchPositions(searchPositions);

		// Focus and key listeners
		markTextEditor.setOnKeyPreListener(new EditTextWithKeyPrelistener.KeyPreListener() {
			@Override
			public boolean onKeyPre(EditText editText, int keyCode, KeyEvent event) {
				// On Back while the keyboard is up, only the selection is reset; returning false
				// lets the key continue to its normal handling.
				if (editText != null && editText == markTextEditor) {
					if (keyCode == KeyEvent.KEYCODE_BACK && activity != null && activity.keyboardShown) {
						markTextEditor.resetSelection();
					}
				}
				return false;
			}
		});
		markTextEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				AppLog.debug("MARKTEST", "hasFocus -> " + String.valueOf(hasFocus));
			}
		});

		// TextWatcher
		markTextEditor.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Links are re-applied on every edit. The search is redone only when a query is
				// active and already had results, and the stored positions are replaced only when
				// the edited text still contains the query.
				StringUtils.applyLinks(s, true);
				if (searchQuery != null && searchQuery.length() != 0
						&& searchPositions != null && searchPositions.size() != 0
						&& markTextEditor != null && s != null) {
					ArrayList<Integer> newPositions = findMatches(searchQuery, s);
					markTextEditor.setShowSelection(false);
					if (newPositions.size() > 0) {
						markTextEditor.setSearchStr(searchQuery);
						if (searchPositions != null) {
							synchronized (searchPositions) {
								searchPositions.clear();
								searchPositions.addAll(newPositions);
							}
						}
						markTextEditor.setShowSelection(true);
					}
					updateSearchNavigation();
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		applyFontSize();

		attachLayout.setVisibility(View.VISIBLE);

		// Search toggle listener (not attached to any view)
		final View.OnClickListener openSearch = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSearchMode(!searchMode, null);
			}
		};

		// Attach button — opens context menu
		final View.OnClickListener attachClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The menu offers two items: one starts the camera and one opens the gallery
				// picker.
				final ArrayList<ContextMenu.ContextMenuItem> contextMenuItems = new ArrayList<ContextMenu.ContextMenuItem>();
				contextMenuItems.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_take_photo", StringUtils.getString(R.string.action_camera_attach), new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						MarkEditor.this.takePhoto();
					}
				}));
				contextMenuItems.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_take_picture", StringUtils.getString(R.string.action_gallery_attach), new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// 0 is PackageManager.PERMISSION_GRANTED. Without the permission, the
						// request uses code 19, which onPermissionsResult recognizes so it can
						// open the gallery once access is granted.
						if (AppUtils.isSdkAtLeast(16)) {
							if (ContextCompat.checkSelfPermission(MarkEditor.this.activity, "android.permission.READ_EXTERNAL_STORAGE") != 0) {
								AppLog.info("OMRC", "need get permissions");
								ActivityCompat.requestPermissions(MarkEditor.this.activity, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 19);
								return;
							}
							MarkEditor.this.pickGalleryImage();
						}
					}
				}));
				// The menu opens at the activity's last recorded touch point rather than at the
				// clicked view's position.
				Point PointXY = activity.getLastTouchPoint();
				ContextMenu.show(contextMenuItems, activity, v, PointXY.x, PointXY.y, activity.getContextMenuWidth(), activity.getContextMenuMaxHeight(), false);
			}
		};

		attachLayout.setOnClickListener(attachClick);
		attachButton.setOnClickListener(attachClick);

		// Close search
		final View.OnClickListener closeSearchClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSearchMode(false, null);
			}
		};
		closeSearchButton.setOnClickListener(closeSearchClick);
		closeSearchLayout.setOnClickListener(closeSearchClick);

		// Search navigation
		prevMatchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The arrows act only when updateSearchNavigation has tagged them "true"; a
				// missing tag, before the first update, is ignored.
				String tag = (String) v.getTag();
				if (tag != null && tag.equals("true")) navigateSearch(false);
			}
		});
		nextMatchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String tag = (String) v.getTag();
				if (tag != null && tag.equals("true")) navigateSearch(true);
			}
		});

		// Text submit (listener set by outer class)
		searchLayout.setVisibility(View.GONE);
		searchSendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onTextSubmitListener != null) {
					onTextSubmitListener.onSubmit(searchEdit.getText().toString());
				}
			}
		});
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performSearch();
			}
		});

		// Scroll
		markScrollView.setSmoothScrollingEnabled(true);
		markScrollView.setScrollbarFadingEnabled(false);

		// Update search navigation on scroll
		markScrollView.getViewTreeObserver().addOnScrollChangedListener(
				new ViewTreeObserver.OnScrollChangedListener() {
					@Override
					public void onScrollChanged() {
						updateSearchNavigation();
					}
				});

		flagLayout.setVisibility(View.GONE);
		reminderLayout.setVisibility(View.GONE);

		// Attachments
		attachmentsScroll.setSmoothScrollingEnabled(true);
		attachmentsScroll.setScrollbarFadingEnabled(false);
		// When the flow finishes measuring, the attachments scroll is resized to the flow's
		// available height.
		previewFlow.setMeasuredListener(new FlowLayout.MeasuredListener() {
			@Override
			public void onMeasured(View v) {
				if (v != null && v == previewFlow) updatePreviewHeight();
			}
		});
		previewFlow.setVisibility(View.GONE);
		previewLayout.setVisibility(View.GONE);

		// Attachments bar
		ViewUtils.setScaledTextSize(attachTextButton, activity, ViewUtils.normalTextSize);
		attachTextButton.setOnClickListener(attachClick);

		// Footer — icons and labels
		alarmTimeText.setIncludeFontPadding(false);
		ViewUtils.applyTypeface(alarmTimeText);

		goToMarkText.setIncludeFontPadding(false);
		ViewUtils.applyTypeface(goToMarkText);
		goToElementText.setIncludeFontPadding(false);
		ViewUtils.applyTypeface(goToElementText);

		alarmLayout.setVisibility(View.GONE);

		goToMarkText.setOnClickListener(this);
		goToElementText.setOnClickListener(this);

		// Link to the source message
		emptyLayout.setVisibility(View.GONE);
		// Sets the link row's label and visibility before its click listener is attached below.
		updateSourceLink();
		if (elementLinkText != null) {
			elementLinkText.setIncludeFontPadding(false);
			ViewUtils.applyTypeface(elementLinkText);
			elementLinkText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Resolves the mark's source at click time. "msgs_with_user" opens the
					// conversation, scrolled to the message, and "feed_msgs" opens the forum,
					// scrolled to the message; any other kind does nothing.
					FavoriteStore.MarkSource srcInfo = FavoriteStore.getMarkSource(
							new AppUtils.ElementRef(elementSerId, elementNumId));
					if (srcInfo == null || !srcInfo.isValid()) {
						Toast.makeText(activity, "Сообщение не найдено", Toast.LENGTH_LONG).show();
						return;
					}
					String kind = srcInfo.kind;
					switch (kind) {

						case "msgs_with_user":
							// conversation
							int otherUid = elementId;
							Intent intent = new Intent(MarkEditor.this.activity, OtherUserActivity.class);
							BundleUtils.putString(intent, "bundle_param_element", Element.makeParam(2, otherUid));
							BundleUtils.putBoolean(intent, "from_default", true);
							BundleUtils.putString(intent, "user_activity", StringUtils.getLocalizedString(MarkEditor.this.activity, R.string.action_messages_with_user));
							BundleUtils.putString(intent, "msg_to_scroll_to_on_start", srcInfo.ref.toString());
							BundleUtils.putBoolean(intent, "scroll_to_msg_from_mark", true);
							BaseActivity.startActivitySafely(MarkEditor.this.activity, intent, String.format("favorite_mark:user_msgs > u=%d msg=%s", Integer.valueOf(otherUid), srcInfo.ref.toString()));
							break;

						case "feed_msgs":
							// forum / feed
							int feedElementType = elementType;
							int feedElementId = elementId;
							// Example: elementType 2 opens OtherUserActivity with the user forum
							// fragment; elementType 10 opens OneElementActivity with its param
							// built for type 4; any other type opens OneElementActivity with that
							// same type.
							boolean isUser = (feedElementType == 2);
							Class<?> feedClass = isUser ? OtherUserActivity.class : OneElementActivity.class;
							int feedElementType2 = (feedElementType == 10) ? 4 : feedElementType;
							Intent feedIntent = new Intent(MarkEditor.this.activity, feedClass);
							BundleUtils.putString(feedIntent, "bundle_param_element", Element.makeParam(feedElementType2, feedElementId));
							BundleUtils.putBoolean(feedIntent, "from_default", true);
							if (isUser) {
								BundleUtils.putString(feedIntent, "user_activity", StringUtils.getLocalizedString(MarkEditor.this.activity, R.string.action_forum_with_user));
							} else {
								BundleUtils.putString(feedIntent, "one_element_start_fragment", StringUtils.getLocalizedString(MarkEditor.this.activity, R.string.action_element_forums));
							}
							// The feed screen takes the message's two id parts separately, while
							// the conversation branch passes the whole ref as a string.
							BundleUtils.putInt(feedIntent, "forum_msg_ser_id", srcInfo.ref.serId);
							BundleUtils.putInt(feedIntent, "forum_msg_num_id", srcInfo.ref.numId);
							BundleUtils.putBoolean(feedIntent, "scroll_to_msg_from_corresponding_mark", true);
							BaseActivity.startActivitySafely(MarkEditor.this.activity, feedIntent, String.format("favorite_mark:feed_msgs > e=%d:%d msg=%s", Integer.valueOf(feedElementType), Integer.valueOf(feedElementId), srcInfo.ref.toString()));
							break;

					}
				}
			});
		}

		// Header — label/icon listeners
		flagLayout.setOnClickListener(this);
		flagColorImg.setOnClickListener(this);
		flagLabel.setOnClickListener(this);
		flagDropdownIcon.setOnClickListener(this);
		reminderLayout.setOnClickListener(this);
		reminderIcon.setOnClickListener(this);
		reminderText.setOnClickListener(this);
		reminderDropdownIcon.setOnClickListener(this);

		// Footer — buttons
		saveButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);

		refreshPanel(false);

		// Color + reminder spinners — build and wire
		colorOptions = new ArrayList<ChoiceItem>();
		// Position i maps to a color through positionToColor, the same mapping the selection
		// listener uses; setColorIndex goes back with colorToPosition.
		for (int i = 0; i < 6; i++) {
			int color = FavoriteStore.positionToColor(i);
			String iconKey = ElementMarksController.getFlagIconKey(color, false);
			colorOptions.add(new ChoiceItem(ElementMarksController.getFlagName(color), iconKey, false, iconKey, false));
		}
		colorAdapter = new ChoiceAdapter(activity, colorOptions, activity);
		colorSpinner.setAdapter(colorAdapter);

		colorSpinner.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Counts real touches so onItemSelected can tell a user's pick from the selection
				// events that setColorIndex triggers in code.
				touchCount++;
				return false;
			}
		});
		colorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Example: setColorIndex(3, false) calls setSelection and triggers this with
				// touchCount 0, so nothing is saved; after a touch, touchCount is 1, the pick is
				// saved and the counter goes back to 0.
				if (touchCount <= 0) return;
				touchCount = 0;
				int color = FavoriteStore.positionToColor(position);
				setColorIndex(color, true);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		colorSpinner.setVisibility(View.VISIBLE);

		// These three entries are only the starting list: setReminder, called further down,
		// replaces them with a single entry.
		reminderOptions = new ArrayList<ChoiceItem>();
		reminderOptions.add(new ChoiceItem("Не установлен", ElementMarksController.getReminderIconKey(false, true), false, ElementMarksController.getReminderIconKey(false, true), false));
		reminderOptions.add(new ChoiceItem("Установлен", ElementMarksController.getReminderIconKey(true, true), false, ElementMarksController.getReminderIconKey(true, true), false));
		reminderOptions.add(new ChoiceItem("Активен", ElementMarksController.getReminderIconKey(true, true), true, ElementMarksController.getReminderIconKey(true, true), true));
		reminderAdapter = new ChoiceAdapter(activity, reminderOptions, activity);
		reminderSpinner.setAdapter(reminderAdapter);
		reminderSpinner.setVisibility(View.VISIBLE);
		// The touch handler returns true for every event, so the spinner's own dropdown never
		// opens. ACTION_UP opens the reminder dialog instead.
		reminderSpinner.setClickable(false);
		reminderSpinner.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					String currentKey = getReminderTag();
					int currentTime = 0;
					// A positive number in the tag means an exact time and drops the key;
					// otherwise the tag is passed on as a period key. Example: tag "1700000000"
					// gives time 1700000000 and key null.
					int parsedTime = StringUtils.parseInt(currentKey, 0);
					if (parsedTime > 0) {
						// Exact reminder time
						currentTime = parsedTime;
						currentKey = null;
					}
					ReminderDialog.showReminderDialogSimple(MarkEditor.this.activity, currentTime, currentKey, true,
							new ReminderDialog.ReminderCallback() {
								@Override
								public void onResult(int type, int time, String key) {
									// Result type 0 applies the chosen time or key and saves it;
									// type 1 clears the reminder, and setReminder stores the -1 as
									// 0.
									switch (type) {
										case 0:
											setReminder(time, key, true);
											break;
										case 1:
											setReminder(-1, null, true);
											break;
									}
								}
							});
				}
				return true;
			}
		});

		// Both spinners get the taller of the two measured option heights and equal weight, so
		// they line up and share the row evenly.
		Point colorSize = ChoiceAdapter.measure(colorOptions, activity, true, activity);
		Point reminderSize = ChoiceAdapter.measure(reminderOptions, activity, true, activity);
		int spinnerHeight = Math.max(colorSize.y, reminderSize.y);
		LinearLayout.LayoutParams colorLp = (LinearLayout.LayoutParams) colorSpinner.getLayoutParams();
		colorLp.height = spinnerHeight;
		colorLp.weight = 1;
		colorSpinner.setLayoutParams(colorLp);

		// Reminder Spinner should match color spinner
		LinearLayout.LayoutParams reminderSpinnerLp = (LinearLayout.LayoutParams) reminderSpinner.getLayoutParams();
		reminderSpinnerLp.height = spinnerHeight;
		reminderSpinnerLp.weight = 1;
		reminderSpinner.setLayoutParams(reminderSpinnerLp);

		// Set current values
		setColorIndex(colorIndex, false);
		setReminder(reminderTime, reminderKey, false);

		// Set text
		if (markTextEditor != null) {
			// Splits off the attachments prefix and builds the previews. This happens after the
			// previewFlow listener is set, so the scroll height follows the loaded images.
			setMarkText(savedText, true);

			markTextEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// The IME Done action ends editing; returning false keeps the editor's default
					// Done handling.
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						finishEditing(false);
					}
					return false;
				}
			});
		}
		markTextEditor.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oL, int oT, int oR, int oB) {
				AppLog.debug("MARKTEST", String.format("l=%d,t=%d,r=%d,b=%d  < ol=%d,ot=%d,or=%d,ob=%d", Integer.valueOf(left), Integer.valueOf(top), Integer.valueOf(right), Integer.valueOf(bottom), Integer.valueOf(oL), Integer.valueOf(oT), Integer.valueOf(oR), Integer.valueOf(oB)));
			}
		});
		markTextEditor.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});

		// Initialize favorite icon
		setFavorite(isFavorite);
		View.OnClickListener favoriteClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a valid source link, the handler checks whether the linked message is still
				// a favorite. For kinds other than feed and conversation it instead opens the
				// link's URL, or shows a toast when the URL is empty, and treats the message as
				// not a favorite. It then offers either to unlink from favorites or to restore the
				// link. Without a link, it only tells the user that nothing can be restored, and
				// only when the star is off.
				if (hasLinkedElement()) {
					final FavoriteStore.MarkSource ms = FavoriteStore.getMarkSource(
							new AppUtils.ElementRef(elementSerId, elementNumId));
					// найти связанное сообщение в Избранном
					boolean linkedIsFavorite;
					if (ms != null && ms.isValid()) {
						String kind = ms.kind;
						switch (kind) {
							case "feed_msgs":
								linkedIsFavorite = ComplexScheme.isFavorite(elementType, elementId, ms.ref.serId, ms.ref.numId);
								break;
							case "msgs_with_user":
								linkedIsFavorite = UserMessages.isFavorite(123, ms.ref.serId, ms.ref.numId);
								break;
							default:
								if (StringUtils.isEmpty(ms.url)) {
									Toast.makeText(activity, "Не задана ссылка", Toast.LENGTH_LONG).show();
								} else {
									Intent intent4 = new Intent(activity, WebAppUrlActivity.class);
									BundleUtils.putString(intent4, "web_app_title_param", "Ссылка к пометке");
									BundleUtils.putString(intent4, "web_app_start_url_param", StringUtils.orDefault(ms.url, ""));
									BundleUtils.putString(intent4, "web_app_own_urls_param", "");
									BundleUtils.putString(intent4, "web_app_element_ids_param", "");
									BaseActivity.startActivitySafely(activity, intent4, "mark:goToUrl");
								}
								linkedIsFavorite = false;
								break;
						}
					} else {
						linkedIsFavorite = false;
					}
					DialogConfig config;
					DialogConfig.ConfirmListener listener;
					if (linkedIsFavorite) {
						// запросить у пользователя, удалить ли из избранного связанное сообщение
						config = new DialogConfig(
								"Пометка",
								"Убрать привязанное сообщение из избранных?",
								2, -3);
						listener = new DialogConfig.ConfirmListener() {
							@Override
							public void onResult(DialogConfig dialogConfig, int resultCode) {
								boolean isChanged = false;
								// Result code 2 is checked as the confirming answer in every
								// dialog here. Unlinking writes false to the store and then flips
								// the star.
								if (resultCode == 2 && ms != null && ms.isValid()) {
									FavoriteStore.updateFavoriteLink(mark, elementSerId, elementNumId, false, ms.ref, null, ms.kind, null, null);
									isChanged = true;
								}
								if (isChanged) {
									toggleFavorite();
								}
							}
						};
					} else {
						config = new DialogConfig(
								"Пометка",
								"Восстановить привязку к избранному?",
								2, -3);
						listener = new DialogConfig.ConfirmListener() {
							@Override
							public void onResult(DialogConfig dialogConfig, int resultCode) {
								if (resultCode == 2) {
									if (ms != null && ms.isValid()) {
										// Restoring writes the link again with the source's ref
										// and kind, then forces the star on.
										FavoriteStore.updateFavoriteLink(mark, elementSerId, elementNumId, true, ms.ref, null, ms.kind, null, null);
										setFavorite(true);
									}
								}
							}
						};
					}
					DialogActivity.showDialog(activity, config, listener, false);
				} else if (!isFavorite) {
					DialogConfig config = new DialogConfig(
							"Пометка",
							"Нельзя восстановить привязку к избранному, ранее привязки не было.",
							0);

					DialogActivity.showDialog(activity, config, new DialogConfig.ConfirmListener() {
						@Override
						public void onResult(DialogConfig dialogConfig, int resultCode) {
						}
					}, false);
				}
			}
		};
		if (favoriteLayout != null) {
			favoriteLayout.setOnClickListener(favoriteClick);
		}
		if (favoriteIcon != null) {
			favoriteIcon.setOnClickListener(favoriteClick);
		}
	}

	// ═══════════════════════════════════════════════════════════════════
	// OnClickListener — routes all panel button clicks
	// ═══════════════════════════════════════════════════════════════════

	@Override
	public void onClick(View v) {
		// Clicks from the header, the footer and the alarm buttons all arrive here and are told
		// apart by view id alone.
		if (v == null) return;
		int id = v.getId();

		// ── Color + reminder labels/icons — open popup and select ──────

		if (id == R.id.activityMarkEditMarkFlagColor ||
				id == R.id.activityMarkEditMarkFlagText ||
				id == R.id.activityMarkEditMarkFlagDropdownImg ||
				id == R.id.activityMarkEditMarkFlagLayout) {
			showFlagPopup(true);
			return;
		}
		if (id == R.id.activityMarkEditMarkReminder ||
				id == R.id.activityMarkEditMarkReminderText ||
				id == R.id.activityMarkEditMarkReminderDropdownImg ||
				id == R.id.activityMarkEditMarkReminderLayout) {
			// Same tag parsing as the reminder spinner's touch handler. A tag that is not a
			// positive number, null included, is passed as the period key with time 0.
			String currentTag = getReminderTag();
			int parsedTime = StringUtils.parseInt(currentTag, 0);
			int currentTime = 0;
			String currentKey = null;
			if (parsedTime <= 0) {
				currentKey = currentTag;
			} else {
				currentTime = parsedTime;
			}
			ReminderDialog.showReminderDialogSimple(activity, currentTime, currentKey, true,
					new ReminderDialog.ReminderCallback() {
						@Override
						public void onResult(int type, int time, String key) {
							switch (type) {
								case 0:
									setReminder(time, key, true);
									break;
								case 1:
									setReminder(-1, null, true);
									break;
							}
						}
					});
			return;
		}

		// ── Footer — delete ─────────────────────────────────────────────

		if (id == R.id.activityMarkEditBtnDelete) {
			// On confirmation the mark is deleted and the panel is left through the delete
			// callback; any other answer keeps the panel open.
			DialogConfig config = new DialogConfig(
					"Пометка",
					"Удалить пометку?",
					2, -1);

			DialogActivity.showDialog(activity, config, new DialogConfig.ConfirmListener() {
				@Override
				public void onResult(DialogConfig dialogConfig, int resultCode) {
					if (resultCode == 2) {
						FavoriteStore.deleteMark(mark, markId);
						fireDeleteCallback();
					}
				}
			}, false);
			return;
		}

		// ── Small reminder cancel button ────────────────────────────────
		if (id == R.id.activityMarkEditMarkAlarmCancelBtn) {
			// Clears both time and key and writes the change, because save is true.
			setReminder(-1, null, true);
			return;
		}

		// ── Reminder prolong button — opens offset menu ─────────────────

		if (id == R.id.activityMarkEditMarkAlarmProlongBtn) {
			// If the system does not allow exact alarms, the user is sent to the system screen
			// that grants them and the menu is not shown; they must press the button again
			// afterwards.
			if (!ReminderDialog.isExactAlarmAllowed(activity)) {
				Intent intent = new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM",
						Uri.parse("package:" + activity.getPackageName()));
				BaseActivity.startActivitySafely(activity, intent, "activityMarkEditMarkAlarmProlongBtn");
				return;
			}
			showReminderMenu();
			return;
		}

		// ── Footer — save ───────────────────────────────────────────────

		if (id == R.id.activityMarkEditBtnSave) {

			// changeKind -1 (everything empty) shows a toast and keeps the panel open. 0 (nothing
			// changed) skips the store and closes. 1 saves and closes. Any other value returns
			// without closing.
			MarkChange change = buildChangeState();
			int changeKind = change.changeKind;
			if (changeKind != -1) {
				if (changeKind != 0) {
					if (changeKind != 1) {
						return;
					}
					// сохранение при наличии изменений
					String buildText = buildText(true);
					// A new mark (id -1) is inserted, and the returned id replaces markId so that
					// notifyModified and later saves use it.
					if (markId < 0) {
						Element.MarkAlarm markAlarm = alarmId > 0
								? (Element.MarkAlarm) FavoriteStore.getFolders().findById(alarmId) : null;
						markId = FavoriteStore.insertMark(mark, buildText,
								change.colorIndex, change.reminderValue,
								markAlarm, "", false, null, null, null);
					} else {
						FavoriteStore.updateMark(mark, markId, buildText, change.colorIndex, change.reminderValue);
						// change.text holds the period key and change.oldText the current text,
						// which follows from the argument order in buildChangeState's constructor
						// call.
						FavoriteStore.updatePeriodKey(mark, elementSerId, elementNumId, change.text);
						FavoriteStore.updateFavoriteLink(mark, elementSerId, elementNumId, isFavorite, null, null, null, null, null);
					}
					notifyModified();
				}
			} else {
				// нет заполненных полей
				Toast.makeText(activity, "Надо задать текст, цвет или дату напоминания", Toast.LENGTH_LONG).show();
				return;
			}
			// The save path also leaves the panel through the delete callback.
			fireDeleteCallback();
			return;
		}
		if (id == R.id.activityMarkEditBtnCancel) {
			fireDeleteCallback();
		}
	}

	// ═══════════════════════════════════════════════════════════════════
	// Panel refresh / text extraction
	// ═══════════════════════════════════════════════════════════════════

	private void refreshPanel(boolean slide) {
	}

	/** Extracts current mark text from panel views. */
	public String buildText(boolean isFiles) {
		// The result is the serialized attachments followed by the editor text. Without an editor
		// it falls back to savedText. With isFiles true, every picked image is written to storage,
		// so only save paths pass true.
		String pt = this.savedText;
		if (markTextEditor != null) {
			String sText = collectAttachments(isFiles)
				+ StringUtils.orDefault(markTextEditor.getText().toString(), "");
			pt = sText;
		}
		return pt;
	}

	/** Shows or hides the alarm row with its animated clock icon. */
	public void updateAlarmIcon(boolean isDateTime) {
		// Returns early only when both views are missing, so one of them may still be null further
		// down.
		if (alarmLayout == null && alarmIcon == null) return;
		if (isDateTime) {
			// A result of 0 or more shows and animates the icon, and only a positive result also
			// sets the clock drawable first. On hide, a result of exactly 0 resets pivot and
			// rotation left by the animation.
			int iconVis = AnimatorRegistry.updateTarget(111, alarmIcon, true, "oneMarkAlarm", activity);
			if (iconVis >= 0) {
				if (iconVis > 0) {
					alarmIcon.setImageDrawable(DrawableUtils.fromKey("$user_image;@drawable;vmg_empty_scale=2.5f;vmg_clock_color"));
				}
				alarmIcon.setVisibility(View.VISIBLE);
				BaseActivity.animateAlarm(alarmIcon);
			}
		} else {
			int iconVis2 = AnimatorRegistry.updateTarget(111, alarmIcon, false, "oneMarkAlarm", activity);
			if (iconVis2 == 0) {
				alarmIcon.setPivotX(0.0f);
				alarmIcon.setPivotY(0.0f);
				alarmIcon.setRotation(0.0f);
			}
			alarmIcon.setVisibility(View.GONE);
		}
		alarmLayout.setVisibility(isDateTime ? View.VISIBLE : View.GONE);
	}

	/** Reacts to database notifications about this mark and its attachments. */
	public boolean handleMessage(Message msg) {
		int what = msg.what;
		if (what == FavoriteStore.MSG_MARKS_SYNCED) {
			String str = "";
			int currAlarm = -1;
			String currText = "";
			int currColor = 0;
			int currReminderValue = 0;
			String currPeriodTag = null;
			boolean currFound = false;
			boolean currIsDeleted = false;
			Cursor mc = null;
			try {
				// Columns read below: 0 and 1 give the period key, 8 the alarm value, 10 the
				// deleted flag (negative means deleted), 11 the color, 12 the reminder value and
				// 13 the text.
				mc = Database.query(Tables.MarkQuery.select("*", this.markId));
				if (mc != null && mc.moveToFirst()) {
					// a row that fails to read completely still counts as found
					currFound = true;
					currPeriodTag = FavoriteStore.getPeriodKey(mc.getInt(0), mc.getInt(1));
					currAlarm = mc.getInt(8);
					currColor = mc.getInt(11);
					currReminderValue = mc.getInt(12);
					currText = mc.getString(13);
					currIsDeleted = mc.getInt(10) < 0;
				}
			} catch (Exception e) {
			} finally {
				if (mc != null) mc.close();
			}
			// Only a toast is shown here; returning false leaves closing the panel to the caller.
			if (!currFound || currIsDeleted) {
				AppLog.warn("OMRC", String.format("mark inc_id=%d !!! before close activity !!!: found=%s, deleted=%s", Integer.valueOf(this.markId), String.valueOf(currFound), String.valueOf(currIsDeleted)));
				Toast.makeText(activity, "Пометка удалена с другого устройства!", Toast.LENGTH_LONG).show();
				return false;
			}
			boolean isAlarmChanged = currAlarm > this.originalAlarm;
			boolean isTextChanged = isTextChangedFrom(currText);
			// The prompt appears only when both the alarm value grew and the text differs.
			// Example: originalAlarm 5, row alarm 7 and different text gives the dialog; row alarm
			// 7 with the same text changes nothing.
			if (isAlarmChanged && isTextChanged) {
				String alarmChange = isAlarmChanged ? String.format("old=%d -> new=%d", Integer.valueOf(this.originalAlarm), Integer.valueOf(currAlarm)) : "";
				String textChange = isTextChanged ? String.format("old=\"%s\" -> new=\"%s\"", StringUtils.orDefault(this.savedText, "(null)"), StringUtils.orDefault(currText, "(null)")) : str;
				AppLog.info("OMRC", String.format("mark inc_id=%d changed date=%s text=%s", Integer.valueOf(this.markId), alarmChange, textChange));
				final int finalColor = currColor;
				final int finalReminderValue = currReminderValue;
				final String finalPeriodTag = currPeriodTag;
				final String finalText = currText;
				final int finalAlarm = currAlarm;
				DialogConfig config = new DialogConfig(
						"Пометка",
						"Получена другая версия пометки. Актуализировать ее?\r\n Внимание - при актуализации текущие изменения могут быть утеряны!",
						2, -1);

				DialogActivity.showDialog(activity, config, new DialogConfig.ConfirmListener() {
					@Override
					public void onResult(DialogConfig dialogConfig, int resultCode) {
						if (resultCode == 2) {
							// Search is turned off first, because setMarkText replaces the text
							// and the stored match positions would point into the old one.
							setSearchMode(false, null);
							setColorIndex(finalColor, false);
							setReminder(finalReminderValue, finalPeriodTag, false);
							setMarkText(finalText, false);
							// The remote values become the new baseline, so buildChangeState
							// afterwards reports no change for them.
							MarkEditor.this.colorIndex = finalColor;
							MarkEditor.this.reminderTime = finalReminderValue;
							MarkEditor.this.reminderKey = finalPeriodTag;
							MarkEditor.this.originalAlarm = finalAlarm;
							MarkEditor.this.savedText = finalText;
						}
					}
				}, false);
			}
		} else if (what == FavoriteStore.MSG_MARK_CHANGED || what == 67) {
			Cursor cursor = null;
			try {
				cursor = Database.query(Tables.MarkQuery.select("*", this.markId));
				if (cursor != null && cursor.moveToFirst()) {
					int colorId = cursor.getInt(11);
					int timeValue = cursor.getInt(12);
					// save is false, so showing the stored values does not write them back; the
					// period key comes from the store rather than from the row.
					setColorIndex(colorId, false);
					setReminder(timeValue, FavoriteStore.getPeriodKey(this.elementSerId, this.elementNumId), false);
					setFavorite(getLinkStatus() >= 0);
				}
			} catch (Exception e) {
			} finally {
				if (cursor != null) cursor.close();
			}
			// Runs even when the query failed or found no row, so the labels always reflect the
			// current fields.
			refreshLabels();
		} else if (what == 86) {
			Object obj = msg.obj;
			if (obj instanceof String) {
				String attachTag = (String) obj;
				if (this.attachmentTags.contains(attachTag)) {
					// Only keys this panel loaded are refreshed; the return value reports whether
					// any preview image changed.
					return updatePreviewImages(attachTag) > 0;
				}
			}
		}
		return false;
	}

	/** Notifies listeners that mark was modified. */
	private void notifyModified() {
		// Ids of 0 or less, including the -1 of an unsaved mark, do not notify.
		if (this.markId > 0) {
			AppUtils.trace("MARKINCRID", "setModifyResult");
			if (this.onModifiedListener != null) {
				this.onModifiedListener.onModified(this.markId);
			}
		}
	}

	/**
	 * Saves or deletes the mark on leaving, asking the user when needed.
	 * Returns true when the caller may close the panel right away.
	 */
	private boolean confirmSave() {
		// Kind -1 with no stored mark returns true, so the caller can close at once. Kind -1 for a
		// stored mark asks whether to delete it and closes after any answer. Kind 1 saves silently
		// when only color, reminder or link changed, otherwise asks. Kind 0 returns true. Every
		// path that returns false closes through the callback itself, so the caller must not close
		// again.
		final MarkChange cdlr = buildChangeState();
		final boolean hasMark = markId >= 0;
		switch (cdlr.changeKind) {
			case -1:
				if (!hasMark) {
					return true;
				}
				// удалить пометку, если не задано ни одно поле
				DialogConfig deleteConfig = new DialogConfig(
						"Пометка",
						"Не задано ни одно из полей, удалить заметку?",
						2, -3);

				DialogActivity.showDialog(activity, deleteConfig, new DialogConfig.ConfirmListener() {
					@Override
					public void onResult(DialogConfig dialogConfig, int resultCode) {
						if (resultCode == 2) {
							FavoriteStore.deleteMark(mark, markId);
						}
						fireCloseCallback();
					}
				}, false);
				return false;
			case 1:
				boolean isTextSame = false;
				String currentText = "";
				if (hasMark) {
					currentText = cdlr.oldText;
					// currentText is buildText(false); equality with savedText means the text
					// itself is unchanged.
					isTextSame = savedText.equals(currentText);
				}

				if (isTextSame) {
					if (hasMark) {
						// The text written here is the one built without saving files, which
						// equals savedText, so no images are stored again.
						FavoriteStore.updateMark(mark, markId, currentText, cdlr.colorIndex, cdlr.reminderValue);
						FavoriteStore.updatePeriodKey(mark, elementSerId, elementNumId, cdlr.text);
						FavoriteStore.updateFavoriteLink(mark, elementSerId, elementNumId, isFavorite, null, null, null, null, null);
						notifyModified();
						fireCloseCallback();
					}
				} else {
					// запросить пользователя, сохранять или нет
					DialogConfig saveConfig = new DialogConfig(
							"Пометка",
							"Сохранить изменения в тексте пометки?",
							2, -3, -1);

					DialogActivity.showDialog(activity, saveConfig, new DialogConfig.ConfirmListener() {
						@Override
						public void onResult(DialogConfig dialogConfig, int resultCode) {
							// Result 2 saves and then closes, -3 closes without saving, and any
							// other code returns with the panel still open.
							if (resultCode != -3) {
								if (resultCode != 2) {
									return;
								}
								if (!hasMark) {
									Element.MarkAlarm markAlarm = alarmId > 0
											? (Element.MarkAlarm) FavoriteStore.getFolders().findById(alarmId) : null;
									markId = FavoriteStore.insertMark(mark, buildText(true),
											cdlr.colorIndex, cdlr.reminderValue,
											markAlarm, "", false, null, null, null);
								} else {
									FavoriteStore.updateMark(mark, markId, buildText(true), cdlr.colorIndex, cdlr.reminderValue);
									FavoriteStore.updatePeriodKey(mark, elementSerId, elementNumId, cdlr.text);
									FavoriteStore.updateFavoriteLink(mark, elementSerId, elementNumId, isFavorite, null, null, null, null, null);
								}
								notifyModified();
							}
							fireCloseCallback();
						}
					}, false);
				}
				return false;
			default:
				return true;
		}
	}

	/**
	 * Built in initViews, where its run method is defined.
	 */
	private Runnable pendingRunnable = null;

	/** Builds the MarkChange summary from current panel state. */
	public MarkChange buildChangeState() {
		// Color and reminder are read from the spinner tags, not from the fields, because the
		// fields hold the baseline being compared.
		int currColor = getColorIndex();
		String currReminder = getReminderTag();
		String curText = buildText(false);
		boolean curFav = getLinkStatus() >= 0;
		int changeKind = 0;

		int currReminderTime = StringUtils.parseInt(currReminder, 0);
		// Example: tag "1700000000" gives time 1700000000 and period key null; a non-numeric tag
		// gives time 0 and keeps the tag as the period key.
		String currPeriodKey = currReminderTime > 0 ? null : currReminder;

		// -1 means every field is empty: color 0, no time, no period key, empty text and no link.
		// 1 means at least one field differs from the baseline. 0 means the panel matches the
		// baseline.
		if (currColor == 0 && currReminderTime == 0 && currPeriodKey == null && curText.equals("") && !curFav) {
			changeKind = -1;
		} else if (currColor != this.colorIndex ||
				currReminderTime != this.reminderTime ||
				!StringUtils.equalsNullable(currPeriodKey, this.reminderKey) ||
				!curText.equals(this.savedText) ||
				isFavorite != curFav) {
			changeKind = 1;
		}
		// The fourth argument fills MarkChange.text with the period key and the fifth fills
		// oldText with the current text; every reader of MarkChange relies on this order.
		return new MarkChange(changeKind, currColor, currReminderTime, currPeriodKey, curText);
	}

	/**
	 * Вспомогательный объект — информация о состоянии изменений пометки.
	 */
	public static class MarkChange {
		/**
		 * changeKind is -1, 0 or 1 as set by buildChangeState; reminderValue is the exact time, 0
		 * when none.
		 */
		int changeKind;
		int colorIndex;
		int reminderValue;
		String text;
		String oldText;

		public MarkChange(int c, int colorIndex, int reminderValue, String text, String oldText) {
			this.changeKind = c;
			this.colorIndex = colorIndex;
			this.reminderValue = reminderValue;
			this.text = text;
			this.oldText = oldText;
		}
	}

	public void setDetailsVisible(boolean visible) {
		this.detailsVisible = visible;
	}

	public void fireAlarmCallback() {
		if (this.onAlarmListener != null) {
			// reminderTime is kept non-negative by setReminder and the constructor, so the clamp
			// only matters if it is set some other way.
			this.onAlarmListener.onAlarmSet(elementSerId, elementNumId, 3, reminderTime < 0 ? 0L : reminderTime);
		}
	}

	public void finishEditing(boolean moveToElement) {
	}

	public void fireDeleteCallback() {
		if (this.onDeleteListener != null) {
			this.onDeleteListener.onDelete();
		}
	}

	public void fireCloseCallback() {
		if (this.onCloseListener != null) {
			this.onCloseListener.onClose();
		}
	}

	/** Returns the images list as tagged text when the reference points to this mark's element. */
	public String getImagesXmlFor(AppUtils.ElementRef ref) {
		// The ref's serId is compared with elementType and its numId with elementId; on any
		// mismatch the result is null.
		if (ref != null && ref.serId == elementType && ref.numId == elementId) {
			return getImagesXml();
		}
		return null;
	}

	/** Returns whether a menu action is available for this mark. */
	public boolean isMenuItemAvailable(int menuItemId) {
		// Every item is unavailable while the mark has not been stored (markId below 0).
		if (markId < 0) return false;
		switch (menuItemId) {
			case MENU_OPEN_FOLDER:  return alarmId > 0;
			case MENU_GO_TO_ELEMENT:     return mark != null;
			case MENU_ADD_IMAGE:
			case MENU_DELETE_MARK:       return true;
			default:                     return false;
		}
	}

	/** Sets mark text and parses attachments from the combined string. */
	public void setMarkText(String text, boolean isDialog) {
		if (markTextEditor != null) {
			// Example: "[attachments][img]k1[/img][/attachments]Hello" gives attachment text
			// "[img]k1[/img]" and body "Hello". The body goes to the editor and k1 gets a preview.
			// Text without the leading tag is taken whole as the body.
			StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(StringUtils.orDefault(text, ""));
			String attachmentText = "";
			if (text.startsWith("[attachments]")) {
				tokenizer.readUntil("[attachments]");
				attachmentText = tokenizer.readUntil("[/attachments]");
			}
			String cachedText2 = tokenizer.remainder();
			this.cachedText = cachedText2;
			this.cachedAttachments = attachmentText;
			// Cleared whenever new text is loaded.
			this.lastSentText = "";
			markTextEditor.setText(cachedText2);
			loadAttachments(attachmentText);
			markTextEditor.setMovementMethod(LinkMovementFactory.create(activity));
			markTextEditor.setLinkTextColor(Color.parseColor("#002880"));
			// Links are applied once here; after that the text watcher re-applies them on every
			// edit.
			StringUtils.applyLinks(markTextEditor.getText(), true);
			markTextEditor.resetSelection();
			if (previewLayout != null) {
				previewLayout.setVisibility(View.GONE);
			}
		}
	}

	private void toggleFavorite() {
		setFavorite(!isFavorite);
	}

	/** Returns dynamic menu title, or null to keep the default. */
	public String getMenuTitle(int menuItemId) {
		// Null keeps the default title, and every title is null while the mark is unsaved.
		if (markId < 0) return null;
		switch (menuItemId) {
			case MENU_OPEN_FOLDER:  return "В папку пометки";
			case MENU_GO_TO_ELEMENT:     return mark != null ? "Пометки к " + mark.getTitle() : "Пометки к элементу";
			case MENU_ADD_IMAGE:         return "Добавить изображение";
			case MENU_DELETE_MARK:       return "Удалить пометку";
			default:                     return null;
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 114, the gallery picker, maps to kind 1 and request 12 to kind 2. Every other
		// request or a non-OK result is ignored. Each collected Uri then gets a preview, and
		// repeats are dropped by addUriPreview.
		int code = resultCode(requestCode, resultCode);
		if (code <= 0) return;
		LinkedHashMap<Object, String> uriTypes = new LinkedHashMap<>();
		String error = AttachmentPicker.errorMessage(AttachmentPicker.collect(activity, uriTypes, data, code == 2, 12));
		if (error.length() > 0) {
			Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
		} else {
			for (Map.Entry<Object, String> entry : uriTypes.entrySet()) {
				addUriPreview(entry.getKey(), entry.getValue());
			}
		}
	}

	public void onBackPressed() {
		// Closes right away only when confirmSave needed no dialog; otherwise the dialog's
		// callbacks close the panel.
		if (confirmSave()) {
			fireCloseCallback();
		}
	}

	public void onBack() {
		// While editing, Back only ends editing and leaves the panel open.
		if (isEditingEnabled()) {
			finishEditing(false);
			return;
		}
		if (confirmSave()) {
			fireCloseCallback();
		}
	}

	public void onTrimMemoryLevel(int level) {
	}

	public void onMenuClosed(int featureId) {
	}

	public void onConfigChanged(Configuration config) {
	}

	public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		AppLog.info("MEAct", "onRequestPermissionsResult");
		// 19 is the code the gallery item uses when it asks for storage access; the gallery opens
		// only if the permission is now granted.
		if (requestCode != 19) {
			return;
		}
		AppLog.info("OUMF", "onRequestPermissionsResult code is ok");
		if (AppUtils.isSdkAtLeast(16)) {
			if (ContextCompat.checkSelfPermission(activity, "android.permission.READ_EXTERNAL_STORAGE") == 0) {
				pickGalleryImage();
				return;
			}
			AppLog.debug("OUMF", "onRequestPermissionsResult ! permission denied !");
			Toast.makeText(activity, "Нет прав для чтения с карты", Toast.LENGTH_LONG).show();
		}
	}

	public void refreshOnResume() {
		// Clears touches counted before pausing, re-reads the font settings, and redraws the
		// reminder so that the active-alarm icon reflects the current time.
		touchCount = 0;
		applyFontSize();
		setReminder(reminderTime, reminderKey, false);
	}

	public void scrollToTopOnStart() {
		touchCount = 0;
		// Posted so the scroll happens after layout; it is skipped once the text has been marked
		// as loaded.
		if (!textLoaded && markScrollView != null) {
			markScrollView.post(new Runnable() {
				@Override
				public void run() {
					if (markScrollView != null)
						markScrollView.scrollTo(0, 0);
				}
			});
		}
	}

	public void onFocusGained(boolean hasFocus) {
		// Acts only on the first gain of focus. It waits for layout and a post before scrolling to
		// the top, then sets textLoaded so later focus changes leave the scroll alone.
		if (!hasFocus || textLoaded) {
			return;
		}
		BaseActivity.runAfterLayout(activity, new Runnable() {
			@Override
			public void run() {
				if (markTextEditor != null && markScrollView != null) {
					markTextEditor.post(new Runnable() {
						@Override
						public void run() {
							if (markScrollView != null) {
								markScrollView.scrollTo(0, 0);
								textLoaded = true;
							}
						}
					});
				}
			}
		});
	}

	public boolean onMenuAction(int itemId) {
		boolean result = false;
		if (this.markId < 0) {
			return false;
		}
		switch (itemId) {
			case MENU_OPEN_FOLDER:
				if (this.alarmId > 0) {
					BaseActivity.openFolder(this.activity, this.mark, this.alarmId, false);
					return true;
				}
				break;
			case MENU_GO_TO_ELEMENT:
				if (this.mark != null) {
					BaseActivity.openElementMarks(this.activity, this.mark, false);
					return true;
				}
				break;
			case MENU_ADD_IMAGE:
				if (this.attachButton != null) {
					// Clicking the attach button opens the same camera/gallery menu as a tap
					// would.
					this.attachButton.performClick();
					return true;
				}
				break;
			case MENU_DELETE_MARK:
				DialogConfig config = new DialogConfig("Пометка", "Удалить пометку?", 2, -1);
				DialogActivity.showDialog(this.activity, config, new DialogConfig.ConfirmListener() {
					@Override
					public void onResult(DialogConfig dialogConfig, int resultCode) {
						if (resultCode == 2) {
							FavoriteStore.deleteMark(MarkEditor.this.mark, MarkEditor.this.markId);
							MarkEditor.this.fireDeleteCallback();
						}
					}
				}, false);
				// Returns true as soon as the dialog is shown; the deletion happens only if the
				// user confirms.
				return true;
		}
		return result;
	}

	private float[] paddingInsets = {-1, -1, 0, 0};

	/**
	 * The padding fields stay -1 until the background's padding has been read; the cache check
	 * below relies on that.
	 */
	private int paddingTop = -1;
	private int paddingLeft = -1;
	private int paddingRight = -1;
	private int paddingBottom = -1;

	/**
	 * Scroll padding from mark_bg background.
	 * Cached after first call.
	 */
	private void applyScrollPadding() {
		if (activity == null) return;
		// Returns early once all four values are known. If getPadding reports no padding, the
		// fields stay -1 and the next call tries again.
		if (paddingTop >= 0 && paddingLeft >= 0 && paddingRight >= 0 && paddingBottom >= 0) return;
		// The cast requires R.drawable.mark_bg to be a nine-patch.
		NinePatchDrawable bgDrawable = (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.drawable.mark_bg);
		Rect padding = new Rect();
		if (bgDrawable.getPadding(padding)) {
			paddingTop = Math.abs(padding.top);
			paddingLeft = Math.abs(padding.left);
			paddingRight = Math.abs(padding.right);
			paddingBottom = Math.abs(padding.bottom);
		}
		if (markScrollView != null) {
			int pt = ViewUtils.dpToPx(1.25f, activity);
			int pb = ViewUtils.dpToPx(2.5f, activity);
			// Left and right padding come from the nine-patch; top and bottom are fixed at 1.25dp
			// and 2.5dp.
			markScrollView.setPadding(paddingLeft, pt, paddingRight, pb);
		}
	}

	private PopupWindow reminderPopup = null;

	/**
	 * Shows a popup with reminder offsets anchored to goToMarkText.
	 * Selection saves the reminder to the current mark.
	 */
	private void showReminderMenu() {
		// Each item id is an index into atLabels, and the handler uses it to index offsetPoints.
		PopupMenu popupMenu = new PopupMenu(activity, goToMarkText, Gravity.END);
		Menu menu = popupMenu.getMenu();
		for (int i = 0; i < ReminderDialog.atLabels.length; i++) {
			menu.add(0, i, 0, ReminderDialog.atLabels[i]);
		}
		ViewUtils.styleMenu(popupMenu.getMenu(), activity);
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (item == null) return false;
				int itemId = item.getItemId();
				if (itemId < 0 || itemId >= ReminderDialog.offsetPoints.length) return false;
				// x is the Calendar field to advance and |y| the amount. A negative y also moves
				// the time to the configured start hour and minute. Example: a point whose x is
				// the day field and y is -1 gives tomorrow at the start time, with seconds zeroed.
				Point pt = ReminderDialog.offsetPoints[itemId];
				Calendar cal = Calendar.getInstance();
				long tz = System.currentTimeMillis();
				cal.setTimeInMillis(tz);
				boolean startDay = pt.y < 0;
				int amount = Math.abs(pt.y);
				cal.add(pt.x, amount);
				if (startDay) {
					cal.set(Calendar.HOUR_OF_DAY, ReminderDialog.reminderStartHour());
					cal.set(Calendar.MINUTE, ReminderDialog.reminderStartMinute());
				}
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				// Stored as whole seconds since the epoch and saved at once, since save is true.
				int unixTime = (int) (cal.getTimeInMillis() / 1000L);
				setReminder(unixTime, null, true);
				return true;
			}
		});
		popupMenu.show();
	}

	/**
	 * Item ids handled by isMenuItemAvailable, getMenuTitle and onMenuAction.
	 */
	public static final int MENU_OPEN_FOLDER = 10022;
	public static final int MENU_GO_TO_ELEMENT = 10023;
	public static final int MENU_ADD_IMAGE = 10024;
	public static final int MENU_DELETE_MARK = 10025;

	/** Checks whether the mark has a valid source link. */
	private boolean hasLinkedElement() {
		// True only when a source exists and reports itself valid.
		FavoriteStore.MarkSource src = FavoriteStore.getMarkSource(
				new AppUtils.ElementRef(elementSerId, elementNumId));
		if (src != null) {
			return src.isValid();
		}
		return false;
	}

	/** Updates the "Link to element" row label and visibility based on link state. */
	private void updateSourceLink() {
		FavoriteStore.MarkSource srcInfo = FavoriteStore.getMarkSource(
				new AppUtils.ElementRef(elementSerId, elementNumId));
		boolean linked = srcInfo != null && srcInfo.isValid();
		// The label is set only when a link exists; otherwise the whole row is hidden.
		if (linked && elementLinkText != null) elementLinkText.setText("Перейти к источнику");
		if (elementLinkLayout != null) elementLinkLayout.setVisibility(linked ? View.VISIBLE : View.GONE);
	}

	/** Returns -1 if the mark is not linked, 1 if the linked message is still a favorite, else 0. */
	private int getLinkStatus() {
		int status;
		// Not linked gives -1. Linked with a conversation or feed source gives 1 or 0 depending on
		// whether the message is still a favorite. Linked with any other kind, or with no source
		// found, stays 0.
		if (!FavoriteStore.isLinked(elementSerId, elementNumId, elementType, elementId)) {
			status = -1;
		} else {
			status = 0;
			FavoriteStore.MarkSource srcInfo = FavoriteStore.getMarkSource(
					new AppUtils.ElementRef(elementSerId, elementNumId));
			if (srcInfo != null) {
				String kind = srcInfo.kind;
				switch (kind) {
					case "msgs_with_user":
						status = UserMessages.isFavorite(123, srcInfo.ref.serId, srcInfo.ref.numId) ? 1 : 0;
						break;
					case "feed_msgs":
						status = ComplexScheme.isFavorite(elementType, elementId, srcInfo.ref.serId, srcInfo.ref.numId) ? 1 : 0;
						break;
				}
			}
		}
		return status;
	}

	/**
	 * Adds a preview for a stored attachment key.
	 */
	public boolean addImagePreview(String attachmentTag) {
		// Returns false for an empty key, for a dead activity, or when no drawable could be made;
		// loadAttachments counts only true results.
		if (attachmentTag == null || attachmentTag.length() == 0) return false;
		if (!BaseActivity.isAlive(activity)) return false;
		Drawable drawable = loadPreviewDrawable(attachmentTag);
		if (drawable == null) return false;
		// The key is built from the element and the current child count, which is the index the
		// new item will occupy.
		String previewKey = AttachmentKeyBuilder.withIndex(
				AttachmentKeyBuilder.build(null, this.elementType, this.elementId),
				previewFlow.getChildCount());
		// The item height is the larger preview side plus 10dp of padding on each side. Example:
		// previews of 120x90 px at 3x density give 120 + 2*30 = 180 px.
		int maxSize = Math.max(DrawableUtils.getPreviewSize().height,
				DrawableUtils.getPreviewSize().width);
		int dp10 = ViewUtils.dpToPx(10.0f, activity);
		final LinearLayout item = new LinearLayout(activity);
		item.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, maxSize + dp10 * 2));
		// The item's tag holds the stored key so that collectAttachments and updatePreviewImages
		// can find it; the inner image tag marks which child to refresh.
		item.setTag(attachmentTag);
		item.setOrientation(LinearLayout.HORIZONTAL);
		item.setGravity(Gravity.CENTER_VERTICAL);
		item.setPadding(dp10, dp10, dp10, dp10);
		ImageView img = new ImageView(activity);
		img.setImageDrawable(drawable);
		img.setTag("PREVIEW_IMG_TAG");
		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == null) return;
				ViewParent parent = v.getParent();
				if (parent == null || !(parent instanceof View)) return;
				// The index is looked up at click time, so it stays correct after earlier previews
				// are removed.
				int idx = previewFlow.indexOfChild((ViewGroup) parent);
				if (idx < 0) return;
				ImageOpener.open(
						AttachmentKeyBuilder.withIndex(AttachmentKeyBuilder.build(
								null, elementType, elementId), idx),
						activity, null, -1, -1, false);
			}
		});
		ImageView deleteImg = new ImageView(activity);
		deleteImg.setImageDrawable(DrawableUtils.fromKey("@drawable;vmg_talvovan_delete_email"));
		deleteImg.setPadding(dp10, 0, 0, 0);
		deleteImg.setTag(previewKey);
		deleteImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == null) return;
				DialogConfig config = new DialogConfig(
						"Пометка",
						"Удалить изображение?",
						2, -1);

				DialogActivity.showDialog(activity, config, new DialogConfig.ConfirmListener() {
					@Override
					public void onResult(DialogConfig dialogConfig, int resultCode) {
						if (resultCode == 2) {
							// Only the view is removed; the stored text changes when
							// collectAttachments next runs during a save.
							previewFlow.removeView(item);
							hideEmptyPreview();
						}
					}
				}, false);
			}
		});
		item.addView(img);
		item.addView(deleteImg);
		if (previewFlow != null) {
			previewFlow.addView(item);
			previewFlow.setVisibility(View.VISIBLE);
		}
		return true;
	}

	/**
	 * Adds a preview for a picked image URI and remembers its MIME type.
	 */
	public void addUriPreview(final Object uriObject, String mimeType) {
		// Null values, non-Uri objects and Uris already previewed are ignored.
		if (uriObject == null || mimeType == null || uriPreviews.containsKey(uriObject) || !(uriObject instanceof Uri)) {
			return;
		}
		if (!BaseActivity.isAlive(activity)) return;
		try {
			Bitmap bitmap = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream((Uri) uriObject));
			int maxSize = Math.max(DrawableUtils.getPreviewSize().height, DrawableUtils.getPreviewSize().width);
			int h = bitmap.getHeight();
			int w = bitmap.getWidth();
			// Scales down to fit the larger preview side while keeping the aspect ratio. Example:
			// 4000x3000 with maxSize 200 becomes 200x150.
			if (Math.max(h, w) > maxSize) {
				int newHeight;
				int newWidth;
				if (w > h) {
					newHeight = h * maxSize / w;
					newWidth = maxSize;
				} else {
					newWidth = w * maxSize / h;
					newHeight = maxSize;
				}
				bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
			}
			// BitmapFactory returns null for data it cannot decode; getHeight above then throws,
			// and the catch below logs it without adding a preview.
			if (bitmap != null) {
				BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), bitmap);
				int dp10 = ViewUtils.dpToPx(10.0f, activity);
				final LinearLayout item = new LinearLayout(activity);
				item.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, maxSize + dp10 * 2));
				// The Uri is the item's tag, so collectAttachments knows this image still has to
				// be stored.
				item.setTag(uriObject);
				item.setOrientation(LinearLayout.HORIZONTAL);
				item.setGravity(Gravity.CENTER_VERTICAL);
				item.setPadding(dp10, dp10, dp10, dp10);
				ImageView img = new ImageView(activity);
				img.setImageDrawable(drawable);
				img.setTag("PREVIEW_IMG_TAG");
				img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v == null) return;
						ViewParent parent = v.getParent();
						if (parent == null || !(parent instanceof View)) return;
						int idx = previewFlow.indexOfChild((ViewGroup) parent);
						if (idx < 0) return;
						ImageOpener.open(
								AttachmentKeyBuilder.withIndex(AttachmentKeyBuilder.build(
										null, elementType, elementId), idx),
								activity, null, -1, -1, false);
					}
				});
				ImageView deleteImg = new ImageView(activity);
				deleteImg.setImageDrawable(DrawableUtils.fromKey("@drawable;vmg_talvovan_delete_email"));
				deleteImg.setPadding(dp10, 0, 0, 0);
				deleteImg.setTag(null);
				deleteImg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v == null) return;
						DialogConfig config = new DialogConfig(
								"Пометка",
								"Удалить изображение?",
								2, -1);

						DialogActivity.showDialog(activity, config, new DialogConfig.ConfirmListener() {
							@Override
							public void onResult(DialogConfig dialogConfig, int resultCode) {
								if (resultCode == 2) {
									previewFlow.removeView(item);
									hideEmptyPreview();
								}
							}
						}, false);
					}
				});
				item.addView(img);
				item.addView(deleteImg);
				if (previewFlow != null) {
					previewFlow.addView(item);
					previewFlow.setVisibility(View.VISIBLE);
				}
				// Recorded only after the view is added, so a failed decode leaves no entry
				// behind.
				uriPreviews.put(uriObject, mimeType);
			}
		} catch (Exception e) {
			AppLog.exception(e);
			AppLog.warn("OUMARKSF", String.format("error when adding preview for uri=%s type=%s", uriObject.toString(), mimeType));
		}
	}

	/** Refreshes preview images of the attachment with the given key; returns how many were updated. */
	public int updatePreviewImages(String attachmentTag) {
		// Items are matched by their String tag, so picked Uri previews are never refreshed; each
		// matching inner image is reloaded and counted.
		if (previewFlow != null && previewFlow.getChildCount() != 0 && attachmentTag != null && attachmentTag.length() != 0) {
			int childCount = previewFlow.getChildCount();
			int updated = 0;
			for (int i = 0; i < childCount; i++) {
				View child = previewFlow.getChildAt(i);
				if (child != null) {
					Object tag = child.getTag();
					if (tag != null && tag instanceof String && ((String) tag).equals(attachmentTag)
							&& child instanceof ViewGroup) {
						ViewGroup group = (ViewGroup) child;
						for (int j = 0; j < group.getChildCount(); j++) {
							View inner = group.getChildAt(j);
							if (inner != null && inner.getTag() != null
									&& inner.getTag().equals("PREVIEW_IMG_TAG")) {
								((ImageView) inner).setImageDrawable(loadPreviewDrawable(attachmentTag));
								updated++;
							}
						}
					}
				}
			}
			return updated;
		}
		return 0;
	}

	/**
	 * Loads a scaled preview drawable for an attachment key.
	 */
	public Drawable loadPreviewDrawable(String attachmentTag) {
		if (attachmentTag == null || attachmentTag.length() == 0) return null;
		int maxSize = Math.max(DrawableUtils.getPreviewSize().height, DrawableUtils.getPreviewSize().width);
		Bitmap bitmap = null;
		// Falls back to the loading placeholder while the cached image is missing, so a later
		// message 86 can replace it.
		bitmap = ImageAttachmentUtils.loadCached(null, attachmentTag);
		if (bitmap == null) {
			// placeholder while the image is not available
			bitmap = DrawableUtils.toBitmap(DrawableUtils.fromKey("@drawable;vmg_empty;vmg_ic_img_loading"), "vmg_ic_img_loading", true);
		}
		// resize if needed to fit max_size or smaller
		int h = bitmap.getHeight(), w = bitmap.getWidth();
		// Example: h=300, w=100 with maxSize 150 becomes w=50, h=150; images already within the
		// limit are left alone.
		if (Math.max(h, w) > maxSize) {
			if (w > h) {
				h = h * maxSize / w;
				w = maxSize;
			} else {
				w = w * maxSize / h;
				h = maxSize;
			}
			bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
		}
		return bitmap != null ? new BitmapDrawable(activity.getResources(), bitmap) : null;
	}

	/** Finds all case-insensitive occurrences of the query in the text. */
	public ArrayList<Integer> findMatches(String query, Editable editable) {
		ArrayList<Integer> positions = new ArrayList<>();
		if (query != null && query.length() != 0 && editable != null) {
			// Both strings are lowercased for case-insensitive matching. The next search starts
			// one query length after each hit, so matches never overlap. Example: "aa" in "aaaa"
			// gives 0 and 2.
			String needle = query.toLowerCase();
			String haystack = null;
			try {
				haystack = editable.toString().toLowerCase();
			} catch (Exception e) {
				// text not readable — no matches
			}
			if (haystack == null) {
				return positions;
			}
			int length = needle.length();
			for (int index = haystack.indexOf(needle); index >= 0; index = haystack.indexOf(needle, index + length)) {
				positions.add(Integer.valueOf(index));
			}
		}
		return positions;
	}

	/** Set search mode — controls visibility of the search bar. Clears old matches and hides arrows. */
	public void setSearchMode(boolean active, final String initialText) {
		// Every call, on or off, clears the query, the matches and the highlight, so reopening
		// search starts empty.
		this.searchMode = active;
		if (markTextEditor != null) {
			markTextEditor.setShowSelection(false);
			markTextEditor.setSearchStr(null);
		}
		this.searchQuery = "";
		this.searchPositions.clear();
		updateSearchNavigation();
		if (searchNavLayout != null)
			searchNavLayout.setVisibility(View.GONE);

		if (searchLayout != null) {
			if (searchMode && searchEdit != null) {
				if (initialText != null && initialText.length() != 0)
					searchEdit.setText(initialText);
				else
					searchEdit.setText("");
			}
			searchLayout.setVisibility(searchMode ? View.VISIBLE : View.GONE);
			// С текстом — сразу ищем, без текста — фокус и клавиатура
			searchLayout.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (searchEdit == null) return;
					if (searchMode) {
						if (initialText != null && initialText.length() != 0) {
							searchEdit.setSelection(initialText.length());
							performSearch();
						} else {
							searchEdit.requestFocus();
							BaseActivity.showKeyboard(activity, searchEdit);
						}
					} else
						BaseActivity.hideKeyboard(activity, searchEdit);
				}
			}, 100);
		}
	}

	/**
	 * Collects attachment strings and returns a serialized list.
	 */
	public String collectAttachments(boolean forSave) {
		// With forSave false, each Uri is kept as its string. With true, each Uri whose type is
		// known is read, scaled to 1600 in PNG or JPEG and stored locally under the next index,
		// and the returned key replaces it. A failure skips only that image. Returns "" when
		// nothing was collected.
		if (previewFlow == null || previewFlow.getChildCount() == 0) return "";
		int childCount = previewFlow.getChildCount();
		int markId = this.markId;
		ContentResolver resolver = null;
		AttachmentBuilder builder = AttachmentBuilder.create();
		int imgCount = 0;
		for (int i = 0; i < childCount; i++) {
			View child = previewFlow.getChildAt(i);
			if (child == null) continue;
			Object tag = child.getTag();
			if (tag == null) continue;
			if (tag instanceof String) {
				builder.put((String) tag, (String) tag);
			} else if (tag instanceof Uri) {
				if (forSave) {
					String type = uriPreviews.get(tag);
					if (type == null) continue;
					if (resolver == null) resolver = activity.getContentResolver();
					Uri u = (Uri) tag;
					String mime = "";
					try {
						InputStream in = resolver.openInputStream(u);
						// Example: "image/png" gives "png" and PNG output, and "image/jpeg" gives
						// JPEG. A bare "image/" leaves an empty string, which becomes "jpg".
						String ext = type.replace("image/", "");
						if (ext.length() == 0) ext = "jpg";
						Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
						if (ext.toLowerCase().contains("png"))
							format = Bitmap.CompressFormat.PNG;
						mime = type;
						InputStream scaled = ScreenUtils.scaleImageStream(in, 1600, format);
						ImageBuffer ib = new ImageBuffer();
						try {
							ib.readFrom(scaled);
							ib.seek(0);
							String localKey = ImageAttachmentUtils.saveLocal(
								"MARKS", elementType,
								elementId, markId, imgCount,
								type, ib.getBytes());
							imgCount++;
							builder.put(localKey, localKey);
						} catch (Exception e) {
							AppLog.exception(e);
							AppLog.warn("MEA",
								String.format("getattachments except getting localUrl currUri=%s ext=%s content=%s",
									u.getPath(), ext, StringUtils.orDefault(type, "(null)")));
						}
					} catch (Exception e) {
						AppLog.exception(e);
						AppLog.warn("MEA",
							String.format("getattachments except processing image obj=%s content=%s",
								tag.toString(), StringUtils.orDefault(mime, "(null)")));
					}
				} else {
					String uriStr = ((Uri) tag).toString();
					builder.put(uriStr, uriStr);
				}
			}
		}
		if (builder.isNotEmpty()) return builder.build();
		return "";
	}

	/** Returns the attached images as tagged text with their count. */
	public String getImagesXml() {
		if (previewFlow != null && previewFlow.getChildCount() != 0) {
			StringBuilder builder = new StringBuilder();
			int count = 0;
			for (int i = 0; i < previewFlow.getChildCount(); i++) {
				View child = previewFlow.getChildAt(i);
				String value = null;
				String type = null;
				if (child != null) {
					Object tag = child.getTag();
					if (tag instanceof String) {
						value = (String) tag;
						type = "url";
					} else if (tag instanceof Uri) {
						value = ((Uri) tag).toString();
						type = "uri";
					}
				}
				if (value != null && type != null) {
					String urlKey = String.format("img_url_%d", Integer.valueOf(count));
					builder.append(String.format("<%s>%s</%s>", urlKey, value, urlKey));
					String typeKey = String.format("img_url_type_%d", Integer.valueOf(count));
					builder.append(String.format("<%s>%s</%s>", typeKey, type, typeKey));
					count++;
				}
			}
			return builder.append(String.format("<%s>%d</%s>", "img_count", Integer.valueOf(count), "img_count"))
					.toString();
		}
		return "";
	}

	/** Navigate to next/prev search match. */
	public boolean navigateSearch(boolean forward) {
		// With a single match it scrolls back to that match. Navigation does not wrap: stepping
		// past either end returns false.
		if (currentMatchIndex < 0 || searchPositions.size() == 0) return false;
		int nextIndex = currentMatchIndex;
		if (searchPositions.size() == 1) return goToSearchResult(nextIndex);
		if (forward) nextIndex++; else nextIndex--;
		if (nextIndex < 0 || nextIndex >= searchPositions.size()) return false;
		return goToSearchResult(nextIndex);
	}

	/** Open file picker for an existing photo from gallery. */
	private void pickGalleryImage() {
		// Request code 114 is what resultCode maps to kind 1 in onActivityResult.
		CameraUtils.pickImage(activity, 114, "MEAct");
	}

	/**
	 * Save-then-proceed pattern: if mark is modified, save it or ask the user
	 * before executing the callback.
	 * Returns true if nothing had to be asked.
	 */
	public boolean saveThen(final Runnable afterSave) {
		// Follows the same rules as confirmSave but runs afterSave instead of closing. After a
		// save it also updates the baseline fields so the panel reads as unchanged. It returns
		// true when the caller can proceed at once, and in that case afterSave is not run.
		final MarkChange cdlr = buildChangeState();
		final boolean hasMark = markId >= 0;

		switch (cdlr.changeKind) {
			case -1:
				if (hasMark) {
					DialogConfig deleteConfig = new DialogConfig(
							"Пометка",
							"Не задано ни одно из полей, удалить заметку?",
							2, -3);

					DialogActivity.showDialog(activity, deleteConfig, new DialogConfig.ConfirmListener() {
						@Override
						public void onResult(DialogConfig dialogConfig, int resultCode) {
							if (resultCode == 2) {
								FavoriteStore.deleteMark(mark, markId);
							}
							if (afterSave != null) afterSave.run();
						}
					}, false);
					return false;
				}
				return true;
			case 1:
				boolean isTextSame = false;
				if (hasMark) { isTextSame = savedText.equals(cdlr.oldText); }
				if (isTextSame) {
					if (hasMark) {
						FavoriteStore.updateMark(mark, markId, cdlr.oldText, cdlr.colorIndex, cdlr.reminderValue);
						FavoriteStore.updatePeriodKey(mark, elementSerId, elementNumId, cdlr.text);
						FavoriteStore.updateFavoriteLink(mark, elementSerId, elementNumId, isFavorite, null, null, null, null, null);
						return true;
					}
				} else {
					DialogConfig saveConfig = new DialogConfig(
							"Пометка", "Сохранить изменения в тексте пометки?",
							2, -3, -1);
					final boolean fprevExists = hasMark;
					DialogActivity.showDialog(activity, saveConfig, new DialogConfig.ConfirmListener() {
						@Override
						public void onResult(DialogConfig dialogConfig, int resultCode) {
							if (resultCode != -3) {
								if (resultCode != 2) {
									return;
								}
								if (!fprevExists) {
									Element.MarkAlarm alarmObj = alarmId > 0
											? (Element.MarkAlarm) FavoriteStore.getFolders().findById(alarmId) : null;
									String fullText = buildText(true);
									markId = FavoriteStore.insertMark(
										mark, fullText,
										cdlr.colorIndex, cdlr.reminderValue,
										alarmObj, "", false, null, null, null);
									// A newly inserted mark starts with no favorite link, so the
									// star baseline becomes false.
									savedText = fullText;
									colorIndex = cdlr.colorIndex;
									reminderTime = cdlr.reminderValue;
									isFavorite = false;
								} else {
									String fullText2 = buildText(true);
									FavoriteStore.updateMark(mark, markId, fullText2, cdlr.colorIndex, cdlr.reminderValue);
									FavoriteStore.updatePeriodKey(mark, elementSerId, elementNumId, cdlr.text);
									FavoriteStore.updateFavoriteLink(mark, elementSerId, elementNumId, isFavorite, null, null, null, null, null);
									savedText = fullText2;
									colorIndex = cdlr.colorIndex;
									reminderTime = cdlr.reminderValue;
								}
								// The baseline period key is taken from the saved state for both
								// new and existing marks.
								reminderKey = cdlr.text;
							}
							if (afterSave != null) afterSave.run();
						}
					}, false);
				}
				return false;
			default:
				return true;
		}
	}

	// ── Attachments ─────────────────────────────────────────────────────

	/**
	 * Applies user font size from settings to markTextEditor.
	 */
	public void applyFontSize() {
		if (markTextEditor != null) {
			// Font and size come from the app settings each time, so refreshOnResume picks up
			// changes made elsewhere.
			ViewUtils.applyFont(markTextEditor, AppSettings.getMarkFont());
			float fontSize = ViewUtils.toPixels(AppSettings.getMarkFontSize(), activity);
			ViewUtils.setTextSizePx(markTextEditor, fontSize);
		}
	}

	/** Sizes the attachments scroll to the preview flow's available height. */
	public void updatePreviewHeight() {
		if (previewFlow != null && attachmentsScroll != null) {
			int h = previewFlow.getMaxAvailableHeight();
			// A hidden flow counts as height 0, which switches the scroll back to WRAP_CONTENT;
			// new layout params replace the old ones.
			if (previewFlow.getVisibility() == View.GONE) h = 0;
			LinearLayout.LayoutParams lp =
				new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					h > 0 ? h : LinearLayout.LayoutParams.WRAP_CONTENT);
			attachmentsScroll.setLayoutParams(lp);
		}
	}

	/** Shows the reminder on its spinner and saves it if requested. */
	public void setReminder(int time, String key, boolean save) {
		// Nothing happens, the fields included, until the spinner is bound.
		if (reminderSpinner == null) {
			return;
		}
		int typeNo = 0;
		if (time > 0 || key != null) {
			typeNo = 1;
		}
		// The tag becomes the time as text when it is positive, otherwise the key, which may be
		// null; getReminderTag and buildChangeState read it back.
		String value = time > 0 ? String.valueOf(time) : key;

		reminderOptions.clear();
		if (typeNo == 0) {
			reminderOptions.add(new ChoiceItem("Не установлен", ElementMarksController.getReminderIconKey(false, false), false, ElementMarksController.getReminderIconKey(false, false), false));
		} else {
			String title = time > 0
					? MarkItem.formatTime(time, true)
					: "Периодически";
			reminderOptions.add(new ChoiceItem(title, ElementMarksController.getReminderIconKey(true, true), false, ElementMarksController.getReminderIconKey(true, true), false));
		}
		if (reminderAdapter != null) reminderAdapter.notifyDataSetChanged();
		reminderSpinner.setTag(value);
		// The alarm row appears only for an exact time that is now or already past.
		boolean activeAlarm = time > 0 && time <= System.currentTimeMillis() / 1000;
		updateAlarmIcon(activeAlarm);
		// The change is checked before normalizing. Example: clearing with -1 while reminderTime
		// is 0 counts as a change, so 0 is written again.
		boolean changed = reminderTime != time || !StringUtils.equalsNullable(reminderKey, key);
		if (time <= 0) time = 0;
		reminderTime = time;
		reminderKey = key;
		if (save && changed) {
			// Null text and null color leave those columns untouched; only the reminder value is
			// written, followed by the period key.
			FavoriteStore.updateMark(mark, markId, null, null, time);
			FavoriteStore.updatePeriodKey(mark, elementSerId, elementNumId, reminderKey);
			notifyModified();
		}
	}

	/**
	 * Opens the search bar with the given text.
	 */
	public void showSearchBar(String searchText) {
		// Empty text is ignored. textLoaded is set so onFocusGained does not scroll to the top
		// over the first result.
		if (searchText != null && searchText.length() > 0) {
			textLoaded = true;
			setSearchMode(true, searchText);
		}
	}

	/** Populate attachment previews from a parsed attachment list. */
	public void loadAttachments(String attachmentsStr) {
		if (previewFlow == null) return;
		// Existing previews and tracked keys are cleared first, so calling this again replaces
		// rather than appends.
		previewFlow.removeAllViews();
		attachmentTags.clear();
		int count = 0;
		if (attachmentsStr != null && attachmentsStr.length() > 0) {
			StringUtils.Tokenizer st = new StringUtils.Tokenizer(attachmentsStr);
			while (!st.isDone()) {
				// Each round skips to the next opening image tag and reads up to its closing tag.
				// Example: "[img]a[/img][img]b[/img]" gives a, then b. Tokens that produce no
				// preview are not tracked.
				st.readUntil("[img]");
				String token = st.readUntil("[/img]");
				if (addImagePreview(token)) {
					attachmentTags.add(token);
					count++;
				}
			}
		}
		if (count == 0) {
			this.previewFlow.setVisibility(View.GONE);
			updatePreviewHeight();
		} else {
			this.previewFlow.setVisibility(View.VISIBLE);
		}
	}

	/** Perform search on the edit text — finds all matches. */
	public void performSearch() {
		String query = null;
		if (searchEdit != null) {
			Editable editable = searchEdit.getEditableText();
			if (editable != null) query = editable.toString();
		}
		// An empty query returns before anything changes, so earlier matches stay highlighted.
		if (query == null || query.length() == 0) return;
		markTextEditor.setShowSelection(false);
		this.searchQuery = query;
		if (searchPositions != null) {
			synchronized (searchPositions) {
				searchPositions.clear();
				searchPositions.addAll(findMatches(searchQuery, markTextEditor.getText()));
			}
		}
		// No match: a toast, and the navigation hides because the list is empty. Otherwise the
		// keyboard closes, matches are highlighted and the view scrolls to the first one.
		if (searchPositions.size() == 0) {
			Toast.makeText(activity, "Ничего не найдено", Toast.LENGTH_LONG).show();
			updateSearchNavigation();
		} else {
			BaseActivity.hideKeyboard(activity, markTextEditor);
			markTextEditor.setSearchStr(searchQuery);
			markTextEditor.setShowSelection(true);
			goToSearchResult(0);
		}
	}

	/** Scroll to a specific search result by index. Returns true on success. */
	public boolean goToSearchResult(int index) {
		if (searchPositions.size() == 0) return false;
		if (index < 0 || index >= searchPositions.size()) return false;
		int cursorPos = -1;
		try { cursorPos = searchPositions.get(index).intValue(); } catch (Exception e) { AppLog.exception(e); }
		if (cursorPos < 0) return false;
		// The editor converts the text offset to a scroll position. currentMatchIndex changes only
		// after the scroll succeeds, and the navigation update may still choose a different match
		// if this one is not fully visible.
		int targetY = markTextEditor.getScrollYForOffset(cursorPos);
		if (targetY < 0) return false;
		markScrollView.scrollTo(0, targetY);
		currentMatchIndex = index;
		updateSearchNavigation();
		return true;
	}

	/** Maps an attachment request's result to its kind (1 or 2), -1 if not handled. */
	public int resultCode(int requestCode, int resultCode) {
		// Codes 114 and 12 map to kinds 1 and 2; a cancelled or failed result is -1 for every
		// request.
		if (resultCode != Activity.RESULT_OK) return -1;
		if (requestCode == 114) return 1;
		if (requestCode == 12) return 2;
		return -1;
	}

	/** Hides the preview flow if all attachments were removed. */
	public void hideEmptyPreview() {
		if (previewFlow != null && previewFlow.getChildCount() == 0) {
			previewFlow.setVisibility(View.GONE);
			updatePreviewHeight();
		}
	}

	private int touchCount = 0;

	public void configureEditText(EditText editText, boolean isEditor) {
	}

	/** Returns true if the text differs from the saved mark text. */
	public boolean isTextChangedFrom(String text) {
		// Null and the empty string count as the same text on both sides.
		return !StringUtils.orDefault(savedText, "").equals(StringUtils.orDefault(text, ""));
	}

	/** Returns whether the panel is in editing state. */
	public boolean isEditingEnabled() {
		return isEditing;
	}

	/** Returns color spinner's safe index. */
	public int getColorIndex() {
		String tag;
		int index = 0;
		// The tag is set by setColorIndex; a missing, unparsable or negative tag yields 0.
		if (colorSpinner != null && (tag = (String) colorSpinner.getTag()) != null) {
			index = StringUtils.parseInt(tag, 0);
		}
		return index >= 0 ? index : 0;
	}

	/** Returns reminder spinner's tag string. */
	public String getReminderTag() {
		Object tag;
		// Returns null when no tag is set or the tag is not a String, which buildChangeState
		// treats as no reminder.
		if (reminderSpinner != null && (tag = reminderSpinner.getTag()) != null && (tag instanceof String)) {
			return (String) tag;
		}
		return null;
	}

	public void setLinkViews(TextView markLinkText, TextView elementLinkText) {
		this.markLinkText = markLinkText;
		this.elementLabel = elementLinkText;
	}

	/** Updates the link labels with fresh mark/element info. */
	public void refreshLabels() {
		if (!detailsVisible) return;

		final View.OnClickListener openMark = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BaseActivity.openElementMarks(activity, mark, false);
			}
		};
		if (markLinkText != null) {
			// The label gets a trailing arrow when the store has the element. The label and its
			// parent row both open the element's marks.
			String linkText = FavoriteStore.hasElement(this.elementSerId, this.elementNumId)
					? String.format("%s >", "Пометка")
					: "Пометка";
			markLinkText.setText(linkText);
			markLinkText.setVisibility(View.VISIBLE);
			markLinkText.setOnClickListener(openMark);
			ViewParent parent = markLinkText.getParent();
			if (parent != null && parent instanceof LinearLayout) {
				((LinearLayout) parent).setOnClickListener(openMark);
			}
		}
		if (elementLabel != null) {
			String name = MarkItem.getFolderName(mark, alarmId);
			elementLabel.setText(name);
			elementLabel.setEllipsize(TextUtils.TruncateAt.MIDDLE);
			// The folder name is shortened in the middle when long, and the label is hidden when
			// the name is empty.
			elementLabel.setVisibility(name.length() > 0 ? View.VISIBLE : View.GONE);
			elementLabel.setOnClickListener(openMark);
		}
	}

	private void showFlagPopup(boolean open) {
		// Any open popup is dismissed first; a call with open false only closes it.
		BaseActivity.dismissPopup(flagPopup);
		flagPopup = null;

		if (!open) return;
		if (flagColorImg == null) return;

		final BaseActivity ma = this.activity;
		LinearLayout content = new LinearLayout(ma);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setLayoutParams(new LinearLayoutCompat.LayoutParams(-2, -2));

		// The popup lists color indexes in the order 0, 1, 5, 2, 3, 4, one row each.
		addFilterItem(ma, content, 0);
		addFilterItem(ma, content, 1);
		addFilterItem(ma, content, 5);
		addFilterItem(ma, content, 2);
		addFilterItem(ma, content, 3);
		addFilterItem(ma, content, 4);

		int coords[] = new int[2];
		flagColorImg.getLocationOnScreen(coords);
		flagColorImg.measure(
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		flagPopup = new PopupWindow(ma);
		flagPopup.setContentView(content);
		flagPopup.setBackgroundDrawable(DrawableUtils.getDrawable(activity, android.R.color.white));
		flagPopup.setWidth(-2);
		flagPopup.setHeight(-2);
		flagPopup.setOutsideTouchable(true);
		// Anchor below the flag icon
		flagPopup.showAsDropDown(flagColorImg);
	}

	/**
	 * word is the color index itself, used for the row's icon and name, and stored as a string in
	 * the row tag for the click handler.
	 */
	private void addFilterItem(Context context, LinearLayout parent, int word) {
		if (parent == null || context == null) return;
		if (!BaseActivity.isAlive(activity)) return;
		View filterItem = BaseActivity.getInflater(this.activity).inflate(R.layout.mark_filter_item_layout, null, false);
		ImageView img = (ImageView) filterItem.findViewById(R.id.markFilterImg);
		ImageView animImg = (ImageView) filterItem.findViewById(R.id.markFilterAnimatedImg);
		TextView text = (TextView) filterItem.findViewById(R.id.markFilterText);
		LinearLayout container = (LinearLayout) filterItem.findViewById(R.id.markFilterTotalLayout);
		img.setImageDrawable(DrawableUtils.fromKey(ElementMarksController.getFlagIconKey(word, false)));
		animImg.setVisibility(View.GONE);
		ViewUtils.setScaledTextSize(text, context, ViewUtils.smallTextSize * 1.5f);
		text.setText(ElementMarksController.getFlagName(word));
		text.setPadding(0, 0, ViewUtils.dpToPx(5.0f, context), 0);
		container.setTag(String.valueOf(word));
		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String tag = (String) v.getTag();
				int colorIndex = tag != null ? StringUtils.parseInt(tag, 0) : 0;
				// Saves the picked color right away, then closes the popup.
				setColorIndex(colorIndex, true);
				showFlagPopup(false);
			}
		});
		parent.addView(filterItem);
	}

	private void setColorIndex(int index, boolean save) {
		if (colorSpinner == null) {
			return;
		}
		// A negative index becomes 0, and the tag keeps the color while the spinner shows its
		// position. setSelection triggers onItemSelected, which ignores it unless the user touched
		// the spinner.
		if (index < 0) index = 0;
		colorSpinner.setTag(String.valueOf(index));
		int position = FavoriteStore.colorToPosition(index);
		colorSpinner.setSelection(position);

		boolean changed = this.colorIndex != index;
		this.colorIndex = index;
		// Only the color is written; the null text and null reminder leave those columns as they
		// are.
		if (save && changed) {
			FavoriteStore.updateMark(this.mark, this.markId, null, index, null);
			notifyModified();
		}
	}

	private void setFavorite(boolean value) {
		isFavorite = value;
		if (favoriteIcon != null) {
			// The filled star is shown when value is true and the standard star otherwise; the
			// source link row is refreshed along with it.
			String iconKey = String.format("@drawable;vmg_favorites_star%s", value ? "" : "_standard");
			favoriteIcon.setImageDrawable(DrawableUtils.fromKey(iconKey));
		}
		updateSourceLink();
	}

	// ═══════════════════════════════════════════════════════════════════
	// Search bar
	// ═══════════════════════════════════════════════════════════════════

	/**
	 * Updates search navigation display: the "N из M" counter and the
	 * enabled state of the up/down arrows, picking a current match among
	 * the fully visible lines of the text.
	 */
	private void updateSearchNavigation() {
		if (!searchMode) return;
		if (markTextEditor == null) return;

		int size = searchPositions.size();
		if (size == 0 || searchQuery == null || searchQuery.length() == 0) {
			searchNavLayout.setVisibility(View.GONE);
			return;
		}

		Layout layout = markTextEditor.getLayout();
		if (layout == null) return;

		Rect visibleRect = new Rect();
		markTextEditor.getLocalVisibleRect(visibleRect);
		int firstVisibleLine = layout.getLineForVertical(visibleRect.top);
		int lastVisibleLine = layout.getLineForVertical(visibleRect.bottom);
		int firstFullLine = layout.getLineTop(firstVisibleLine) >= visibleRect.top ? firstVisibleLine : firstVisibleLine + 1;
		int lastFullLine = layout.getLineBottom(lastVisibleLine) <= visibleRect.bottom ? lastVisibleLine : lastVisibleLine - 1;

		if (firstFullLine < 0 || lastFullLine < 0) return;  // no visible lines

		int visibleStart = layout.getLineStart(firstFullLine);
		int visibleEnd = layout.getLineEnd(lastFullLine);

		// Проверим, текущий ли результат в видимом диапазоне
		boolean currentInRange = false;
		if (currentMatchIndex >= 0 && currentMatchIndex < size) {
			int curPos = searchPositions.get(currentMatchIndex);
			if (curPos >= visibleStart && curPos <= visibleEnd) {
				currentInRange = true;
			}
		}

		if (!currentInRange) {
			int nearIndex = -1;
			int preferDownIndex = -1;   // последний результат выше видимого диапазона
			int preferUpIndex = -1;     // первый результат ниже видимого диапазона
			for (int i = 0; i < size; i++) {
				int p = searchPositions.get(i);
				if (p >= visibleStart && p <= visibleEnd) {
					nearIndex = i;
					break;
				}
				if (p < visibleStart) {
					preferDownIndex = i;
				} else if (p > visibleEnd && preferUpIndex < 0) {
					preferUpIndex = i;
				}
			}
			if (nearIndex >= 0) {
				currentMatchIndex = nearIndex;
			} else {
				currentMatchIndex = preferDownIndex >= 0 ? preferDownIndex : preferUpIndex;
			}
		}

		String total = String.valueOf(size);
		String current = currentMatchIndex >= 0
			? String.valueOf(currentMatchIndex + 1) : "?";
		matchCountText.setText(String.format("%s из %s", current, total));
		ViewUtils.applyTypeface(matchCountText);
		searchNavLayout.setVisibility(View.VISIBLE);

		// Example: with 5 matches and current index 4, next is off and previous is on. With
		// current index 0, only next is on.
		boolean canNext = currentMatchIndex >= 0 && size - currentMatchIndex > 1;
		boolean canPrev = currentMatchIndex > 0;

		// Если только одно совпадение — стрелка в ту сторону, где результат
		if (size == 1 && !canPrev && !canNext) {
			int pos = searchPositions.get(0);
			boolean below = pos > visibleEnd;
			boolean above = pos < visibleStart;
			canNext = below;
			canPrev = above;
		}

		if (nextMatchBtn != null) {
			int nextId = canNext ? R.drawable.vmg_search_round_down
				: R.drawable.vmg_search_round_down_dark;
			Drawable nextDrawable = DrawableUtils.getDrawable(activity, nextId);
			if (nextDrawable != null)
				ViewUtils.setBackground(nextMatchBtn, nextDrawable.getConstantState().newDrawable().mutate());
			// The click listeners read these tags to decide whether an arrow press moves.
			nextMatchBtn.setTag(canNext ? "true" : "false");
		}
		if (prevMatchBtn != null) {
			int prevId = canPrev ? R.drawable.vmg_search_round_up
				: R.drawable.vmg_search_round_up_dark;
			Drawable prevDrawable = DrawableUtils.getDrawable(activity, prevId);
			if (prevDrawable != null)
				ViewUtils.setBackground(prevMatchBtn, prevDrawable.getConstantState().newDrawable().mutate());
			prevMatchBtn.setTag(canPrev ? "true" : "false");
		}
	}

	/** Open camera to take a photo as attachment. */
	private void takePhoto() {
		// Starts the camera capture for an attachment.
		CameraUtils.takePhoto(activity, "MEAct", "Пометка");
	}

}
