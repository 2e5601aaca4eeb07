/*
 * Builds the marks screen by inflating one layout, looking up every view in it and handing them
 * all to a MarksPresenter, which then does the screen's work. newInstance stores the tab name and
 * the reminder flag in the arguments. On first creation, initViews reads them (or saved state,
 * which takes precedence) and creates the presenter with the restored view mode and filter values.
 * From then on, the fragment passes pause, resume, unhandled handler messages and state saving to
 * the presenter. The presenter exists only after initViews, so every forwarding call checks it for
 * null.
 */
package app.talvovan.homepage;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import presenter.MarksPresenter;
import app.animation.BundleUtils;

import ru.talvovan.app_288000054413.ContactsMainMenuActivity;
import ru.talvovan.app_288000054413.R;

/**
 * Extends BaseFragment, so the request stored in initViews becomes active at onStart. Handler
 * messages also pass the base class's result check before reaching the presenter.
 */
public class AllMarksFragment extends BaseFragment
        implements View.OnClickListener {
    /**
     * Label passed to trackScreen and saved under "tab_name". It is set only in initViews, and
     * becomes "" when neither bundle has the key.
     */
    private String tabName;
    private MarksPresenter marksPresenter;
    /**
     * Guards initViews so the presenter is built and bound once per inflated layout. onCreateView
     * resets it to false whenever it inflates a new layout.
     */
    private boolean viewCreated = false;

    /**
     * Also returned by getScreenName, so BaseFragment passes this key to dispatchNotifications in
     * onStart and onResume.
     */
    public static String getTabKey(){
        return "main:all_marks";
    }

    /**
     * The flag is stored as the text "true" or "false", not as a boolean. initViews compares it
     * with String.valueOf(true), so a missing key (read as "") or any other text means false.
     */
    public static AllMarksFragment newInstance(String tabName, boolean isNeedToShowRemind) {
        Bundle args = new Bundle();
        args.putString("tab_name", tabName);
        args.putString("NEED_TO_SHOW_ACTIVE_REMINDERS", String.valueOf(isNeedToShowRemind));
        AllMarksFragment fragment = new AllMarksFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs after the base onPause, which has already unregistered sessions and observers and
     * unsubscribed event tasks.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (marksPresenter != null) {
            marksPresenter.pause();
        }
    }

    /**
     * The cast requires the host to be a ContactsMainMenuActivity. Base registrations and pending
     * tasks are restored before the presenter resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((ContactsMainMenuActivity) getActivity()).trackScreen(tabName, "allMarksFragment_resume");
        if (marksPresenter != null) {
            marksPresenter.resume();
        }

    }

    /**
     * Tracks the start with the tabName that initViews set during onCreateView, which runs before
     * onStart.
     */
    @Override
    public void onStart() {
        super.onStart();
        ((ContactsMainMenuActivity) getActivity()).trackScreen(tabName, "allMarksFragment_start");
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Called from BaseFragment.onSaveInstanceState. The keys match those read in initViews.
     * Without a presenter, only the tab name is written, so a restore falls back to view mode 1
     * and filters 0. Any exception is dropped so that saving never interrupts the platform's save.
     */
    @Override
    public void saveViewState(Bundle output) {
        if (output == null) {
            return;
        }

        try {
            BundleUtils.putString(output, "tab_name", tabName);
            if (marksPresenter != null) {
                BundleUtils.putInt(output, "MARKS_VIEW_MODE", marksPresenter.getViewMode());
                BundleUtils.putInt(output, "COLOR_FILTER_VALUE", marksPresenter.getColorFilterValue());
                BundleUtils.putInt(output, "REMINDER_FILTER_VALUE", marksPresenter.getReminderFilterValue());
            }
        } catch (Exception e) {
        }
    }


    @Override
    public String getScreenName() {
        return getTabKey();
    }

    /**
     * The base class consumes only what 20 results addressed to this fragment. Everything else,
     * including a what 20 message with a null obj, goes to the presenter, or returns false when
     * there is no presenter yet.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) {
            return true;
        }

        if (marksPresenter != null) {
            return marksPresenter.onMessage(msg);
        }
        return false;
    }

    /**
     * A view returned here must have no parent. So a still-cached view is detached first, and
     * detachView removes every child of that old parent. BaseFragment.onDestroyView drops the
     * cache, so after a normal view destruction the layout is inflated again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        if (getCachedView() == null) {
            view = inflater.inflate(R.layout.all_marks_fragment_layout, container, false);
            // A fresh layout needs a fresh binding. If this flag stayed true, initViews would
            // return early and the new views would never reach a presenter.
            viewCreated = false;
            setCachedView(view);
            initViews(view, savedInstanceState);
        } else {
            // для пересоздания на отсоединенном parent'е
            detachView();
        }

        return getCachedView();
    }

    /**
     * Runs only once per layout. After that the presenter owns every looked-up view, and any view
     * id missing from the layout reaches bindViews as null.
     */
    public void initViews(View root, Bundle savedInstanceState) {
        if (viewCreated) {
            return;
        }

        if (root == null) {
            return;
        }

        // извлекаем данные
        Bundle savedData = resolveArgs(savedInstanceState);
        // Defaults used when both bundles are null.
        int viewMode = 1;
        boolean isNeedToShowRemind = false;
        int colorFilterValue = 0;
        int reminderFilterValue = 0;
        if (savedData != null) {
            // само фрагмента
            tabName = BundleUtils.getString(savedData, "tab_name", "");
            String temp = BundleUtils.getString(savedData, "NEED_TO_SHOW_ACTIVE_REMINDERS", "");
            isNeedToShowRemind = temp.equals(String.valueOf(true));

            // MarksPresenter
            viewMode = BundleUtils.getInt(savedData, "MARKS_VIEW_MODE", 1);
            colorFilterValue = BundleUtils.getInt(savedData, "COLOR_FILTER_VALUE", 0);
            reminderFilterValue = BundleUtils.getInt(savedData, "REMINDER_FILTER_VALUE", 0);
        }

        // Only stores a session registration with request code 3 and no element. BaseFragment
        // activates it at the next onStart.
        registerRequest(null, 3);

        LinearLayout allMarksAlarmsLayout = (LinearLayout) root.findViewById(R.id.allMarksAlarmsLayout);
        ImageView allMarksAlarmImage = (ImageView) root.findViewById(R.id.allMarksAlarmImage);
        TextView allMarksAlarmCaption = (TextView) root.findViewById(R.id.allMarksAlarmCaption);
        RelativeLayout allMarksAlarmAnimationLayout = (RelativeLayout) root.findViewById(R.id.allMarksAlarmAnimationLayout);
        TextView allMarksAlarmAnimationCountText = (TextView) root.findViewById(R.id.allMarksAlarmAnimationCountText);
        LinearLayout allMarksFragmentSearchLayout = (LinearLayout) root.findViewById(R.id.allMarksFragmentSearchLayout);
        ImageView allMarksFragmentSearchBtn = (ImageView) root.findViewById(R.id.allMarksFragmentSearchBtn);
        LinearLayout allMarksFragmentSearchEditLayout = (LinearLayout) root.findViewById(R.id.allMarksFragmentSearchEditLayout);
        EditText allMarksFragmentSearchText = (EditText) root.findViewById(R.id.allMarksFragmentSearchText);
        LinearLayout allMarksFragmentSearchBtnDefaultLayout = (LinearLayout) root.findViewById(R.id.allMarksFragmentSearchBtnDefaultLayout);
        ImageView allMarksFragmentSearchBtnDefault = (ImageView) root.findViewById(R.id.allMarksFragmentSearchBtnDefault);
        ImageView allMarksFragmentSearchProgress = (ImageView) root.findViewById(R.id.allMarksFragmentSearchProgress);
        LinearLayout allMarksFragmentSearchNavigationLayout = (LinearLayout) root.findViewById(R.id.allMarksFragmentSearchNavigationLayout);
        TextView allMarksFragmentSearchNavigationText = (TextView) root.findViewById(R.id.allMarksFragmentSearchNavigationText);
        ImageView allMarksFragmentSearchNavigationNextBtn = (ImageView) root.findViewById(R.id.allMarksFragmentSearchNavigationNextBtn);
        ImageView allMarksFragmentSearchNavigationPrevBtn = (ImageView) root.findViewById(R.id.allMarksFragmentSearchNavigationPrevBtn);
        LinearLayout allMarksFragmentSearchCloseLay = (LinearLayout) root.findViewById(R.id.allMarksFragmentSearchCloseLay);
        ImageView allMarksFragmentSearchClose = (ImageView) root.findViewById(R.id.allMarksFragmentSearchClose);
        LinearLayout allMarksFragmentDropFiltersImgLayout = (LinearLayout) root.findViewById(R.id.allMarksFragmentDropFiltersImgLayout);
        ImageView allMarksFragmentDropFiltersImg = (ImageView) root.findViewById(R.id.allMarksFragmentDropFiltersImg);
        LinearLayout allMarksFragmentFilterLayout = (LinearLayout) root.findViewById(R.id.allMarksFragmentFilterLayout);
        LinearLayout allMarksFragmentColorFilterLayout = (LinearLayout) root.findViewById(R.id.allMarksFragmentColorFilterLayout);
        Spinner allMarksFragmentColorFilter = (Spinner) root.findViewById(R.id.allMarksFragmentColorFilter);
        ImageView allMarksFragmentColorFilterImage = (ImageView) root.findViewById(R.id.allMarksFragmentColorFilterImage);
        LinearLayout allMarksFragmentReminderFilterLayout = (LinearLayout) root.findViewById(R.id.allMarksFragmentReminderFilterLayout);
        Spinner allMarksFragmentReminderFilter = (Spinner) root.findViewById(R.id.allMarksFragmentReminderFilter);
        ImageView allMarksFragmentReminderFilterImage = (ImageView) root.findViewById(R.id.allMarksFragmentReminderFilterImage);
        LinearLayout allMarksFragmentSearchBtnLay = (LinearLayout) root.findViewById(R.id.allMarksFragmentSearchBtnLay);
        ImageView allMarksFragmentSearchBtnFromFilters = (ImageView) root.findViewById(R.id.allMarksFragmentSearchBtnFromFilters);
        LinearLayout allMarksFragmentTotalMarksListViewLayout = (LinearLayout) root.findViewById(R.id.allMarksFragmentTotalMarksListViewLayout);
        ListView allMarksFragmentTotalMarksListView = (ListView) root.findViewById(R.id.allMarksFragmentTotalMarksListView);
        LinearLayout allMarksFragmentLastMarksListViewLayout = (LinearLayout) root.findViewById(R.id.allMarksFragmentLastMarksListViewLayout);
        ExpandableListView allMarksFragmentLastMarksExpandableListView = (ExpandableListView) root.findViewById(R.id.allMarksFragmentLastMarksExpandableListView);
        LinearLayout allMarksFragmentNoMarksTotalLayout = (LinearLayout) root.findViewById(R.id.allMarksFragmentNoMarksTotalLayout);
        LinearLayout allMarksFragmentNoMarksReminderLayout = (LinearLayout) root.findViewById(R.id.allMarksFragmentNoMarksReminderLayout);
        TextView allMarksFragmentNoMarksReminderMessage = (TextView) root.findViewById(R.id.allMarksFragmentNoMarksReminderMessage);
        TextView allMarksFragmentNoMarksReminderButtonHide = (TextView) root.findViewById(R.id.allMarksFragmentNoMarksReminderButtonHide);
        TextView allMarksFragmentNoMarksCaptionText = (TextView) root.findViewById(R.id.allMarksFragmentNoMarksCaptionText);
        LinearLayout allMarksFragmentPreloaderLayout = (LinearLayout) root.findViewById(R.id.allMarksFragmentPreloaderLayout);
        ImageView allMarksFragmentPreloaderImageView = (ImageView) root.findViewById(R.id.allMarksFragmentPreloaderImageView);
        LinearLayout allMarksFragmentFavoriteLayout = (LinearLayout) root.findViewById(R.id.allMarksFragmentFavoriteLayout);
        ImageView allMarksFragmentFavoriteImg = (ImageView) root.findViewById(R.id.allMarksFragmentFavoriteImg);
        // getHostActivity returns null when the host is not a BaseActivity, and that null is
        // passed on to the presenter.
        marksPresenter = new MarksPresenter(getHostActivity(), this, viewMode,
                isNeedToShowRemind, colorFilterValue, reminderFilterValue);
        // Arguments are positional, so their order must match the presenter's parameter list
        // exactly. Reordering or adding a view means changing both places together.
        marksPresenter.bindViews(allMarksAlarmsLayout, allMarksAlarmImage, allMarksAlarmCaption,
                allMarksAlarmAnimationLayout, allMarksAlarmAnimationCountText, allMarksFragmentSearchLayout, allMarksFragmentSearchBtn,
                allMarksFragmentSearchEditLayout, allMarksFragmentSearchText, allMarksFragmentSearchBtnDefaultLayout,
                allMarksFragmentSearchBtnDefault, allMarksFragmentSearchProgress, allMarksFragmentSearchNavigationLayout,
                allMarksFragmentSearchNavigationText, allMarksFragmentSearchNavigationNextBtn, allMarksFragmentSearchNavigationPrevBtn,
                allMarksFragmentSearchCloseLay, allMarksFragmentSearchClose, allMarksFragmentDropFiltersImgLayout,
                allMarksFragmentDropFiltersImg, allMarksFragmentFilterLayout, allMarksFragmentColorFilterLayout,
                allMarksFragmentColorFilter, allMarksFragmentColorFilterImage, allMarksFragmentReminderFilterLayout,
                allMarksFragmentReminderFilter, allMarksFragmentReminderFilterImage, allMarksFragmentSearchBtnLay,
                allMarksFragmentSearchBtnFromFilters, allMarksFragmentTotalMarksListViewLayout, allMarksFragmentTotalMarksListView,
                allMarksFragmentLastMarksListViewLayout, allMarksFragmentLastMarksExpandableListView,
                allMarksFragmentNoMarksTotalLayout, allMarksFragmentNoMarksReminderLayout, allMarksFragmentNoMarksReminderMessage,
                allMarksFragmentNoMarksReminderButtonHide, allMarksFragmentNoMarksCaptionText, allMarksFragmentPreloaderLayout,
                allMarksFragmentPreloaderImageView, allMarksFragmentFavoriteLayout, allMarksFragmentFavoriteImg);
        ((ContactsMainMenuActivity) getActivity()).trackScreen(tabName, "allMarksFragment_create");

        // Set only at the end, after binding and tracking, so a repeat call for the same layout
        // does not bind twice.
        viewCreated = true;
    }

    /**
     * Releases the presenter without clearing the field, so later pause, resume and message calls
     * still reach the released instance. No lifecycle method here calls this method.
     */
    public void destroyPresenter() {
        if (marksPresenter != null) {
            marksPresenter.release();
        }
    }

    @Override
    public void onClick(View view) {
    }
}
