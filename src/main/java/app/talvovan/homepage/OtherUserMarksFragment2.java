/*
 * Shows the marks of one element that belongs to another user, and hands almost all of the work to
 * an ElementMarksController. newInstance packs an element reference string, a folder id, a search
 * string and the starting mark ids into the fragment arguments. initAllViews reads them back and
 * builds the controller with callbacks for element requests, permission requests, refresh notices,
 * the window size and element links. It then looks up every view in the inflated layout and passes
 * them all to bindViews. Most lifecycle, permission, activity-result, back and message events go
 * to the controller when it exists and are logged as warnings when it does not. saveViewState and
 * applySavedState carry the element reference and folder id across a Bundle.
 */
package app.talvovan.homepage;

import android.Manifest;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.adapter.ElementNavigationParams;
import app.animation.BundleUtils;
import callbacks.ElementCallback;
import model.Element;
import app.element.ui.ElementMarksController;
import app.animation.AppLog;
import text.StringUtils;

import ru.talvovan.app_288000054413.BaseActivity;
import ru.talvovan.app_288000054413.OtherUserActivity;
import ru.talvovan.app_288000054413.R;
import ru.talvovan.app_288000054413.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000054413.utils.FlowLayout;

/**
 * The controller is created once per cached view, and the public methods below only forward to it,
 * so they are all no-ops until initAllViews has run with a non-null root.
 */
public class OtherUserMarksFragment2 extends BaseFragment implements View.OnClickListener {

    /**
     * Stays null until initAllViews gets a non-null root view; every method that uses it checks
     * for null first.
     */
    private ElementMarksController controller;
    /**
     * Stops initAllViews from building a second controller for the same cached view; onCreateView
     * clears it only when it inflates a fresh layout.
     */
    private boolean viewsInitialized = false;
    /**
     * The ids below use -1 to mean "not set"; initAllViews resets all of them before it reads the
     * arguments.
     */
    private int elementId = -1;
    private int ownerId = -1;
    private int folderId = -1;
    private int startSerId = -1;
    private int startNumId = -1;
    private int startIncrementId = -1;

    /**
     * Builds the key from the owner and element ids, so ownerId 5 and elementId 12 give
     * "5:12=marks"; getScreenName returns this key.
     */
    public static String formatMarksKey(int ownerId, int elementId){
        return String.format("%d:%d=marks",ownerId,elementId);
    }

    /**
     * With null params the bundle stays empty, so every later read falls back to its default. The
     * keys written here must match the ones initAllViews and applySavedState read.
     */
    public static OtherUserMarksFragment2 newInstance(ElementNavigationParams.MarksSearchParamsEntry params) {
		Bundle args = new Bundle();
        if(params != null) {
            args.putString("bundle_param_element", params.element);
            args.putString("marks_try_open_reminder", params.tryOpenReminder);
            args.putString("marks_search_string", params.searchString);
            args.putInt("marks_folder_id", params.folderId);
            args.putInt("start_mark_increment_id", params.startMarkIncrementId);
            args.putInt("start_mark_ser_id", params.startMarkSerId);
            args.putInt("start_mark_num_id", params.startMarkNumId);
        }
        OtherUserMarksFragment2 fragment = new OtherUserMarksFragment2();
		fragment.setArguments(args);
		return fragment;
	}

    /**
     * Reads the folder from the controller rather than the folderId field, because the controller
     * follows folder changes after creation; it is -1 before initAllViews runs.
     */
    public int getCurrentFolderId(){
        return controller!=null? controller.getCurrentFolderId(): -1;
    }

    public int getElementId(){
        return elementId;
    }

    /**
     * Runs once per inflated view. It reads the arguments, creates the controller with its
     * callbacks, then binds every layout view to it, and only then sets viewsInitialized.
     */
    public void initAllViews(View root, Bundle savedInstanceState) {
        AppLog.trace("MARKSTEST","initAllViews ->");
        if (viewsInitialized){
            return;
        }
        if(root == null){
			return;
		}
        // Clears values from any earlier call, so that when args is null the controller gets -1
        // for every id and an empty search string.
        elementId =-1;
        ownerId = -1;
        folderId = -1;
        startSerId = -1; startNumId = -1; startIncrementId = -1;
		Bundle args = resolveArgs(savedInstanceState);

        boolean tryOpenReminder = false;
        String searchString = "";
        AppLog.ElementRef startMessageRef = null;
        if(args != null){
            // The element reference string holds both ids: first is taken as the owner and second
            // as the element.
            AppLog.ElementRef elRef = Element.parseElementRef(BundleUtils.getString(args,"bundle_param_element",""));
            ownerId = elRef.first;
            elementId = elRef.second;
            tryOpenReminder = BundleUtils.getBoolean(args,"marks_try_open_reminder", false);
            searchString = BundleUtils.getString(args,"marks_search_string","");
            folderId = BundleUtils.getInt(args,"marks_folder_id", -1);
            startSerId = BundleUtils.getInt(args,"start_mark_ser_id",-1);
            startNumId = BundleUtils.getInt(args,"start_mark_num_id",-1);
            // A start mark is passed only when both ids are non-negative; for example, ser 3 with
            // num -1 gives null, and the controller gets no starting mark.
            startMessageRef = (startSerId >= 0 && startNumId >= 0)?new AppLog.ElementRef(startSerId, startNumId):null;
            startIncrementId = BundleUtils.getInt(args,"start_mark_increment_id", -1);
        }

        // The same 18 is passed here and used as the request code in requestPermission below. The
        // result reaches the controller through onRequestPermissionsResult with that code
        // unchanged.
        controller = new ElementMarksController(getHostActivity(), this,
                elementId, ownerId, folderId,
                startMessageRef, startIncrementId, tryOpenReminder,
                searchString, 18,
                new ElementCallback() {
                    @Override
                    public void onElement(Element el, int viewMode) {
                        // Null elements are dropped; any other element is passed to
                        // registerRequest with the fixed value 3.
                        if (el != null){
                            registerRequest(el, 3);
                        }
                    }
                },
                new ElementMarksController.PermissionRequester() {
                    @Override
                    public void requestPermission() {
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 18);
                    }
                },
                new ElementMarksController.RefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Passes this fragment's tag to notifyText, which lets the host react to
                        // the controller's refresh.
                        notifyText(getTag());
                    }
                },
				new ElementMarksController.WindowSizeProvider() {
					@Override
					public Point getSize() {
						// Lets the controller size its views from the host's window without
						// holding a reference to the fragment.
						return OtherUserMarksFragment2.this.getWindowSize();
					}
				},
				new ElementMarksController.ElementLinkListener() {
					@Override
					public void onElementLink(int dstOwnerId, int dstElementId) {
						// A link that points back to the element already shown does not open a
						// second marks screen. Inside an OtherUserActivity that has a
						// representation controller, it launches the user-info tab instead, and in
						// any other host it does nothing.
						if(ownerId == dstOwnerId && elementId == dstElementId) {
							BaseActivity activity = getHostActivity();
							if(activity != null && activity instanceof OtherUserActivity) {
								OtherUserActivity oua = (OtherUserActivity)activity;
								if(oua.representationController != null) {
									String title = StringUtils.getString(activity, R.string.action_other_user_info);
									oua.representationController.launchTab(title, null, false);
								}
							}
						}
						else BaseActivity.openElementMarks(OtherUserMarksFragment2.this.getHostActivity(), dstElementId, dstOwnerId);
					}
				});



        AppLog.trace("MARKSTEST","initAllViews findViewById>");


		// Each cast assumes the view type in the layout: a type mismatch throws
		// ClassCastException, while a missing id passes null on to bindViews.
		LinearLayout otherUserMarksAlarmsLayout = (LinearLayout)root.findViewById(R.id.otherUserMarksAlarmsLayout);
		ImageView otherUserMarksAlarmImage = (ImageView)root.findViewById(R.id.otherUserMarksAlarmImage);
		TextView otherUserMarksAlarmCaption = (TextView)root.findViewById(R.id.otherUserMarksAlarmCaption);
		RelativeLayout otherUserMarksAlarmAnimationLayout = (RelativeLayout)root.findViewById(R.id.otherUserMarksAlarmAnimationLayout);
		TextView otherUserMarksAlarmAnimationCountText = (TextView)root.findViewById(R.id.otherUserMarksAlarmAnimationCountText);
		LinearLayout otherUserMarksBaseLayout = (LinearLayout)root.findViewById(R.id.otherUserMarksBaseLayout);
		LinearLayout otherUserMarksFilterLayout = (LinearLayout)root.findViewById(R.id.otherUserMarksFilterLayout);
		LinearLayout otherUserMarksDropFiltersImgLayout = (LinearLayout)root.findViewById(R.id.otherUserMarksDropFiltersImgLayout);
		ImageView otherUserMarksDropFiltersImg = (ImageView)root.findViewById(R.id.otherUserMarksDropFiltersImg);
		LinearLayout otherUserMarksColorFilterLayout = (LinearLayout)root.findViewById(R.id.otherUserMarksColorFilterLayout);
		Spinner otherUserMarksColorFilter = (Spinner)root.findViewById(R.id.otherUserMarksColorFilter);
		ImageView otherUserMarksColorFilterImage = (ImageView)root.findViewById(R.id.otherUserMarksColorFilterImage);
		LinearLayout otherUserMarksReminderFilterLayout = (LinearLayout)root.findViewById(R.id.otherUserMarksReminderFilterLayout);
		Spinner otherUserMarksReminderFilter = (Spinner)root.findViewById(R.id.otherUserMarksReminderFilter);
		ImageView otherUserMarksReminderFilterImage = (ImageView)root.findViewById(R.id.otherUserMarksReminderFilterImage);
		LinearLayout otherUserMarksSearchBtnLay = (LinearLayout)root.findViewById(R.id.otherUserMarksSearchBtnLay);
		ImageView otherUserMarksSearchBtnFromFilters = (ImageView)root.findViewById(R.id.otherUserMarksSearchBtnFromFilters);
		LinearLayout otherUserMarksSearchLayout = (LinearLayout)root.findViewById(R.id.otherUserMarksSearchLayout);
		ImageView otherUserMarksSearchBtn = (ImageView)root.findViewById(R.id.otherUserMarksSearchBtn);
		LinearLayout otherUserMarksSearchEditLayout = (LinearLayout)root.findViewById(R.id.otherUserMarksSearchEditLayout);
		EditText otherUserMarksSearchText = (EditText)root.findViewById(R.id.otherUserMarksSearchText);
		ImageView otherUserMarksSearchProgress = (ImageView)root.findViewById(R.id.otherUserMarksSearchProgress);
		LinearLayout otherUserMarksSearchBtnDefaultLayout = (LinearLayout)root.findViewById(R.id.otherUserMarksSearchBtnDefaultLayout);
		ImageView otherUserMarksSearchBtnDefault = (ImageView)root.findViewById(R.id.otherUserMarksSearchBtnDefault);
		LinearLayout otherUserMarksSearchNavigationLayout = (LinearLayout)root.findViewById(R.id.otherUserMarksSearchNavigationLayout);
		TextView otherUserMarksSearchNavigationText = (TextView)root.findViewById(R.id.otherUserMarksSearchNavigationText);
		ImageView otherUserMarksSearchNavigationNextBtn = (ImageView)root.findViewById(R.id.otherUserMarksSearchNavigationNextBtn);
		ImageView otherUserMarksSearchNavigationPrevBtn = (ImageView)root.findViewById(R.id.otherUserMarksSearchNavigationPrevBtn);
		LinearLayout otherUserMarksSearchCloseLay = (LinearLayout)root.findViewById(R.id.otherUserMarksSearchCloseLay);
		ImageView otherUserMarksSearchClose = (ImageView)root.findViewById(R.id.otherUserMarksSearchClose);
		ScrollView otherUserMarksNoMarksScrollView = (ScrollView)root.findViewById(R.id.otherUserMarksNoMarksScrollView);
		LinearLayout otherUserMarksNoMarksTotalLayout = (LinearLayout)root.findViewById(R.id.otherUserMarksNoMarksTotalLayout);
		LinearLayout otherUserMarksNoMarksCaptionTopLayout = (LinearLayout)root.findViewById(R.id.otherUserMarksNoMarksCaptionTopLayout);
		LinearLayout otherUserMarksNoMarksReminderLayout = (LinearLayout)root.findViewById(R.id.otherUserMarksNoMarksReminderLayout);
		TextView otherUserMarksNoMarksReminderMessage = (TextView)root.findViewById(R.id.otherUserMarksNoMarksReminderMessage);
		TextView otherUserMarksNoMarksReminderButtonHide = (TextView)root.findViewById(R.id.otherUserMarksNoMarksReminderButtonHide);
		TextView otherUserMarksNoMarksCaptionText = (TextView)root.findViewById(R.id.otherUserMarksNoMarksCaptionText);
		LinearLayout otherUserMarksNoMarksAddMarkLayout = (LinearLayout)root.findViewById(R.id.otherUserMarksNoMarksAddMarkLayout);
		TextView otherUserMarksNoMarksAddMarkAddText = (TextView)root.findViewById(R.id.otherUserMarksNoMarksAddMarkAddText);
		LinearLayout otherUserMarksNoMarksDummyBottomLayout = (LinearLayout)root.findViewById(R.id.otherUserMarksNoMarksDummyBottomLayout);
		TextView otherUserMarksNoMarksCaptionTextInvisible = (TextView)root.findViewById(R.id.otherUserMarksNoMarksCaptionTextInvisible);
		LinearLayout otherUserMarksListViewLayout = (LinearLayout)root.findViewById(R.id.otherUserMarksListViewLayout);
		LinearLayout otherUserMarksListViewUpFolderLayout = (LinearLayout)root.findViewById(R.id.otherUserMarksListViewUpFolderLayout);
		LinearLayout otherUserMarksListViewCopyCutLayout = (LinearLayout)root.findViewById(R.id.otherUserMarksListViewCopyCutLayout);
		ListView otherUserMarksListView = (ListView)root.findViewById(R.id.otherUserMarksListView);
		LinearLayout otherUserMarksSendMarkPanel = (LinearLayout)root.findViewById(R.id.otherUserMarksSendMarkPanel);
		Spinner otherUserMarksDummySpinner = (Spinner)root.findViewById(R.id.otherUserMarksDummySpinner);
		ImageButton otherUserMarksBtnFlag = (ImageButton)root.findViewById(R.id.otherUserMarksBtnFlag);
		ImageButton otherUserMarksBtnReminder = (ImageButton)root.findViewById(R.id.otherUserMarksBtnReminder);
		LinearLayout otherUserMarksMarkTextLayout = (LinearLayout)root.findViewById(R.id.otherUserMarksMarkTextLayout);
		EditTextWithKeyPrelistener otherUserMarksMarkText = (EditTextWithKeyPrelistener)root.findViewById(R.id.otherUserMarksMarkText);
		ImageView otherUserMarksMenuImg = (ImageView)root.findViewById(R.id.otherUserMarksMenuImg);
		LinearLayout otherUserMarksBtnSendLayout = (LinearLayout)root.findViewById(R.id.otherUserMarksBtnSendLayout);
		ImageView otherUserMarksBtnSend = (ImageView)root.findViewById(R.id.otherUserMarksBtnSend);
		TextView otherUserMarksSendMarkPanelReminderText = (TextView)root.findViewById(R.id.otherUserMarksSendMarkPanelReminderText);
		ScrollView otherUserMarksSendAttachmentsScrollView = (ScrollView)root.findViewById(R.id.otherUserMarksSendAttachmentsScrollView);
		FlowLayout otherUserMarksSendAttachmentsPanel = (FlowLayout)root.findViewById(R.id.otherUserMarksSendAttachmentsPanel);
		ImageView otherUserMarksAddMarkImg = (ImageView)root.findViewById(R.id.otherUserMarksAddMarkImg);
		LinearLayout oneElementMarksFragmentPreloaderLayout = (LinearLayout)root.findViewById(R.id.oneElementMarksFragmentPreloaderLayout);
		ImageView oneElementMarksFragmentPreloaderImageView = (ImageView)root.findViewById(R.id.oneElementMarksFragmentPreloaderImageView);
		LinearLayout otherUserMarksFavoriteLayout = (LinearLayout)root.findViewById(R.id.otherUserMarksFavoriteLayout);
		ImageView otherUserMarksFavoriteImg = (ImageView)root.findViewById(R.id.otherUserMarksFavoriteImg);


        // Many parameters share a type, so the order here must match bindViews' parameter list
        // exactly, or views land in the wrong slots with no compile error; one slot gets null.
        controller.bindViews(
        		otherUserMarksAlarmsLayout,
				otherUserMarksAlarmImage,
				otherUserMarksAlarmCaption,
				otherUserMarksAlarmAnimationLayout,
				otherUserMarksAlarmAnimationCountText,
				otherUserMarksBaseLayout,
				otherUserMarksFilterLayout,
				otherUserMarksDropFiltersImgLayout,
				otherUserMarksDropFiltersImg,
				otherUserMarksColorFilterLayout,
				otherUserMarksColorFilter,
				otherUserMarksColorFilterImage,
				otherUserMarksReminderFilterLayout,
				otherUserMarksReminderFilter,
				otherUserMarksReminderFilterImage,
				otherUserMarksSearchBtnLay,
				otherUserMarksSearchBtnFromFilters,
				otherUserMarksSearchLayout,
				otherUserMarksSearchBtn,
				otherUserMarksSearchEditLayout,
				otherUserMarksSearchText,
				otherUserMarksSearchProgress,
				otherUserMarksSearchBtnDefaultLayout,
				otherUserMarksSearchBtnDefault,
				otherUserMarksSearchNavigationLayout,
				otherUserMarksSearchNavigationText,
				otherUserMarksSearchNavigationNextBtn,
				otherUserMarksSearchNavigationPrevBtn,
				otherUserMarksSearchCloseLay,
				otherUserMarksSearchClose,
				otherUserMarksNoMarksScrollView,
				otherUserMarksNoMarksTotalLayout,
				otherUserMarksNoMarksCaptionTopLayout,
				otherUserMarksNoMarksReminderLayout,
				otherUserMarksNoMarksReminderMessage,
				otherUserMarksNoMarksReminderButtonHide,
				otherUserMarksNoMarksCaptionText,
				otherUserMarksNoMarksAddMarkLayout,
				otherUserMarksNoMarksAddMarkAddText,
				otherUserMarksNoMarksDummyBottomLayout,
				otherUserMarksNoMarksCaptionTextInvisible,
				otherUserMarksListViewLayout,
				otherUserMarksListViewUpFolderLayout,
				otherUserMarksListViewCopyCutLayout,
				otherUserMarksListView,
				otherUserMarksSendMarkPanel,
				otherUserMarksDummySpinner,
				otherUserMarksBtnFlag,
				otherUserMarksBtnReminder,
				otherUserMarksMarkTextLayout,
				otherUserMarksMarkText,
				otherUserMarksMenuImg,
				otherUserMarksBtnSendLayout,
				otherUserMarksBtnSend,
				otherUserMarksSendMarkPanelReminderText,
				otherUserMarksSendAttachmentsScrollView,
				otherUserMarksSendAttachmentsPanel,
				null,
				otherUserMarksAddMarkImg,
				oneElementMarksFragmentPreloaderLayout,
				oneElementMarksFragmentPreloaderImageView,
				otherUserMarksFavoriteLayout,
				otherUserMarksFavoriteImg);



        AppLog.trace("MARKSTEST","initAllViews setViews<");
        // Set only after binding finishes, so an exception earlier in this method leaves the flag
        // false and a later call runs the setup again.
        viewsInitialized = true;
        AppLog.trace("MARKSTEST","initAllViews <");
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Does nothing before the controller exists.
	 */
	public void refreshMarks(){
        if(controller != null){
            controller.refreshMarks();
        }
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// The first call inflates the layout and builds the controller. Later calls reuse the
		// cached view after detachView, so the controller and its bound views stay alive across
		// view recreation.
		if(getCachedView() == null) {
			View viewForFragment = inflater.inflate(R.layout.other_user_marks_fragment_layout, container, false);
			// Cleared so that initAllViews runs for this new view and not only for the first one.
			viewsInitialized = false;
            setCachedView(viewForFragment);
            initAllViews(viewForFragment, savedInstanceState);
		}
		else {
            detachView();
		}
		return getCachedView();
	}

    public void showCreateFolderDialog(){
        if(controller != null){
            controller.showCreateFolderDialog();
        }
        else AppLog.warn("elementMarksRepresentationController","user.showCreateFolderDialog");
    }

    @Override
	public void onPause() {
		super.onPause();
		// super.onPause runs first, then the controller pauses.
		if(controller != null){
            controller.onPause();
        }
        else AppLog.warn("elementMarksRepresentationController","user.onPause");
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										int[] grantResults) {
		if(controller != null){
            // Every permission result is forwarded whatever its request code; nothing here checks
            // for the 18 used above.
            controller.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        else AppLog.warn("elementMarksRepresentationController","user.onRequestPermissionsResult");
	}

	@Override
	public void onResume() {
		super.onResume();
		if(controller != null){
            controller.onResume();
        }
        else AppLog.warn("elementMarksRepresentationController","user.onResume");
	}


	@Override
	public void onStart() {
		super.onStart();
		if(controller != null){
			controller.onStart();
        }
        else AppLog.warn("elementMarksRepresentationController","user.onStart");
	}

	@Override
	public void onStop() {
		super.onStop();
        if(controller != null){
			controller.onStop();
        }
        else AppLog.warn("elementMarksRepresentationController","user.onStop");
	}

	@Override
	public void onKeyboardHidden(int keyboardHeight){
		super.onKeyboardHidden(keyboardHeight);
	}

	@Override
	public void saveViewState(Bundle outState){
		// Writes only the element reference and the current folder; the search string and reminder
		// flag are not saved here.
		if(outState == null){
			return;
		}
		try {
			// Any exception while building or storing is swallowed, which can leave the bundle
			// with only some of the keys.
			String elementString = Element.buildElementString(ownerId, elementId);
			BundleUtils.putString(outState,"bundle_param_element", elementString);
			// Saves the controller's live folder, or -1 when there is no controller.
			BundleUtils.putInt(outState,"marks_folder_id", getCurrentFolderId());
		}catch(Exception e){}
	}

    @Override
    protected void  applySavedState(Bundle savedState){
        // Each key below is applied only when the bundle reports it found, so missing keys keep
        // the current values.
        super.applySavedState(savedState);
        if(savedState == null){
            return;
        }
        BundleUtils.Result val;
        String defValue = "";
        // The default is the current ids' key when both are valid, else an empty string; the found
        // check decides whether the value is used.
        if(elementId >= 0 && ownerId >= 0){
            defValue = Element.buildElementKey(ownerId,elementId);
        }
        val = BundleUtils.readString(savedState, "bundle_param_element", defValue);
        if(val != null && val.found){
            String elementString = val.stringValue;
            // Updates the fragment's ids and then assigns the controller's public fields directly;
            // nothing here reloads the marks.
            AppLog.ElementRef ref = Element.parseElementRef(elementString);
            ownerId = ref.first;
            elementId = ref.second;
            if(controller != null){
                controller.ownerId = ownerId;
                controller.elementId = elementId;
            }
        }
        val = BundleUtils.readBoolean(savedState, "marks_try_open_reminder", false);
        if(val != null && val.found){
            boolean tryOpenReminder = val.booleanValue;
            if(controller != null){
                controller.setTryOpenReminder(tryOpenReminder);
            }
        }
        val = BundleUtils.readString(savedState, "marks_search_string", "");
        if(val != null && val.found){
            String searchString = val.stringValue;
            if(controller != null){
                controller.setSearchString(searchString);
            }
        }
        // Falls back to the current folderId; a found value replaces both the field and the
        // controller's folder.
        val = BundleUtils.readInt(savedState, "marks_folder_id", folderId);
        if(val != null && val.found){
            int newFolderId = val.intValue;
            folderId = newFolderId;
            if(controller != null){
                controller.folderId = newFolderId;
            }
        }
    }

    @Override
	public String getScreenName() {
		// Uses the controller's ids, which applySavedState keeps equal to the fragment's; returns
		// an empty string before the controller exists.
		if(controller != null){
			return formatMarksKey(controller.ownerId,controller.elementId);
		}
		else AppLog.warn("elementMarksRepresentationController","user.getActivityInfoForLast");
		return "";
	}

    public int getOwnerId(){
        return ownerId;
    }


	@Override
	public String describe() {
		// For owner 5 and element 12 this returns "OtherUserMarksFragment>5:12", built from the
		// fragment's fields, not the controller's.
		String format = ("OtherUserMarksFragment>%s");
		String sfmt = String.format("%d:%d",ownerId,elementId);
		return String.format(format,sfmt);
	}

	@Override
	public boolean canNavigateBack() {
        if(controller != null){
            // The controller gets the back press first; when it returns true, the base class is
            // not asked.
            if(controller.handleBackPressed()) return true;
        }
        else AppLog.warn("elementMarksRepresentationController","user.handleBackPressed");
		return super.canNavigateBack();
	}

	@Override
	public boolean handleMessage(Message msg) {
        if(controller != null){
            // The controller's answer decides whether the message counts as handled; with no
            // controller, false is returned.
            return controller.handleMessage(msg);
        }
        else AppLog.warn("elementMarksRepresentationController","user.handleMessage");
		return false;
	}

	@Override
	public void onMessageResult(boolean waitingTransferIncrements) {
        // Unlike the other forwarders, this one logs nothing when the controller is missing.
        if(controller != null){
            controller.onMessageResult(waitingTransferIncrements);
        }
	}

    /**
     * Forwards the mark id so the controller can change its filters and show that mark; does
     * nothing before initialization except log a warning.
     */
    public void changeFiltersForMarkToBeVisible(int markSer){
        if(controller != null){
            controller.changeFiltersForMarkToBeVisible(markSer);
        }
        else AppLog.warn("elementMarksRepresentationController","user.changeFiltersForMarkToBeVisible");
    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }


    /**
     * The base class handles the result first, then the controller receives every result, whatever
     * its request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(controller != null){
            controller.onActivityResult(requestCode, resultCode, data);
        }
        else AppLog.warn("elementMarksRepresentationController","user.onActivityResult");
    }
}
