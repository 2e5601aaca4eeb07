/*
 * Shows and manages the marks of one element, identified by a series and number pair, by handing
 * nearly all of the work to an ElementMarksController. newInstance packs the navigation parameters
 * into an argument bundle. onCreateView inflates the layout once, caches it and calls initViews.
 * initViews reads those arguments, builds the controller with callbacks back into this fragment,
 * looks up every view and passes them to bindViews. Most lifecycle, permission, activity-result,
 * message and back-press events are then forwarded to the controller, guarded by a null check
 * because the controller exists only after initViews has run. saveViewState and applySavedState
 * carry the element and folder id across recreation and copy restored values straight into the
 * controller.
 */
package app.talvovan.homepage;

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
import model.Element;
import callbacks.ElementCallback;
import app.element.ui.ElementMarksController;
import text.StringUtils;
import app.animation.AppLog;

import ru.talvovan.app_288000054413.BaseActivity;
import ru.talvovan.app_288000054413.OneElementActivity;
import ru.talvovan.app_288000054413.R;
import ru.talvovan.app_288000054413.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000054413.utils.FlowLayout;

/**
 * Holds the element identity, folder and start-mark values read from the arguments. Every
 * forwarding method checks marksController for null and, in most cases, logs a missing-object
 * message instead of throwing.
 */
public class OtherUserMarksFragment extends BaseFragment implements View
        .OnClickListener {

    /**
     * Stops initViews from binding the same layout twice. onCreateView clears it when it inflates a fresh
     * layout, and initViews sets it only after bindViews returns, so an exception part-way leaves
     * it false.
     */
    private boolean viewsBound = false;
    /**
     * Element number and series stay -1 until initViews reads the arguments. applySavedState may
     * overwrite them later and treats a negative value as unset. describe prints them as they are.
     */
    private int elementNumber = -1;
    private int elementSeries = -1;
    /**
     * Starts as the "marks_folder_id" argument. applySavedState can replace it and then copies the
     * new value into the controller, so the two stay equal.
     */
    private int folderId = -1;
    /**
     * These three keep the start-mark arguments. A start mark reference is built only when both
     * the series and number ids are zero or greater.
     */
    private int startMarkSerId = -1;
    private int startMarkNumId = -1;
    private int startMarkIncrementId = -1;

    /**
     * Created inside initViews. It stays null if onCreateView never inflated a layout or initViews
     * returned early, which is why every caller checks it first.
     */
    private ElementMarksController marksController;



    /**
     * Builds the key that getScreenName returns. For example, docSerId 3 and docNumId 17 give
     * "3:17=marks".
     */
    public static String formatMarkKey(int docSerId, int docNumId) {
        return String.format("%d:%d=marks", docSerId, docNumId);
    }

    /**
     * A null paramEntry leaves the argument bundle empty, so initViews reads only its fallback
     * defaults. Each key written here must match the key read in initViews.
     */
    public static OtherUserMarksFragment newInstance(ElementNavigationParams.MarksSearchParamsEntry paramEntry) {
        Bundle arguments = new Bundle();
        {
            if(paramEntry!=null) {
                arguments.putString("bundle_param_element", paramEntry.element);
                arguments.putString("marks_try_open_reminder", paramEntry.tryOpenReminder);
                arguments.putString("marks_search_string", paramEntry.searchString);
                arguments.putInt("marks_folder_id", paramEntry.folderId);
                arguments.putInt("start_mark_increment_id", paramEntry.startMarkIncrementId);
                arguments.putInt("start_mark_ser_id", paramEntry.startMarkSerId);
                arguments.putInt("start_mark_num_id", paramEntry.startMarkNumId);
            }
        }
        // The arguments are attached before the instance is returned, so they are present when the
        // fragment later creates its view.
        OtherUserMarksFragment instance = new OtherUserMarksFragment();
        instance.setArguments(arguments);
        return instance;
    }



    /**
     * Runs once per inflated layout. The order is: reset the fields, parse the arguments, build
     * the controller, find the views, call bindViews, then set the flag. A null rootView returns
     * before any state changes.
     */
    public void initViews(View rootView, Bundle savedInstanceState) {
        if (this.viewsBound) {
            return;
        }
        if (rootView == null) {
            return;
        }
        // Resetting to -1 means values left over from an earlier layout never mix with the
        // arguments read now.
        this.elementNumber = -1;
        this.elementSeries = -1;
        this.folderId = -1;
        this.startMarkSerId = -1;
        this.startMarkNumId = -1;
        this.startMarkIncrementId = -1;
        boolean isTryOpenReminder = false;
        int numId = -1;
        String markSearchString = "";
        AppLog.ElementRef startMark = null;
        // When arg is null, the controller receives -1 for every id, a null start mark, false and
        // an empty search string.
        Bundle arg = resolveArgs(savedInstanceState);
        if(arg!=null) {
            AppLog.ElementRef element = Element.parseRef(BundleUtils.getString(arg, "bundle_param_element", ""));
            this.elementSeries = element.series;
            this.elementNumber = element.number;

            isTryOpenReminder = BundleUtils.getBoolean(arg, "marks_try_open_reminder", false);

            markSearchString = BundleUtils.getString(arg, "marks_search_string", "");

            this.folderId = BundleUtils.getInt(arg, "marks_folder_id", -1);

            this.startMarkSerId = BundleUtils.getInt(arg, "start_mark_ser_id", -1);
            // numId and the field get the same value. For example, ser 2 with num 5 gives a start
            // mark of (2, 5), while ser 2 with num -1 leaves startMark null.
            numId = this.startMarkNumId = BundleUtils.getInt(arg, "start_mark_num_id", -1);
            if (this.startMarkSerId >= 0 && numId >= 0) {
                startMark = new AppLog.ElementRef(this.startMarkSerId, numId);
            }
            this.startMarkIncrementId = BundleUtils.getInt(arg, "start_mark_increment_id", -1);
        }

        // The controller has to exist before bindViews below, which hands it every view. The 15
        // passed here is the same value requestPermission (below) uses as the request code for
        // the storage permission, and the grant results come back to the controller through
        // onRequestPermissionsResult.
        this.marksController = new ElementMarksController(getHostActivity(), this, this.elementNumber, this.elementSeries, this.folderId, startMark, this.startMarkIncrementId, isTryOpenReminder, markSearchString, 15, new ElementCallback() {
            @Override
            public void onElement(Element element, int requestCode) {
                // Null elements are ignored. A non-null element is registered with the fixed code
                // 3, not with the requestCode argument.
                if (element != null) {
                    registerRequest(element, 3);
                }
            }
        }, new ElementMarksController.ReadPermissionRequester() {
            @Override
            public void requestPermission() {
                // Calling the fragment's own requestPermissions makes Android send the result to
                // this fragment rather than to the host activity.
                OtherUserMarksFragment.this.requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 15);
            }
        }, new ElementMarksController.ViewNotifier() {
            @Override
            public void notifyView() {
                // The fragment's tag identifies which view the notification is for.
                notifyText(getTag());
            }
        }, new ElementMarksController.WindowSizeProvider() {
            @Override
            public Point getWindowSize() {
                // Returns the fragment's own window size so the controller never needs a reference
                // to the display.
                return OtherUserMarksFragment.this.getWindowSize();
            }
        }, new ElementMarksController.ElementSelectionListener() {
            @Override
            public void onElementSelected(int elementSeries, int elementNumber) {
                // When the selected pair matches this fragment's element, the host switches to its
                // info tab instead of opening a new screen. For example, with this fragment on
                // 4:10, selecting 4:10 switches the tab and selecting 4:11 opens element 4:11.
                // Nothing happens on a match if the host is not a OneElementActivity or has no
                // elementController.
                if (OtherUserMarksFragment.this.elementSeries == elementSeries && OtherUserMarksFragment.this.elementNumber == elementNumber) {
                    BaseActivity host = OtherUserMarksFragment.this.getHostActivity();
                    if (host == null || !(host instanceof OneElementActivity) ||  ((OneElementActivity)OtherUserMarksFragment.this.getHostActivity()).elementController == null) {
                        return;
                    }

                    ((OneElementActivity)OtherUserMarksFragment.this.getHostActivity()).elementController.launchTab(StringUtils.getString(host, R.string.action_element_info), null, false);
                    return;
                }
                BaseActivity host = OtherUserMarksFragment.this.getHostActivity();
                // Note the argument order: openElement takes the number before the series.
                BaseActivity.openElement(host, elementNumber, elementSeries);
            }
        });

        // The lookups are grouped by screen area. bindViews takes them by position, so any new
        // view must be inserted at the matching place in its parameter list.
        LinearLayout alarmsLayout = rootView.findViewById(R.id.otherUserMarksAlarmsLayout);
        ImageView alarmImage = rootView.findViewById(R.id.otherUserMarksAlarmImage);
        TextView alarmCaption = rootView.findViewById(R.id.otherUserMarksAlarmCaption);
        RelativeLayout alarmAnimationLayout = rootView.findViewById(R.id.otherUserMarksAlarmAnimationLayout);
        TextView alarmAnimationCountText = rootView.findViewById(R.id.otherUserMarksAlarmAnimationCountText);

        LinearLayout baseLayout = rootView.findViewById(R.id.otherUserMarksBaseLayout);
        LinearLayout filterLayout = rootView.findViewById(R.id.otherUserMarksFilterLayout);
        LinearLayout dropFiltersImgLayout = rootView.findViewById(R.id.otherUserMarksDropFiltersImgLayout);
        ImageView dropFiltersImg = rootView.findViewById(R.id.otherUserMarksDropFiltersImg);

        LinearLayout colorFilterLayout = rootView.findViewById(R.id.otherUserMarksColorFilterLayout);
        Spinner colorFilter = rootView.findViewById(R.id.otherUserMarksColorFilter);
        ImageView colorFilterImage = rootView.findViewById(R.id.otherUserMarksColorFilterImage);

        LinearLayout reminderFilterLayout = rootView.findViewById(R.id.otherUserMarksReminderFilterLayout);
        Spinner reminderFilter = rootView.findViewById(R.id.otherUserMarksReminderFilter);
        ImageView reminderFilterImage = rootView.findViewById(R.id.otherUserMarksReminderFilterImage);

        LinearLayout searchBtnLay = rootView.findViewById(R.id.otherUserMarksSearchBtnLay);
        ImageView searchBtnFromFilters = rootView.findViewById(R.id.otherUserMarksSearchBtnFromFilters);

        LinearLayout searchLayout = rootView.findViewById(R.id.otherUserMarksSearchLayout);
        ImageView searchBtn = rootView.findViewById(R.id.otherUserMarksSearchBtn);

        LinearLayout searchEditLayout = rootView.findViewById(R.id.otherUserMarksSearchEditLayout);
        EditText searchText = rootView.findViewById(R.id.otherUserMarksSearchText);
        ImageView searchProgress = rootView.findViewById(R.id.otherUserMarksSearchProgress);

        LinearLayout searchBtnDefaultLayout = rootView.findViewById(R.id.otherUserMarksSearchBtnDefaultLayout);
        ImageView searchBtnDefault = rootView.findViewById(R.id.otherUserMarksSearchBtnDefault);

        LinearLayout searchNavigationLayout = rootView.findViewById(R.id.otherUserMarksSearchNavigationLayout);
        TextView searchNavigationText = rootView.findViewById(R.id.otherUserMarksSearchNavigationText);
        ImageView searchNavigationNextBtn = rootView.findViewById(R.id.otherUserMarksSearchNavigationNextBtn);
        ImageView searchNavigationPrevBtn = rootView.findViewById(R.id.otherUserMarksSearchNavigationPrevBtn);

        LinearLayout searchCloseLay = rootView.findViewById(R.id.otherUserMarksSearchCloseLay);
        ImageView searchClose = rootView.findViewById(R.id.otherUserMarksSearchClose);

        ScrollView noMarksScrollView = rootView.findViewById(R.id.otherUserMarksNoMarksScrollView);
        LinearLayout noMarksTotalLayout = rootView.findViewById(R.id.otherUserMarksNoMarksTotalLayout);
        LinearLayout noMarksCaptionTopLayout = rootView.findViewById(R.id.otherUserMarksNoMarksCaptionTopLayout);

        LinearLayout noMarksReminderLayout = rootView.findViewById(R.id.otherUserMarksNoMarksReminderLayout);
        TextView noMarksReminderMessage = rootView.findViewById(R.id.otherUserMarksNoMarksReminderMessage);
        TextView noMarksReminderButtonHide = rootView.findViewById(R.id.otherUserMarksNoMarksReminderButtonHide);

        TextView noMarksCaptionText = rootView.findViewById(R.id.otherUserMarksNoMarksCaptionText);
        LinearLayout noMarksAddMarkLayout = rootView.findViewById(R.id.otherUserMarksNoMarksAddMarkLayout);
        TextView noMarksAddMarkAddText = rootView.findViewById(R.id.otherUserMarksNoMarksAddMarkAddText);

        LinearLayout noMarksDummyBottomLayout = rootView.findViewById(R.id.otherUserMarksNoMarksDummyBottomLayout);
        TextView noMarksCaptionTextInvisible = rootView.findViewById(R.id.otherUserMarksNoMarksCaptionTextInvisible);

        LinearLayout listViewLayoutBase = rootView.findViewById(R.id.otherUserMarksListViewLayout);

        LinearLayout listViewUpFolderLayout = rootView.findViewById(R.id.otherUserMarksListViewUpFolderLayout);
        LinearLayout listViewCopyCutLayout = rootView.findViewById(R.id.otherUserMarksListViewCopyCutLayout);

        ListView listViewBase = rootView.findViewById(R.id.otherUserMarksListView);

        LinearLayout sendMarkPanelBase = rootView.findViewById(R.id.otherUserMarksSendMarkPanel);
        Spinner sendMarkPanelFolderSpinner = rootView.findViewById(R.id.otherUserMarksDummySpinner);

        ImageButton sendMarkPanelBtnFlag = rootView.findViewById(R.id.otherUserMarksBtnFlag);
        ImageButton sendMarkPanelBtnAlarm = rootView.findViewById(R.id.otherUserMarksBtnReminder);

        LinearLayout sendMarkPanelMarkTextLayout = rootView.findViewById(R.id.otherUserMarksMarkTextLayout);
        EditTextWithKeyPrelistener sendMarkPanelMarkText = rootView.findViewById(R.id.otherUserMarksMarkText);

        ImageView sendMarkPanelMenuImg = rootView.findViewById(R.id.otherUserMarksMenuImg);

        LinearLayout sendMarkPanelBtnSendLayout = rootView.findViewById(R.id.otherUserMarksBtnSendLayout);
        ImageView sendMarkPanelBtnSend = rootView.findViewById(R.id.otherUserMarksBtnSend);

        TextView sendMarkPanelReminderText = rootView.findViewById(R.id.otherUserMarksSendMarkPanelReminderText);

        ScrollView sendMarkAttachmentsScrollView = rootView.findViewById(R.id.otherUserMarksSendAttachmentsScrollView);
        FlowLayout sendMarkAttachmentsPanel = rootView.findViewById(R.id.otherUserMarksSendAttachmentsPanel);

        ImageView addMarkBtnBase = rootView.findViewById(R.id.otherUserMarksAddMarkImg);

        LinearLayout preloaderLayout = rootView.findViewById(R.id.oneElementMarksFragmentPreloaderLayout);
        ImageView preloaderImageView = rootView.findViewById(R.id.oneElementMarksFragmentPreloaderImageView);

        LinearLayout favoriteLayout = rootView.findViewById(R.id.otherUserMarksFavoriteLayout);
        ImageView favoriteImg = rootView.findViewById(R.id.otherUserMarksFavoriteImg);

        // bindViews receives the views in the exact order the controller declares. The slot
        // between the attachments panel and the add-mark image is passed null.
        this.marksController.bindViews(alarmsLayout,
                                alarmImage,
                                alarmCaption,
                                alarmAnimationLayout,
                                alarmAnimationCountText,
                                baseLayout,
                                filterLayout,
                                dropFiltersImgLayout,
                                dropFiltersImg,
                                colorFilterLayout,
                                colorFilter,
                                colorFilterImage,
                                reminderFilterLayout,
                                reminderFilter,
                                reminderFilterImage,
                                searchBtnLay,
                                searchBtnFromFilters,
                                searchLayout,
                                searchBtn,
                                searchEditLayout,
                                searchText,
                                searchProgress,
                                searchBtnDefaultLayout,
                                searchBtnDefault,
                                searchNavigationLayout,
                                searchNavigationText,
                                searchNavigationNextBtn,
                                searchNavigationPrevBtn,
                                searchCloseLay,
                                searchClose,
                                noMarksScrollView,
                                noMarksTotalLayout,
                                noMarksCaptionTopLayout,
                                noMarksReminderLayout,
                                noMarksReminderMessage,
                                noMarksReminderButtonHide,
                                noMarksCaptionText,
                                noMarksAddMarkLayout,
                                noMarksAddMarkAddText,
                                noMarksDummyBottomLayout,
                                noMarksCaptionTextInvisible,
                                listViewLayoutBase,
                                listViewUpFolderLayout,
                                listViewCopyCutLayout,
                                listViewBase,
                                sendMarkPanelBase,
                                sendMarkPanelFolderSpinner,
                                sendMarkPanelBtnFlag,
                                sendMarkPanelBtnAlarm,
                                sendMarkPanelMarkTextLayout,
                                sendMarkPanelMarkText,
                                sendMarkPanelMenuImg,
                                sendMarkPanelBtnSendLayout,
                                sendMarkPanelBtnSend,
                                sendMarkPanelReminderText,
                                sendMarkAttachmentsScrollView,
                                sendMarkAttachmentsPanel,
                                null,
                                addMarkBtnBase,
                                preloaderLayout,
                                preloaderImageView,
                                favoriteLayout,
                                favoriteImg);

        this.viewsBound = true;
    }

    /**
     * Forwards to the controller. If the controller is missing, only a log line is written and no
     * dialog appears.
     */
    public void showCreateFolderDialog() {
        if(marksController!=null)
        {
            marksController.showCreateFolderDialog();
        }
        else {
            AppLog.logMissingObject("elementMarksRepresentationController", "showCreateFolderDialog");
        }
    }

    /**
     * super.onPause runs before the controller is told, and the same order is used in onResume,
     * onStart and onStop.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(marksController!=null) {
            marksController.onPause();
        }
        else {
            AppLog.logMissingObject("elementMarksRepresentationController", "onPause");
        }
    }

    /**
     * Every request code is passed on unchanged, together with its permissions and grant results.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(marksController!=null) {
            marksController.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        else {
            AppLog.logMissingObject("elementMarksRepresentationController", "onRequestPermissionsResult");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(marksController!=null) {
            marksController.onResume();
        }
        else {
            AppLog.logMissingObject("elementMarksRepresentationController", "onResume");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if(marksController!=null) {
            marksController.onStart();
        }
        else {
            AppLog.logMissingObject("elementMarksRepresentationController", "onStart");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if(marksController!=null) {
            marksController.onStop();
        }
        else {
            AppLog.logMissingObject("elementMarksRepresentationController", "onStop");
        }
    }

    /**
     * Only defers to the base class. The controller is not told that the keyboard was hidden.
     */
    @Override
    public void onKeyboardHidden(int pos) {
        super.onKeyboardHidden(pos);
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * Only the element and the folder id are written here. The folder id comes from the controller
     * and is -1 when there is none. Any exception is swallowed, so a failure after the first put
     * leaves just the element saved.
     */
    @Override
    public void saveViewState(Bundle savedInstanceState) {
        if(savedInstanceState==null) {
            return;
        }
        try
        {
            BundleUtils.putString(savedInstanceState, "bundle_param_element", Element.formatParam(this.elementSeries, this.elementNumber));
            BundleUtils.putInt(savedInstanceState, "marks_folder_id", getFolderId());

        }
        catch (Exception ex) {
            // saving the state is best-effort
        }
    }

    /**
     * Each key is applied only when readString, readBoolean or readInt reports it as found. If the
     * controller is null, the element and folder id still reach the fragment's fields, but the
     * reminder flag and the search string are dropped.
     */
    @Override
    protected void applySavedState(Bundle savedInstanceState) {
        super.applySavedState(savedInstanceState);
        if(savedInstanceState==null) {
            return;
        }
        // The fallback is the current element, formatted only when both parts are zero or greater.
        // Otherwise it is the empty string.
        String elementStr="";
        if(this.elementNumber>=0 && this.elementSeries>=0)
        {
            elementStr=Element.formatKey(this.elementSeries, this.elementNumber);
        }
        
        BundleUtils.Value param = BundleUtils.readString(savedInstanceState, "bundle_param_element", elementStr);
        if(param!=null && param.found) {
            AppLog.ElementRef element = Element.parseRef(param.stringValue);
            this.elementSeries = element.series;
            this.elementNumber = element.number;

            if(this.marksController!=null) {
                // The controller's public fields are set directly, so getScreenName sees the
                // restored element at once.
                this.marksController.elementSeries = this.elementSeries;
                this.marksController.elementNumber = this.elementNumber;
            }
        }

        param = BundleUtils.readBoolean(savedInstanceState, "marks_try_open_reminder", false);
        if(param!=null && param.found) {
            boolean tryOpenReminder = param.booleanValue;
            if(this.marksController!=null) {
                this.marksController.setTryOpenReminder(tryOpenReminder);
            }
        }


        param = BundleUtils.readString(savedInstanceState, "marks_search_string", "");
        if(param!=null && param.found) {
            String filterStr = param.stringValue;
            if(this.marksController!=null) {
                this.marksController.setSearchString(filterStr);
            }
        }


        // The current folderId is the fallback, so a missing key leaves the folder unchanged.
        BundleUtils.Value param_eid = BundleUtils.readInt(savedInstanceState, "marks_folder_id", folderId);
        if(param_eid!=null && param_eid.found) {
            int folderId = param_eid.intValue;
            this.folderId = folderId;
            if(this.marksController!=null) {
                this.marksController.folderId = this.folderId;
            }
        }


    }

    /**
     * The base class handles the result first, then the controller gets the same code, result and
     * intent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(this.marksController!=null) {
            this.marksController.onActivityResult(requestCode,
                                resultCode,
                                data);
        }
        else {
            AppLog.logMissingObject("elementMarksRepresentationController", "onActivityResult");
        }
    }

    /**
     * Unlike the other forwarding methods, a missing controller is ignored here without a log
     * line.
     */
    @Override
    public void onMessageResult(boolean result) {
        if(this.marksController!=null) {
            marksController.onMessageResult(result);
        }
    }

    /**
     * Reads the controller's element fields rather than the fragment's; applySavedState keeps the
     * two in step. It returns "" when there is no controller.
     */
    @Override
    public String getScreenName() {
        if(this.marksController!=null) {
            return formatMarkKey(this.marksController.elementSeries, this.marksController.elementNumber);
        }
        else {
            AppLog.logMissingObject("elementMarksRepresentationController", "getActivityInfoForLast");
        }
        return "";
    }

    /**
     * A true result from the controller's handleBackPressed consumes the back press. Otherwise, or
     * when there is no controller, the base class decides.
     */
    @Override
    public boolean canNavigateBack() {
        if(this.marksController!=null) {
            if(marksController.handleBackPressed()) {
                return true;
            }

        }
        else {
            AppLog.logMissingObject("elementMarksRepresentationController", "handleBackPressed");
        }
        return super.canNavigateBack();
    }


    /**
     * Returns false, meaning not handled, when there is no controller.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if(this.marksController!=null) {
            return marksController.handleMessage(msg);
        }
        else {
            AppLog.logMissingObject("elementMarksRepresentationController", "handleMessage");
        }
        return false;
    }

    @Override
    public String describe()
    {
        // For example, series 4 and number 10 give "OneElementMarksFragment>element=4:10", and an
        // unset element gives "element=-1:-1".
        String elementDesc= String.format("element=%d:%d",this.elementSeries, this.elementNumber);
        return String.format("OneElementMarksFragment>%s",elementDesc);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        // The layout is inflated and bound only on the first call. Later calls reuse the cached
        // view after detachView, so savedInstanceState reaches initViews only on that first
        // inflation.
        if(this.getCachedView()==null) {
            View rootView = inflater.inflate(R.layout.other_user_marks_fragment_layout, container, false);
            // Clearing the flag before initViews lets the freshly inflated layout be bound even if
            // an earlier layout was.
            this.viewsBound = false;
            setCachedView(rootView);
            initViews(rootView, savedInstanceState);
        }
        else {
            detachView();
        }
        return this.getCachedView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        long mStartTime = 0;
        // The time returned by the first call is fed into the second, giving an entry and an exit
        // marker around this method.
        mStartTime=AppLog.logTiming("OEMF.onActivityCreated>", mStartTime);
        mStartTime=AppLog.logTiming("OEMF.onActivityCreated<", mStartTime);
    }

    /**
     * Forwards the mark unchanged and only logs when the controller is missing.
     */
    public void changeFiltersForMarkToBeVisible(int mark) {
        if(this.marksController!=null) {
            marksController.changeFiltersForMarkToBeVisible(mark);
        }
        else {
            AppLog.logMissingObject("elementMarksRepresentationController", "changeFiltersForMarkToBeVisible");
        }
    }


    /**
     * Returns -1 without a controller, the same value that means an unset folder elsewhere in this
     * class. saveViewState relies on this.
     */
    public int getFolderId() {

            if (this.marksController != null) {
                return marksController.getFolderId();
            }

        return -1;
    }

}
