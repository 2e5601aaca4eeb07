/*
 * Hosts the editor screen for a single mark and hands almost all of its behaviour to a MarkEditor
 * controller. onCreate reads the mark's fields from the bundle returned by resolveParams and keeps
 * them in fields. It then builds the controller with listeners for search, alarms, delete, close
 * and modification, binds the layout's views to it, and opens the search bar. Menu, lifecycle,
 * key, message and keyboard callbacks mostly forward to markController, falling back to
 * BaseActivity behaviour or a log entry while it is null. saveInstanceState writes the fields back
 * under the same keys onCreate reads, so a recreated activity starts from the same values.
 */
package ru.talvovan.app_288000054413;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.animation.BundleUtils;
import app.animation.ViewUtils;

import app.element.ui.AppSettings;
import app.element.ui.MarkEditor;

import model.Element;

import settings.MarkSettings;

import app.animation.AppLog;

import text.StringUtils;

import java.util.ArrayList;

import ru.talvovan.app_288000054413.utils.AppUtils;
import ru.talvovan.app_288000054413.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000054413.utils.FlowLayout;

public class MarkEditActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Mark identity fields use -1 for "not supplied"; they are assigned only in onCreate and read
	 * by saveInstanceState, getDebugState and getMarkTag.
	 */
	private int markIncrementId = -1;
	private int markSerId = -1;
	private int markNumId = -1;
	private int markElementId = -1;
	private int markElementType = -1;
	private int markFolderId = -1;
	/**
	 * Flag and reminder default to 0 when the bundle is missing or lacks the key.
	 */
	private int markFlag = 0, markReminder = 0;
	/**
	 * Null until onCreate reads a bundle; once a bundle is present a missing key yields "" rather
	 * than null, and saveInstanceState stores null as "".
	 */
	private String markPeriodicReminder = null;
	private int markDateModify = 0;
	private String markText = "";
	/**
	 * Null until onCreate constructs it; every forwarding method checks for null and logs through
	 * AppLog.logMissing instead of throwing.
	 */
	private MarkEditor markController;


	@Override
	public void addMenuItemIds(ArrayList<Integer> ids)
	{
		// A null list is ignored; otherwise the four mark ids are appended in a fixed order after
		// whatever the caller already added.
		if (ids == null)
		{
			return;
		}

		ids.add(MarkEditor.MENU_OPEN_FOLDER);
		ids.add(MarkEditor.MENU_GO_TO_ELEMENT);
		ids.add(MarkEditor.MENU_ADD_IMAGE);
		ids.add(MarkEditor.MENU_DELETE_MARK);
	}

	@Override
	public boolean isOptionVisible(int optionId)
	{
		// An id is visible if either the controller reports it available or the base class shows
		// it, so base-class items survive the controller saying no.
		boolean visible = false;

		if (markController != null)
		{
			visible = markController.isMenuItemAvailable(optionId);
			if (!visible)
			{
				visible = super.isOptionVisible(optionId);
			}
		}
		else
		{
			AppLog.logMissing("markRepresentationController", "isOptionVisible");
			visible = super.isOptionVisible(optionId);
		}

		return visible;
	}

	/**
	 * MENU_OPEN_FOLDER counts as secondary exactly when MENU_GO_TO_ELEMENT is visible; every other
	 * id returns false.
	 */
	public boolean isSecondaryOptionVisible(int optionId)
	{
		boolean visible = false;

		if (optionId == MarkEditor.MENU_OPEN_FOLDER)
		{
			visible = isOptionVisible(MarkEditor.MENU_GO_TO_ELEMENT);
		}

		return visible;
	}

	/**
	 * Mirror of isSecondaryOptionVisible: MENU_GO_TO_ELEMENT counts as primary exactly when
	 * MENU_OPEN_FOLDER is visible.
	 */
	public boolean isPrimaryOptionVisible(int optionId)
	{
		boolean visible = false;

		if (optionId == MarkEditor.MENU_GO_TO_ELEMENT)
		{
			visible =  isOptionVisible(MarkEditor.MENU_OPEN_FOLDER);
		}

		return visible;
	}

	public boolean isMenuItemEnabled(int optionId)
	{
		// Hidden items are never enabled, and visible ids outside the four mark actions fall to
		// the default case and stay disabled.
		boolean enabled = false;

		if (isOptionVisible(optionId))
		{
			switch (optionId)
			{
				case MarkEditor.MENU_ADD_IMAGE:
					enabled = true;
					break;

				case MarkEditor.MENU_OPEN_FOLDER:
					enabled = true;
					break;

				// MENU_GO_TO_ELEMENT is only enabled while MENU_OPEN_FOLDER is hidden
				case MarkEditor.MENU_GO_TO_ELEMENT:
					// Example: with both items visible, MENU_OPEN_FOLDER is enabled and
					// MENU_GO_TO_ELEMENT is disabled; with MENU_OPEN_FOLDER hidden,
					// MENU_GO_TO_ELEMENT becomes enabled.
					enabled = !isOptionVisible(MarkEditor.MENU_OPEN_FOLDER);
					break;

				case MarkEditor.MENU_DELETE_MARK:
					enabled = true;
					break;

				default:
					enabled = false;
			}
		}

		return enabled;
	}

	public boolean isExtraOptionVisible(int optionId)
	{
		// Returns false for every id; buildMenuItem uses this as the ticked state, so the tick
		// icon replaces the action icon only if this changes.
		boolean visible = false;

		return visible;
	}

	@Override
	public String getOptionCaption(int optionId)
	{
		// The controller's title wins; a null title, or a missing controller, falls back to the
		// base caption.
		String caption = null;

		if (markController != null)
		{
			caption = markController.getMenuTitle(optionId);

			if (caption == null)
			{
				caption = super.getOptionCaption(optionId);
			}
		}
		else
		{
			AppLog.logMissing("markRepresentationController", "getOptionCaptionById");
			caption = super.getOptionCaption(optionId);
		}

		return caption;
	}

	@Override
	public boolean onOptionClick(int optionId)
	{
		// The controller gets the first chance; if it reports unhandled or does not exist, the
		// base class handles the click.
		boolean handled = false;

		if (markController != null)
		{
			handled = markController.onMenuAction(optionId);
		}
		else
		{
			AppLog.logMissing("markRepresentationController", "processOptionClick");
		}

		if (!handled)
		{
			handled = super.onOptionClick(optionId);
		}

		return handled;
	}

	@Override
	public boolean postRunnable(Runnable runnable)
	{
		// With a controller present the runnable goes to saveThen instead of the base posting
		// path, so the controller decides when it runs; without one the base behaviour applies.
		boolean b = false;
		if (markController != null)
		{
			b = markController.saveThen(runnable);
		}
		else
		{
			b = super.postRunnable(runnable);
		}
		return b;
	}

	@Override
	public String getMarkTag()
	{
		// Example: markIncrementId 42 gives "mark=42"; before any bundle supplies an id it gives
		// "mark=-1".
		return describeMark(markIncrementId);
	}

	// Bypasses the controller and performs the default back navigation
	public void navigateBack()
	{
		// Calling this.onBackPressed() here would route back into markController.onBack(); going
		// to the superclass performs the platform back action that CloseListener relies on.
		super.onBackPressed();
	}

	@Override
	public void invalidateActionBar()
	{
		super.invalidateActionBar();

		// The custom title is built only when the action bar is enabled and all three host views
		// exist; the label refresh further down runs in every case.
		if (!isActionBarDisabled())
		{
			if (actionBarTitleView != null && actionBarCustomLayout != null && actionBarView != null)
			{
				actionBarTitleView.setVisibility(View.GONE);
				// Existing children are removed first so repeated invalidations do not stack
				// several title layouts.
				actionBarCustomLayout.removeAllViews();

				View barView = BaseActivity.inflaterFor(this).inflate(R.layout.msg_form_action_bar_layout, null);
				LinearLayout userClickableLayout = (LinearLayout) barView.findViewById(R.id.AppBarUserClickableLayout);
				LinearLayout userLeftLayout = (LinearLayout) barView.findViewById(R.id.AppBarUserLeftLayout);
				LinearLayout userRightLayout = (LinearLayout) barView.findViewById(R.id.AppBarUserRightLayout);
				((ImageButton) barView.findViewById(R.id.AppBarBackBtn)).setVisibility(View.GONE);
				ImageView userPhoto = (ImageView) barView.findViewById(R.id.AppBarUserPhoto);
				ImageView userStatus = (ImageView) barView.findViewById(R.id.AppBarUserStatus);
				ImageView userAlarmAnimation = (ImageView) barView.findViewById(R.id.AppBarUserAlarmAnimation);
				((ImageView) barView.findViewById(R.id.AppBarUserTypingAnimation)).setVisibility(View.GONE);

				TextView userName = (TextView) barView.findViewById(R.id.AppBarUserName);
				ViewUtils.applyFont(userName, this);
				ViewUtils.applyTextStyle(userName, AppSettings.getActionBarTitleStyle());
				// Keeps the typeface set by applyFont and only adds bold on top of it.
				userName.setTypeface(userName.getTypeface(), Typeface.BOLD);
				// Clearing the listeners here and on the clickable layout leaves the title inert,
				// so tapping it does nothing.
				userName.setOnClickListener(null);

				TextView userExStatus = (TextView) barView.findViewById(R.id.AppBarUserExStatus);
				ViewUtils.applyFont(userExStatus, this);
				ViewUtils.applyTextStyle(userExStatus, AppSettings.getActionBarSubtitleStyle());

				// 5 dp is converted to pixels for the current density and used for the outer bar
				// padding and the left padding of the custom layout.
				int paddingLeft = ViewUtils.dpToPx(5.0F, this);
				int paddingRight = ViewUtils.dpToPx(5.0F, this);
				actionBarView.setPadding(paddingLeft, 0, paddingRight, 0);

				if (userClickableLayout != null)
				{
					userClickableLayout.setOnClickListener(null);
				}

				if (userLeftLayout != null)
				{
					userLeftLayout.setVisibility(View.GONE);
				}

				if (userRightLayout != null)
				{
					userRightLayout.setVisibility(View.GONE);
				}

				actionBarCustomLayout.addView(barView);
				actionBarCustomLayout.setVisibility(View.VISIBLE);
				actionBarCustomLayout.setGravity(Gravity.CENTER_VERTICAL);
				actionBarCustomLayout.setPadding(paddingLeft, 0, 0, 0);

				if (markController != null)
				{
					// The controller receives the name and subtitle views so it can write the
					// mark's labels into them, which is why refreshLabels follows the hand-over.
					markController.setLinkViews(userName, userExStatus);
					markController.setDetailsVisible(true);
					markController.refreshLabels();
				}
				else
				{
					AppLog.logMissing("elementRepresentationController", "element.invalidateActionBarForActivity - init");
				}
			}

			// Marked as customized even when one of the host views was null and no layout was
			// inflated.
			setActionBarCustomized(true);
		}

		if (markController != null)
		{
			// Runs on every invalidation, so after a fresh customization refreshLabels is called
			// twice.
			markController.refreshLabels();
		}
		else
		{
			AppLog.logMissing("elementRepresentationController", "element.invalidateActionBarForActivity - invalidate");
		}

		if (actionBarCustomLayout != null)
		{
			// The custom layout's children were replaced above, so it is measured and redrawn
			// again.
			actionBarCustomLayout.requestLayout();
			actionBarCustomLayout.invalidate();
		}
	}

	@Override
	public BaseActivity.OptionItem buildMenuItem(int optionId)
	{
		BaseActivity.OptionItem menuItem = null;

		switch (optionId)
		{
			case MarkEditor.MENU_ADD_IMAGE:
			case MarkEditor.MENU_OPEN_FOLDER:
			case MarkEditor.MENU_GO_TO_ELEMENT:
			case MarkEditor.MENU_DELETE_MARK:
				// Each of the four mark actions gets its enabled state, tick state and icon
				// descriptor here; any other id is built by the base class.
				boolean enabled = isMenuItemEnabled(optionId);
				boolean ticked = isExtraOptionVisible(optionId);

				String iconName = null;
				switch (optionId)
				{
					case MarkEditor.MENU_GO_TO_ELEMENT:
						iconName = "@drawable;vmg_empty_scale=2f;vmg_main_menu_item_marks_group";
						break;

					case MarkEditor.MENU_OPEN_FOLDER:
						iconName = "@drawable;vmg_empty_scale=2f;vmg_mark_folder_up_new";
						break;

					case MarkEditor.MENU_ADD_IMAGE:
						iconName = "@drawable;vmg_empty_scale=2f;vmg_context_menu_take_picture";
						break;

					case MarkEditor.MENU_DELETE_MARK:
						iconName = "@drawable;vmg_empty_scale=2f;vmg_app_close";
						break;

					default:
						break;
				}

				if (ticked == true)
				{
					// The tick icon overrides the per-action icon whenever the item is ticked.
					iconName = "vmg_menu_tick";
				}

				// Primary and secondary visibility only apply to the MENU_OPEN_FOLDER/MENU_GO_TO_ELEMENT
				// pair; for MENU_ADD_IMAGE and MENU_DELETE_MARK both are false.
				menuItem = createMenuItem(optionId, enabled, isPrimaryOptionVisible(optionId), isSecondaryOptionVisible(optionId), iconName);
				break;

			default:
				menuItem = super.buildMenuItem(optionId);

				break;
		}

		return menuItem;
	}

	@Override
	protected void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);

		
		// The layout is inflated without a parent and set as the content view, so the findViewById
		// calls below resolve against it.
		View contentView = BaseActivity.inflaterFor(this).inflate(R.layout.activity_mark_edit_layout, null);
		setContentView(contentView);

		int flagLayoutId = R.id.activityMarkEditMarkFlagLayout;
		int flagColorId = R.id.activityMarkEditMarkFlagColor;
		int flagTextId = R.id.activityMarkEditMarkFlagText;
		int flagDropdownId = R.id.activityMarkEditMarkFlagDropdownImg;
		int reminderLayoutId = R.id.activityMarkEditMarkReminderLayout;
		int reminderIconId = R.id.activityMarkEditMarkReminder;
		int reminderTextId = R.id.activityMarkEditMarkReminderText;
		int reminderDropdownId = R.id.activityMarkEditMarkReminderDropdownImg;
		int textInputId = R.id.activityMarkEditMarkText;
		int searchLayoutId = R.id.activityMarkEditMarkSearchLayout;
		int searchIconId = R.id.activityMarkEditMarkSearchImg;
		int searchBarLayoutId = R.id.markEditSearchLayout;
		int searchBarIconId = R.id.markEditSearchBtnDefault;
		int searchNavigationLayoutId = R.id.markEditSearchNavigationLayout;
		int searchNavigationPrevIconId = R.id.markEditSearchNavigationPrevBtn;
		int searchNavigationNextIconId = R.id.markEditSearchNavigationNextBtn;
		int searchNavigationTextId = R.id.markEditSearchNavigationText;
		int searchCloseLayoutId = R.id.markEditSearchCloseLay;
		int searchCloseIconId = R.id.markEditSearchClose;
		int searchEditId = R.id.markEditSearchText;
		int searchSubmitIconId = R.id.markEditSearchBtn;
		int scrollViewId = R.id.activityMarkEditScrollView;
		int alarmLayoutId = R.id.activityMarkEditMarkAlarmCancelLayout;
		int alarmIconId = R.id.activityMarkEditMarkAlarmImg;
		int alarmProlongButtonId = R.id.activityMarkEditMarkAlarmProlongBtn;
		int alarmCancelButtonId = R.id.activityMarkEditMarkAlarmCancelBtn;
		int attachmentsScrollViewId = R.id.activityMarkEditAttachmentsScrollView;
		int attachmentsLayoutId = R.id.activityMarkEditAttachmentsLayout;
		int attachmentsButtonId = R.id.activityMarkEditAddImgLayout;
		int attachmentsButtonTextId = R.id.activityMarkEditAddImgBtn;
		int alarmTextId = R.id.activityMarkEditMarkAlarmCaption;
		int saveButtonId = R.id.activityMarkEditBtnSave;
		int deleteButtonId = R.id.activityMarkEditBtnDelete;
		int cancelButtonId = R.id.activityMarkEditBtnCancel;
		int markButtonsLayoutId = R.id.activityMarkEditBtnLayout;

		LinearLayout flagLayout = (LinearLayout) findViewById(flagLayoutId);
		ImageView flagColor = (ImageView) findViewById(flagColorId);
		TextView flagText = (TextView) findViewById(flagTextId);
		ImageView flagDropdown = (ImageView) findViewById(flagDropdownId);
		LinearLayout reminderLayout = (LinearLayout) findViewById(reminderLayoutId);
		ImageView reminderIcon = (ImageView) findViewById(reminderIconId);
		TextView reminderText = (TextView) findViewById(reminderTextId);
		ImageView reminderDropdown = (ImageView) findViewById(reminderDropdownId);
		EditTextWithKeyPrelistener textInput = (EditTextWithKeyPrelistener) findViewById(textInputId);
		LinearLayout searchLayout = (LinearLayout) findViewById(searchLayoutId);
		ImageView searchIcon = (ImageView) findViewById(searchIconId);
		LinearLayout searchBarLayout = (LinearLayout) findViewById(searchBarLayoutId);
		ImageView searchBarIcon = (ImageView) findViewById(searchBarIconId);
		LinearLayout searchNavigationLayout = (LinearLayout) findViewById(searchNavigationLayoutId);
		ImageView searchNavigationPrevIcon = (ImageView) findViewById(searchNavigationPrevIconId);
		ImageView searchNavigationNextIcon = (ImageView) findViewById(searchNavigationNextIconId);
		TextView searchNavigationText = (TextView) findViewById(searchNavigationTextId);
		LinearLayout searchCloseLayout = (LinearLayout) findViewById(searchCloseLayoutId);
		ImageView searchCloseIcon = (ImageView) findViewById(searchCloseIconId);
		EditText searchBarText = (EditText) findViewById(searchEditId);
		ImageView searchSubmitIcon = (ImageView) findViewById(searchSubmitIconId);
		ScrollView scrollView = (ScrollView) findViewById(scrollViewId);
		LinearLayout alarmLayout = (LinearLayout) findViewById(alarmLayoutId);
		ImageView alarmIcon = (ImageView) findViewById(alarmIconId);
		TextView alarmProlongButton = (TextView) findViewById(alarmProlongButtonId);
		TextView alarmCancelButton = (TextView) findViewById(alarmCancelButtonId);
		ScrollView attachmentsScrollView = (ScrollView) findViewById(attachmentsScrollViewId);
		FlowLayout attachmentsLayout = (FlowLayout) findViewById(attachmentsLayoutId);
		LinearLayout attachmentsButton = (LinearLayout) findViewById(attachmentsButtonId);
		TextView attachmentsButtonText = (TextView) findViewById(attachmentsButtonTextId);
		TextView alarmText = (TextView) findViewById(alarmTextId);
		Button saveButton = (Button) findViewById(saveButtonId);
		Button deleteButton = (Button) findViewById(deleteButtonId);
		Button cancelButton = (Button) findViewById(cancelButtonId);
		LinearLayout markButtonsLayout = (LinearLayout) findViewById(markButtonsLayoutId);

		RelativeLayout textLayout = (RelativeLayout) contentView.findViewById(R.id.activityMarkEditTextLayout);

		int markFlagSpinnerId = R.id.activityMarkEditFlagSpinner;
		int markAlarmReminderSpinnerId = R.id.activityMarkEditAlarmSpinner;
		Spinner flagSpinner = (Spinner) contentView.findViewById(markFlagSpinnerId);
		Spinner alarmReminderSpinner = (Spinner) contentView.findViewById(markAlarmReminderSpinnerId);

		int favoriteLayoutId = R.id.activityMarkEditFavoriteLayout;
		int favoriteIconId = R.id.activityMarkEditFavoriteImg;
		LinearLayout favoriteLayout = (LinearLayout) contentView.findViewById(favoriteLayoutId);
		ImageView favoriteIcon = (ImageView) contentView.findViewById(favoriteIconId);

		int goToMessageLayoutId = R.id.activityMarkEditMarkGoToMessageLayout;
		int goToMessageButtonId = R.id.activityMarkEditMarkGoToMesssageBtn;
		LinearLayout goToMessageLayout = (LinearLayout) contentView.findViewById(goToMessageLayoutId);
		TextView goToMessageButton = (TextView) contentView.findViewById(goToMessageButtonId);

		// These locals are what the controller is constructed with; they keep these defaults when
		// resolveParams returns null, e.g. elementId -1 and text "".
		int incrementId = -1;
		int serId = -1;
		int numId = -1;
		int elementId = -1;
		int elementType = -1;
		int flag = 0;
		int reminder = 0;
		String periodicreminder = null;
		int dateModify = 0;
		String text = "";
		int folderId = -1;
		String searchString = "";

		// Fields are reset before reading so a bundle-less start does not keep earlier values;
		// markDateModify is not part of this reset.
		this.markIncrementId = -1;
		this.markSerId = -1;
		this.markNumId = -1;
		this.markElementId = -1;
		this.markElementType = -1;
		this.markFolderId = -1;
		this.markFlag = 0;
		this.markReminder = 0;
		this.markPeriodicReminder = null;
		this.markText = "";

		// The incoming argument is the saved-state bundle, which is null on a fresh launch;
		// whatever resolveParams returns is the only source of the mark fields.
		Bundle bundle2 = resolveParams(bundle);
		if (bundle2 != null)
		{
			this.markIncrementId = BundleUtils.getInt(bundle2, "mark_increment_id", -1);
			this.markSerId = BundleUtils.getInt(bundle2, "mark_ser_id", -1);
			this.markNumId = BundleUtils.getInt(bundle2, "mark_num_id", -1);
			// The element type and id travel as one string, parsed here and produced by
			// Element.formatRef in saveInstanceState.
			AppLog.ElementRef markElementRef = Element.parseRef(BundleUtils.getString(bundle2, "bundle_param_element", ""));

			this.markElementType = markElementRef.type;
			this.markElementId = markElementRef.id;
			this.markFlag = BundleUtils.getInt(bundle2, "mark_flag", 0);

			this.markReminder = BundleUtils.getInt(bundle2, "mark_reminder", 0);
			this.markDateModify = BundleUtils.getInt(bundle2, "mark_date_modify", 0);
			this.markText = BundleUtils.getString(bundle2, "mark_text", "");

			this.markFolderId = BundleUtils.getInt(bundle2, "mark_folder_id", -1);
			// The search text goes only to a local and is used once, to open the search bar after
			// binding.
			searchString = BundleUtils.getString(bundle2, "mark_search_text", "");
			this.markPeriodicReminder = BundleUtils.getString(bundle2, "mark_periodic_reminder", "");

			// Locals are copied from the fields only inside this branch, so without a bundle the
			// controller gets the defaults above.
			incrementId = markIncrementId;
			serId = markSerId;
			numId = markNumId;
			elementId = markElementId;
			elementType = markElementType;
			flag = markFlag;
			reminder = markReminder;
			periodicreminder = markPeriodicReminder;
			dateModify = markDateModify;
			text = markText;
			folderId = markFolderId;
		}

		markController = new MarkEditor(this,
										incrementId,
										serId,
										numId,
										elementId,
										elementType,
										flag,
										reminder, 
										periodicreminder,
										dateModify,
										text,
										folderId,
										new MarkEditor.TextSubmitListener() {
											@Override
											public void onSubmit(String searchText)
											{
												Intent intent = new Intent(MarkEditActivity.this, GlobalSearchActivity.class);
												// A null query becomes "" before being put into the
												// search intent.
												String globalsearchstring = StringUtils.orDefault(searchText, "");
												// The search type value is passed to
												// GlobalSearchActivity as given.
												BundleUtils.putIntExtra(intent, "global_search_type", 3);
												BundleUtils.putStringExtra(intent, "global_search_string", globalsearchstring);
												BaseActivity.startActivityLogged(MarkEditActivity.this, intent, "mea:goto global_search from mark_edit t=" + globalsearchstring);
											}
										},
										new MarkEditor.AlarmListener() {

											@Override
											public void onAlarmSet(int increment_id, int mark_id, int element_id, long alarm)
											{
												// Alarm scheduling is delegated to the inherited
												// setMarkAlarm with the ids and alarm time the
												// controller reports.
												MarkEditActivity.this.setMarkAlarm(increment_id, mark_id, element_id, alarm);
											}
											
										},
										new MarkEditor.DeleteListener() {
											@Override
											public void onDelete()
											{
												// Deleting finishes the activity directly, without
												// going through the back path.
												MarkEditActivity.this.finish();
											}
										},
										new MarkEditor.CloseListener() {
											@Override
											public void onClose()
											{
												MarkEditActivity.this.navigateBack();
											}
										},
										new MarkEditor.ModifiedListener() {
											@Override
											public void onModified(int increment_id)
											{
												// Only positive increment ids set RESULT_OK with the
												// id in "mark_edit_increment_id_param"; 0 or a
												// negative id leaves the result unchanged.
												if (increment_id > 0)
												{
													AppLog.debug("MARKINCRID", "setModifyResult");
													Intent i = new Intent();
													BundleUtils.putIntExtra(i, "mark_edit_increment_id_param", increment_id);
													MarkEditActivity.this.setResult(Activity.RESULT_OK, i);
												}
											}
										},
										new MarkSettings()
										{
											@Override
											public Point getSize()
											{
												// The controller reads the display size through this
												// override rather than holding a reference to the
												// activity's display.
												return MarkEditActivity.this.getDisplaySize();
											}
										}
										);
		// Called right after construction and before bindViews, so it runs while the controller
		// has no views yet.
		markController.fireAlarmCallback();

		markController.bindViews(flagLayout, 
								 flagColor,
								 flagText, 
								 flagDropdown, 
								 reminderLayout, 
								 reminderIcon, 
								 reminderText, 
								 reminderDropdown, 
								 textInput, 
								 scrollView, 
								 saveButton, 
								 deleteButton, 
								 cancelButton, 
								 alarmLayout, 
								 alarmIcon, 
								 alarmText, 
								 alarmProlongButton, 
								 alarmCancelButton, 
								 attachmentsScrollView, 
								 attachmentsLayout, 
								 attachmentsButton, 
								 alarmReminderSpinner,
								 flagSpinner,
								 textLayout,
								 searchBarText,
								 searchBarLayout,
								 searchBarIcon,
								 searchNavigationLayout,
								 searchNavigationPrevIcon,
								 searchNavigationNextIcon,
								 searchNavigationText,
								 searchCloseLayout,
								 searchCloseIcon,
								 searchLayout,
								 searchIcon,
								 searchSubmitIcon,
								 attachmentsButtonText,
								 markButtonsLayout,
								 favoriteLayout,
								 favoriteIcon,
								 goToMessageLayout,
								 goToMessageButton);

		// Opened last, once every view is bound; with no bundle the search text is "".
		markController.showSearchBar(searchString);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// Mark fields are not re-read from the new intent, so the activity keeps editing the mark
		// it was created with.
		super.onNewIntent(intent);
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The base class is not called; permission results go only to the controller.
		if (markController != null)
		{
			markController.onPermissionsResult(requestCode, permissions, grantResults);
		}
		else
		{
			AppLog.logMissing("markRepresentationController", "onRequestPermissionsResult");
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// The base class sees the result first, then the controller.
		super.onActivityResult(requestCode, resultCode, data);

		if (markController != null)
		{
			markController.onActivityResult(requestCode, resultCode, data);
		}
		else
		{
			AppLog.logMissing("markRepresentationController", "onActivityResult");
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (markController != null)
		{
			// Runs after the base resume so the controller refreshes against an already resumed
			// activity.
			markController.refreshOnResume();
		}
		else
		{
			AppLog.logMissing("markRepresentationController", "onResume");
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		if (markController != null)
		{
			// Runs on every start, including returns from other activities.
			markController.scrollToTopOnStart();
		}
		else
		{
			AppLog.logMissing("markRepresentationController", "onStart");
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void saveInstanceState(Bundle bundle_)
	{
		// A null bundle is skipped; otherwise the same keys onCreate reads are written.
		if (bundle_ == null)
		{
			return;
		}

		try
		{
			// The fields are assigned only in onCreate, so this saves the values the activity was
			// opened with; any exception stops the writes silently and leaves the keys written
			// before it.
			BundleUtils.putInt(bundle_, "mark_increment_id", markIncrementId);
			BundleUtils.putInt(bundle_, "mark_ser_id", markSerId);
			BundleUtils.putInt(bundle_, "mark_num_id", markNumId);
			// Element type and id are joined into one string, which onCreate splits again with
			// Element.parseRef.
			BundleUtils.putString(bundle_, "bundle_param_element", Element.formatRef(markElementType, markElementId));
			BundleUtils.putInt(bundle_, "mark_flag", markFlag);
			BundleUtils.putInt(bundle_, "mark_reminder", markReminder);
			BundleUtils.putString(bundle_, "mark_periodic_reminder", StringUtils.orDefault(markPeriodicReminder, ""));
			BundleUtils.putInt(bundle_, "mark_date_modify", markDateModify);
			BundleUtils.putString(bundle_, "mark_text", StringUtils.orDefault(markText, ""));
			BundleUtils.putInt(bundle_, "mark_folder_id", markFolderId);
		}
		catch (Exception e)
		{
		}

	}

	/**
	 * Required by View.OnClickListener; clicks reaching this activity do nothing.
	 */
	@Override
	public void onClick(View v)
	{
	}

	@Override
	public void onConfigurationChanged(Configuration options)
	{
		super.onConfigurationChanged(options);
		if (markController != null)
		{
			// Runs after the base class has handled the change.
			markController.onConfigChanged(options);
		}
		else
		{
			AppLog.logMissing("markRepresentationController", "onConfigurationChanged");
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		if (markController != null)
		{
			markController.onFocusGained(hasFocus);
		}
		else
		{
			AppLog.logMissing("markRepresentationController", "onWindowFocusChanged");
		}
	}

	@Override
	public void onBackIconClick()
	{
		if (markController != null)
		{
			// The toolbar back icon calls the controller's onBackPressed, while the hardware back
			// key below calls onBack.
			markController.onBackPressed();
		}
		else
		{
			AppLog.logMissing("markRepresentationController", "onBackIconClick");
		}
	}
	
	@Override
	public void onBackPressed()
	{
		if (markController != null)
		{
			// The superclass is not called, so leaving the screen is up to the controller, for
			// example through CloseListener and navigateBack.
			markController.onBack();
		}
		else
		{
			AppLog.logMissing("markRepresentationController", "onBackPressed");
		}
	}

	@Override
	public boolean handleMessage(Message message)
	{
		// Messages the base class handles stop here; only the rest reach the controller, and with
		// no controller the result is false.
		if (super.handleMessage(message) == true)
		{
			return true;
		}

		boolean result = false;
		if (markController != null)
		{
			result = markController.handleMessage(message);
		}
		else
		{
			AppLog.logMissing("markRepresentationController", "handleMessage");
		}

		return result;
	}

	@Override
	public void onKeyboardHide(int topOffset)
	{
		super.onKeyboardHide(topOffset);
		if (markController != null)
		{
			// The keyboard offset is passed to the controller's onTrimMemoryLevel after the base
			// class has handled it.
			markController.onTrimMemoryLevel(topOffset);
		}
		else
		{
			AppLog.logMissing("markRepresentationController", "beforeKeyboardHide");
		}
	}

	@Override
	public void onKeyboardShow(int topOffset)
	{
		super.onKeyboardShow(topOffset);
		if (markController != null)
		{
			// The keyboard offset is passed to the controller's onMenuClosed after the base class
			// has handled it.
			markController.onMenuClosed(topOffset);
		}
		else
		{
			AppLog.logMissing("markRepresentationController", "beforeKeyboardShow");
		}
	}

	@Override
	public String getDebugState()
	{
		// Example: increment 42, ser 7, num 3, element type 1 and id 15, folder -1 give
		// "MarkEditActivity>markIncrementId=42;markSerId=7;markNumId=3;markEl=1:15;markFolderId=-1".
		return String.format("MarkEditActivity>markIncrementId=%d;markSerId=%d;markNumId=%d;markEl=%d:%d;markFolderId=%d", markIncrementId, markSerId, markNumId, markElementType, markElementId, markFolderId);
	}


	public static String describeMark(int increment_id)
	{
		// Static so that a tag can be built from an increment id without an activity instance;
		// getMarkTag uses it.
		return String.format("mark=%d", Integer.valueOf(increment_id));
	}




	@Override
	public String getElementInfo(AppLog.ElementRef ref)
	{
		String imagesXml = null;

		if (markController != null)
		{
			// The AppLog reference is copied field by field into the AppUtils type the controller
			// expects; with no controller the result is "".
			imagesXml = markController.getImagesXmlFor(new AppUtils.ElementRef(ref.type, ref.id));
		}
		else
		{
			AppLog.logMissing("markRepresentationController", "getInfoForRVSID");
			imagesXml = "";
		}

		return imagesXml;
	}
}
