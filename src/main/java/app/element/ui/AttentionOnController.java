/*
 * Wraps one ElementMarksController that has no element (series and number -1), so its list holds
 * the marks of every element, and passes the screen's lifecycle calls, handler messages and
 * activity results on to it. The constructor gives it the intent's start mark and the reminder
 * flag. bind hands the layout's views to bindViews and then puts this class's own previous/next
 * listeners on the search arrows; these step through the list's rows using searchPosition, which
 * setSearchMode resets. onNewIntent points the same controller at another mark instead of building
 * a new one.
 */
package app.element.ui;

import android.content.Intent;
import android.graphics.Point;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.animation.BundleUtils;
import callbacks.ElementCallback;
import model.ElementFactory;
import ru.talvovan.app_288000054413.BaseActivity;
import ru.talvovan.app_288000054413.R;
import ru.talvovan.app_288000054413.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000054413.utils.FlowLayout;

/**
 * "Обратить внимание": the marks of every element in one list (ElementMarksController without an
 * element) with the colour and reminder filters, search with previous/next through the rows found,
 * the new-mark panel, and the mark's element opened through the screen's ElementCallback. The
 * screen's intent may name a mark to show ("start_mark_increment_id") and ask to open its reminder
 * ("marks_try_open_reminder").
 */
public class AttentionOnController {

    private final BaseActivity activity;
    /**
     * The marks list logic; every method below except moveSearch forwards to it.
     */
    private final ElementMarksController marks;
    private ListView listView;
    private TextView searchNavigationText;
    /**
     * Zero-based list row that previous/next last selected. setSearchMode resets it to 0, and
     * moveSearch keeps it inside 0..count-1 by wrapping round.
     */
    private int searchPosition = 0;

    public AttentionOnController(final BaseActivity activity, final ElementCallback elementCallback, boolean tryOpenReminder) {
        this.activity = activity;
        // Arguments in order: no fragment, element number and series -1 (no element, so marks of
        // all elements), folder -1 (top level), no start ref, the intent's start mark id (-1 when
        // absent), the reminder flag, empty search and permission code 15. onResume jumps to the
        // start mark once and, with the flag set, opens it for editing. The (ViewNotifier) cast
        // makes the call pick the first constructor, because a bare null would fit both
        // constructors' listener types.
        this.marks = new ElementMarksController(activity, null, -1, -1, -1, null,
                BundleUtils.getIntExtra(activity.getIntent(), "start_mark_increment_id", -1), tryOpenReminder, "", 15,
                elementCallback, null, (ElementMarksController.ViewNotifier) null, new ElementMarksController.WindowSizeProvider() {
                    @Override
                    public Point getWindowSize() {
                        // The size ElementMarksController passes to ContextMenu.show when it opens
                        // the panel menu.
                        return activity.getScreenSize();
                    }
                }, new ElementMarksController.ElementSelectionListener() {
                    @Override
                    public void onElementSelected(int elementSeries, int elementNumber) {
                        // A tap on a mark row's element opens that element through the screen's
                        // callback, with the same code 3 that ElementMarksController.onStart
                        // passes.
                        elementCallback.onElement(ElementFactory.getElement(elementSeries, elementNumber), 3);
                    }
                });
    }

    /**
     * The views of other_user_marks_fragment_layout that the screen looks up; the parts of the
     * new-mark panel are found inside sendMarkPanel.
     */
    public void bind(LinearLayout baseLayout, LinearLayout listViewLayout, ListView listView,
                     ScrollView noMarksScrollView, LinearLayout noMarksReminderLayout, TextView noMarksReminderMessage,
                     TextView noMarksReminderButtonHide, TextView noMarksCaptionText, TextView noMarksCaptionTextInvisible,
                     LinearLayout noMarksAddMarkLayout, LinearLayout noMarksTotalLayout, LinearLayout noMarksDummyBottomLayout,
                     LinearLayout filterLayout, ImageView addMarkImg, View menuImg, LinearLayout sendMarkPanel,
                     LinearLayout searchLayout, LinearLayout searchNavigationLayout, LinearLayout searchCloseLay,
                     ImageView searchClose, LinearLayout searchEditLayout, EditText searchText, ImageView searchBtn,
                     ImageView searchProgress, ImageView searchBtnDefault, ImageView searchNavigationPrevBtn,
                     ImageView searchNavigationNextBtn, TextView searchNavigationText,
                     LinearLayout colorFilterLayout, Spinner colorFilter, ImageView colorFilterImage,
                     LinearLayout searchBtnLay, ImageView searchBtnFromFilters,
                     LinearLayout reminderFilterLayout, Spinner reminderFilter, ImageView reminderFilterImage,
                     LinearLayout preloaderLayout, ImageView preloaderImageView) {
        // Kept for moveSearch, which runs long after bind returns.
        this.listView = listView;
        this.searchNavigationText = searchNavigationText;
        View panel = sendMarkPanel;
        // The nulls leave out the alarm banner, the drop-filters button, the folder-up and paste
        // rows, the folder spinner, the menu button, the attach button and the favourites toggle.
        // ElementMarksController checks each of these for null, so those features are simply
        // absent here. With no folder spinner, a new mark goes into the folder that is open.
        marks.bindViews(null, null, null, (RelativeLayout) null, null, baseLayout, filterLayout, null, null,
                colorFilterLayout, colorFilter, colorFilterImage, reminderFilterLayout, reminderFilter, reminderFilterImage,
                searchBtnLay, searchBtnFromFilters, searchLayout, searchBtn, searchEditLayout, searchText, searchProgress,
                null, searchBtnDefault, searchNavigationLayout, searchNavigationText, searchNavigationNextBtn,
                searchNavigationPrevBtn, searchCloseLay, searchClose, noMarksScrollView, noMarksTotalLayout, null,
                noMarksReminderLayout, noMarksReminderMessage, noMarksReminderButtonHide, noMarksCaptionText,
                noMarksAddMarkLayout, null, noMarksDummyBottomLayout, noMarksCaptionTextInvisible, listViewLayout,
                null, null, listView, sendMarkPanel, null,
                (ImageButton) panel.findViewById(R.id.otherUserMarksBtnFlag),
                (ImageButton) panel.findViewById(R.id.otherUserMarksBtnReminder),
                (LinearLayout) panel.findViewById(R.id.otherUserMarksMarkTextLayout),
                (EditTextWithKeyPrelistener) panel.findViewById(R.id.otherUserMarksMarkText), null,
                (LinearLayout) panel.findViewById(R.id.otherUserMarksBtnSendLayout),
                (ImageView) panel.findViewById(R.id.otherUserMarksBtnSend),
                (TextView) panel.findViewById(R.id.otherUserMarksSendMarkPanelReminderText),
                (ScrollView) panel.findViewById(R.id.otherUserMarksSendAttachmentsScrollView),
                (FlowLayout) panel.findViewById(R.id.otherUserMarksSendAttachmentsPanel), null,
                addMarkImg, preloaderLayout, preloaderImageView, null, null);
        // previous/next: the rows found by the search, one by one
        searchNavigationPrevBtn.setVisibility(View.VISIBLE);
        searchNavigationNextBtn.setVisibility(View.VISIBLE);
        // These listeners are set after bindViews, which had already given the same buttons
        // MarksFilter's step listeners. A view keeps only the last OnClickListener set on it, so
        // on this screen moveSearch drives the arrows.
        searchNavigationPrevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveSearch(-1);
            }
        });
        searchNavigationNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveSearch(1);
            }
        });
    }

    /** Selects the previous (-1) or next (1) row found, round the list */
    private void moveSearch(int step) {
        // The count is every row the adapter holds, so the arrows step over all rows, not only
        // search hits. With no adapter or an empty list, nothing changes.
        int count = listView.getAdapter() != null ? listView.getAdapter().getCount() : 0;
        if (count == 0) return;
        // Wraps in both directions. Java's % keeps the sign of the left operand, so count is added
        // before the second %. Example with count 5: position 0 and step -1 gives ((-1 % 5) + 5) %
        // 5 = 4, the last row; position 4 and step 1 gives 0.
        searchPosition = ((searchPosition + step) % count + count) % count;
        listView.setSelection(searchPosition);
        // The text counts from 1: position 4 of 5 rows shows "5 из 5".
        searchNavigationText.setText(String.format("%d из %d", searchPosition + 1, count));
    }

    public void setSearchMode(boolean isSearch) {
        // Entering or leaving search starts the arrows again from the first row. Leaving also
        // clears the controller's search, which writes "" into its field and reloads the list.
        searchPosition = 0;
        if (!isSearch) marks.setSearchString("");
    }

    public boolean handleMessage(Message message) {
        // True only for the FavoriteStore mark messages the controller reloads on. Other messages
        // are left to the screen.
        return marks.handleMessage(message);
    }

    public void onStart() {
        marks.onStart();
    }

    public void onResume() {
        marks.onResume();
    }

    public void onPause() {
        marks.onPause();
    }

    public void onStop() {
        marks.onStop();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        marks.onActivityResult(requestCode, resultCode, data);
    }

    /** A new intent may name another mark to show and ask to open its reminder */
    public void onNewIntent(Intent intent) {
        // changeFiltersForMarkToBeVisible does nothing for -1, so an intent without a mark id
        // leaves the list as it is. With an id, it clears search and filters, opens the mark's
        // parent folder and scrolls to the mark.
        marks.setTryOpenReminder(BundleUtils.getBoolean(intent, "marks_try_open_reminder", false));
        marks.changeFiltersForMarkToBeVisible(BundleUtils.getIntExtra(intent, "start_mark_increment_id", -1));
    }
}
