/*
 * Runs a mark list. It keeps the element (two field pairs kept in step by syncElement), the open
 * folder, the filters and search (MarksFilter), a cut-or-copy clipboard, and a new-mark draft of
 * flag, reminder, period and pictures. Every change ends in refreshMarks, which reloads items from
 * FavoriteStore and sets the list, empty state, folder rows, folder spinner and alarm banner.
 * bindViews must run first: it creates the adapter and ends with the first reload. Lifecycle
 * calls, FavoriteStore messages and activity results all go through refreshMarks or
 * changeFiltersForMarkToBeVisible. The static helpers (flag names and icons, filter spinners, row
 * menus, the reminder dialog, opening MarkEditActivity) serve other mark lists too.
 */
package app.element.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import app.adapter.ChoiceAdapter;
import app.adapter.ChoiceItem;
import app.adapter.MarkItem;
import app.adapter.MarkListAdapter;
import app.animation.AppLog;
import app.animation.AttachmentBuilder;
import app.animation.BundleUtils;
import app.animation.ContextMenu;
import app.animation.DrawableUtils;
import app.animation.ImageAttachmentUtils;
import app.animation.ReminderDialog;
import app.marks.FavoriteStore;
import app.model.Refs;
import app.talvovan.homepage.BaseFragment;
import callbacks.ElementCallback;
import core.ImageBuffer;
import model.Element;
import model.ElementFactory;
import ru.talvovan.app_288000054413.BaseActivity;
import ru.talvovan.app_288000054413.MarkEditActivity;
import ru.talvovan.app_288000054413.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000054413.utils.FlowLayout;
import util.AttachmentPicker;

/**
 * The marks of one element (the "Пометки" tab of a user or element): the current folder's marks
 * and folders with flag and reminder filters, search, and the new mark panel. The static methods
 * serve every mark list: flags, reminders, opening a mark for editing.
 */
public class ElementMarksController {

    // ── Fragment callbacks ──────────────────────────────────────────────

    public interface ReadPermissionRequester {
        void requestPermission();
    }

    public interface PermissionRequester {
        void requestPermission();
    }

    public interface ViewNotifier {
        void notifyView();
    }

    public interface RefreshListener {
        void onRefresh();
    }

    /** The host's window size; fragments override one of the two methods. */
    public interface WindowSizeProvider {
        /**
         * Each default calls the other, so an implementation must override at least one. Otherwise
         * the calls never end.
         */
        default Point getWindowSize() {
            return getSize();
        }

        default Point getSize() {
            return getWindowSize();
        }
    }

    public interface ElementSelectionListener {
        void onElementSelected(int elementSeries, int elementNumber);
    }

    public interface ElementLinkListener {
        void onElementLink(int ownerId, int elementId);
    }

    // ── Flags and reminders ─────────────────────────────────────────────

    private static final String[] FLAG_NAMES = {"Без флажка", "Красный", "Желтый", "Зеленый", "Синий", "Оранжевый"};
    /**
     * Indexed by the flag colour code, like FLAG_NAMES, with 0 meaning no flag.
     */
    private static final String[] FLAG_DRAWABLES = {"none", "red", "yellow", "green", "blue", "orange"};

    public static String getFlagName(int color) {
        // Any code outside 0..5 falls back to the no-flag name.
        return color >= 0 && color < FLAG_NAMES.length ? FLAG_NAMES[color] : FLAG_NAMES[0];
    }

    /** big - the large variant */
    public static String getFlagDrawableName(int color, boolean big) {
        // Example: colour 2 with big set gives "vmg_mark_flag_yellow_big"; colour -1 gives
        // "vmg_mark_flag_none".
        String name = "vmg_mark_flag_" + (color >= 0 && color < FLAG_DRAWABLES.length ? FLAG_DRAWABLES[color] : "none");
        return big ? name + "_big" : name;
    }

    public static String getFlagIconKey(int color, boolean big) {
        // A drawable key in the form DrawableUtils.fromKey reads elsewhere in this class.
        return "@drawable;vmg_empty;" + getFlagDrawableName(color, big);
    }

    /** The reminder icon: set (coloured or plain) or not. */
    public static String getReminderIconKey(boolean isSet, boolean colored) {
        // colored matters only when isSet is true; an unset reminder always gets the empty clock.
        return "@drawable;vmg_empty;" + (isSet ? (colored ? "vmg_clock_color" : "vmg_clock") : "vmg_clock_empty");
    }

    /**
     * Opens the mark for editing (MarkEditActivity) with all its fields.
     */
    public static void addToFavorites(BaseActivity activity, int incId, int markSer, int markNum, int color,
                                      int reminder, int dateModify, String text, int folderId, int elementNum,
                                      int elementSer, String logTag, String searchText) {
        // Without an activity nothing opens.
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, MarkEditActivity.class);
        // The element ref is built from elementSer and elementNum in that order; openMark passes
        // the row's elementType and elementId into these two places.
        BundleUtils.putStringExtra(intent, "bundle_param_element", Element.formatRef(elementSer, elementNum));
        BundleUtils.putIntExtra(intent, "mark_increment_id", incId);
        BundleUtils.putIntExtra(intent, "mark_ser_id", markSer);
        BundleUtils.putIntExtra(intent, "mark_num_id", markNum);
        BundleUtils.putIntExtra(intent, "mark_flag", color);
        BundleUtils.putIntExtra(intent, "mark_reminder", reminder);
        String period = FavoriteStore.getPeriodKey(markSer, markNum);
        // String extras are never null here: a missing period, text or search is sent as "".
        BundleUtils.putStringExtra(intent, "mark_periodic_reminder", period == null ? "" : period);
        BundleUtils.putIntExtra(intent, "mark_date_modify", dateModify);
        BundleUtils.putStringExtra(intent, "mark_text", text == null ? "" : text);
        BundleUtils.putIntExtra(intent, "mark_folder_id", folderId);
        BundleUtils.putStringExtra(intent, "mark_search_text", searchText == null ? "" : searchText);
        BaseActivity.startActivityLogged(activity, intent, String.format("%s > mark inc=%d", logTag, incId));
    }

    /** Opens a list row's mark for editing. */
    public static void openMark(BaseActivity activity, MarkItem item, String logTag, String searchText) {
        // Folder, folder-up and collapsed rows have no mark to open, so a tap on them does nothing
        // here.
        if (item == null || item.isFolder || item.isFolderUp || item.isCollapsed) {
            return;
        }
        addToFavorites(activity, item.increment, item.serId, item.numId, item.flag, item.reminder, item.dateModify,
                item.text, item.folderId, item.elementId, item.elementType, logTag, searchText);
    }

    // ── Filters (shared with MarksPresenter) ────────────────────────────

    /** Flag filter values in spinner order: 0 - all, then the colours. */
    public static final int[] COLOR_FILTERS = {0, 1, 5, 2, 3, 4};

    /** The flag filter spinner; listener gets the filter value (a colour, 0 - all). */
    public static void setupColorFilter(BaseActivity activity, Spinner spinner, int value, final FilterListener listener) {
        if (spinner == null) {
            return;
        }
        ArrayList<ChoiceItem> items = new ArrayList<>();
        // Spinner rows follow COLOR_FILTERS, not colour codes: row 2 carries value 5, so picking
        // the third row filters on colour 5.
        for (int c : COLOR_FILTERS) {
            String key = getFlagIconKey(c, false);
            items.add(new ChoiceItem(c == 0 ? "Все флажки" : getFlagName(c), key, false, key, false));
        }
        // A value that is not in COLOR_FILTERS leaves position 0, "all flags".
        int position = 0;
        for (int i = 0; i < COLOR_FILTERS.length; i++) {
            if (COLOR_FILTERS[i] == value) {
                position = i;
            }
        }
        bindFilter(activity, spinner, items, position, COLOR_FILTERS, listener);
    }

    /** Reminder filter values: 0 - all, 1 - with a reminder, 2 - fired. */
    public static void setupReminderFilter(BaseActivity activity, Spinner spinner, int value, final FilterListener listener) {
        if (spinner == null) {
            return;
        }
        ArrayList<ChoiceItem> items = new ArrayList<>();
        items.add(new ChoiceItem("Все", getReminderIconKey(false, false), false, getReminderIconKey(false, false), false));
        items.add(new ChoiceItem("С напоминанием", getReminderIconKey(true, true), false, getReminderIconKey(true, true), false));
        items.add(new ChoiceItem("Сработавшие", getReminderIconKey(true, true), true, getReminderIconKey(true, true), true));
        // Any value outside 0..2 starts the spinner at "all".
        bindFilter(activity, spinner, items, value >= 0 && value <= 2 ? value : 0, new int[]{0, 1, 2}, listener);
    }

    public interface FilterListener {
        void onFilter(int value);
    }

    private static void bindFilter(BaseActivity activity, Spinner spinner, ArrayList<ChoiceItem> items, int position,
                                   final int[] values, final FilterListener listener) {
        spinner.setAdapter(new ChoiceAdapter(activity, items, activity));
        spinner.setSelection(position, false);
        // The tag holds the position now shown. It is set before the listener, so the callback
        // that repeats this position is ignored.
        spinner.setTag(position);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // The first callback after setAdapter repeats the current position: only a real
                // change is reported.
                Object last = parent.getTag();
                if (last instanceof Integer && (Integer) last == pos) {
                    return;
                }
                // The tag is updated before the listener runs, so a repeated callback for the same
                // row is not reported twice.
                parent.setTag(pos);
                // values maps the spinner row to the filter value, e.g. row 2 of the colour
                // spinner gives 5.
                listener.onFilter(values[pos]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Picks and shows a mark list: flag and reminder filters, search with stepping through the hits,
     * favourites only. Shared by the all-marks tab (MarksPresenter) and an element's marks.
     */
    public static class MarksFilter {
        /**
         * 0 means all flags; otherwise it is a flag colour code.
         */
        public int color;
        /**
         * 0 all, 1 with a reminder, 2 fired, as listed in setupReminderFilter.
         */
        public int reminder;
        public boolean onlyFavorites;
        /**
         * Never null: every writer in this class stores "" for no search.
         */
        public String search = "";
        private BaseActivity activity;
        private Spinner colorSpinner;
        private Spinner reminderSpinner;
        private ImageView colorImage;
        private ImageView reminderImage;
        private Runnable onChange;
        private ListView list;
        private TextView navigationText;
        /**
         * List positions of mark rows (folder and folder-up rows left out) as of the last show;
         * the arrows step through these.
         */
        private final ArrayList<Integer> found = new ArrayList<>();
        /**
         * Index into found, -1 until the first arrow press after a show.
         */
        private int current = -1;

        public MarksFilter(int color, int reminder) {
            this.color = color;
            this.reminder = reminder;
        }

        public boolean isSet() {
            // Any active filter. It chooses the empty caption and whether
            // changeFiltersForMarkToBeVisible has to drop filters.
            return color != 0 || reminder != 0 || onlyFavorites || search.length() > 0;
        }

        /** Filter spinners and their images (a tap opens the spinner); onChange runs after a choice. */
        public void bind(BaseActivity activity, Spinner colorSpinner, ImageView colorImage, Spinner reminderSpinner,
                         ImageView reminderImage, Runnable onChange) {
            // Must run before the spinners are used. onChange must not be null, because both
            // filter listeners run it.
            this.activity = activity;
            this.colorSpinner = colorSpinner;
            this.reminderSpinner = reminderSpinner;
            this.colorImage = colorImage;
            this.reminderImage = reminderImage;
            this.onChange = onChange;
            openOnClick(colorImage, colorSpinner);
            openOnClick(reminderImage, reminderSpinner);
            // Draws the current values into the spinners and installs their listeners.
            select(color, reminder);
        }

        private static void openOnClick(View image, final Spinner spinner) {
            if (image != null && spinner != null) {
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        spinner.performClick();
                    }
                });
            }
        }

        /** Sets the filters (in the spinners too); the caller reloads the list. */
        public void select(int color, int reminder) {
            // Rebuilds both spinners with new listeners. With spinners that are not bound, only
            // the fields change. It never reloads by itself; the caller does.
            this.color = color;
            this.reminder = reminder;
            setupColorFilter(activity, colorSpinner, color, new FilterListener() {
                @Override
                public void onFilter(int value) {
                    // The field is set before onChange, so the reload reads the new value.
                    MarksFilter.this.color = value;
                    onChange.run();
                }
            });
            setupReminderFilter(activity, reminderSpinner, reminder, new FilterListener() {
                @Override
                public void onFilter(int value) {
                    MarksFilter.this.reminder = value;
                    onChange.run();
                }
            });
        }

        /** The search arrows step to the next and previous hit of the list. */
        public void bindNavigation(ListView list, TextView text, View next, View prev) {
            this.list = list;
            this.navigationText = text;
            if (next instanceof ImageView) {
                ((ImageView) next).setImageDrawable(DrawableUtils.fromKey("@drawable;vmg_empty;vmg_more_btn_down"));
            }
            if (prev instanceof ImageView) {
                ((ImageView) prev).setImageDrawable(DrawableUtils.fromKey("@drawable;vmg_empty;vmg_more_btn_up"));
            }
            click(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    step(1);
                }
            }, next);
            click(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    step(-1);
                }
            }, prev);
        }

        /**
         * Does nothing until show has found at least one mark row.
         */
        private void step(int delta) {
            if (found.isEmpty()) {
                return;
            }
            // With 3 hits: the first press of previous (current -1) goes to 2, the last hit; the
            // first press of next gives (-1+1+3)%3 = 0; next from 2 wraps to 0; previous from 0
            // gives (0-1+3)%3 = 2.
            current = current < 0 && delta < 0 ? found.size() - 1 : (current + delta + found.size()) % found.size();
            if (list != null) {
                // Selects the list position stored in found, not the hit's index.
                list.setSelection(found.get(current));
            }
            if (navigationText != null) {
                // Counts from 1, e.g. "2 из 3". It replaces the "Найдено" text set by show.
                navigationText.setText(String.format("%d из %d", current + 1, found.size()));
            }
        }

        /**
         * The element's marks (-1, -1 - of all elements) in folder folderId (null - from all folders,
         * without the folders themselves), filtered.
         */
        public ArrayList<MarkItem> load(int elementSer, int elementNum, Integer folderId) {
            ArrayList<MarkItem> out = new ArrayList<>();
            // FavoriteStore does the colour, reminder and search filtering. The favourites filter
            // is applied here, keeping marks for which isLinked is true.
            for (MarkItem m : FavoriteStore.loadMarks(elementSer, elementNum, folderId, color, reminder, search)) {
                if (!onlyFavorites || FavoriteStore.isLinked(m.serId, m.numId, m.elementType, m.elementId)) {
                    out.add(m);
                }
            }
            return out;
        }

        /**
         * Shows the result: the list or an empty caption, the search hits (rows of items), the
         * favourites star and the filter images.
         */
        public void show(ArrayList<MarkItem> items, View listLayout, View noMarks, TextView noMarksCaption,
                         View navigationLayout, ImageView favoriteImg) {
            boolean empty = items.isEmpty();
            if (listLayout != null) {
                listLayout.setVisibility(empty ? View.GONE : View.VISIBLE);
            }
            if (noMarks != null) {
                noMarks.setVisibility(empty ? View.VISIBLE : View.GONE);
            }
            if (noMarksCaption != null) {
                // An empty result with any filter set reads as nothing found; with none set it
                // reads as no marks yet.
                noMarksCaption.setText(isSet() ? "Ничего не найдено" : "Пометок пока нет");
            }
            // Hits are recomputed on every show, and current goes back to -1, so the arrows start
            // again from the ends.
            found.clear();
            current = -1;
            for (int i = 0; i < items.size(); i++) {
                if (!items.get(i).isFolder && !items.get(i).isFolderUp) {
                    found.add(i);
                }
            }
            if (navigationLayout != null) {
                // The hit navigation shows only while a search is active.
                navigationLayout.setVisibility(search.length() > 0 ? View.VISIBLE : View.GONE);
            }
            if (navigationText != null) {
                navigationText.setText(String.format("Найдено: %d", found.size()));
            }
            if (favoriteImg != null) {
                favoriteImg.setImageDrawable(DrawableUtils.fromKey(String.format("@drawable;vmg_favorites_star%s", onlyFavorites ? "" : "_standard")));
            }
            if (colorImage != null) {
                colorImage.setImageDrawable(DrawableUtils.fromKey(getFlagIconKey(color, false)));
            }
            if (reminderImage != null) {
                // Any reminder filter shows a clock; only filter 2 (fired) shows the coloured one.
                reminderImage.setImageDrawable(DrawableUtils.fromKey(getReminderIconKey(reminder != 0, reminder == 2)));
            }
        }
    }

    /** Shows the fired reminders banner; returns their count. */
    public static int showAlarms(BaseActivity activity, LinearLayout layout, ImageView image, TextView caption,
                                 RelativeLayout animationLayout, TextView countText, int elementSer, int elementNum) {
        // Counts the element's marks with reminder filter 2 (fired), over all folders, any colour,
        // no search.
        int count = FavoriteStore.loadMarks(elementSer, elementNum, null, 0, 2, null).size();
        if (layout != null) {
            layout.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
        // The image, caption, count and animation layout are touched only when there are fired
        // reminders; with none, only the banner is hidden.
        if (count > 0) {
            if (image != null) {
                image.setImageDrawable(DrawableUtils.fromKey("$user_image;@drawable;vmg_empty_scale=2.5f;vmg_clock_color"));
                BaseActivity.startAlarmAnimation(image);
            }
            if (caption != null) {
                caption.setText("Сработавшие напоминания");
            }
            if (countText != null) {
                countText.setText(String.valueOf(count));
            }
            if (animationLayout != null) {
                animationLayout.setVisibility(View.VISIBLE);
            }
        }
        return count;
    }

    /** A mark row's menu: open, delete. */
    public static void showMarkMenu(final BaseActivity activity, View anchor, final MarkItem item, final Runnable afterDelete) {
        // Callers outside this class get only the common entries; showRowMenu adds cut and copy
        // first.
        showMarkMenu(activity, anchor, item, afterDelete, new ArrayList<ContextMenu.ContextMenuItem>());
    }

    /** The same, after the entries of items. */
    private static void showMarkMenu(final BaseActivity activity, View anchor, final MarkItem item,
                                     final Runnable afterDelete, ArrayList<ContextMenu.ContextMenuItem> items) {
        // Folder-up and collapsed rows get no menu.
        if (activity == null || item == null || item.isFolderUp || item.isCollapsed) {
            return;
        }
        // Only marks can be opened; a folder's menu holds just delete.
        if (!item.isFolder) {
            items.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_main_menu_item_marks_group", "Открыть пометку",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openMark(activity, item, "marks_menu", "");
                        }
                    }));
        }
        items.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_talvovan_delete_email",
                item.isFolder ? "Удалить папку" : "Удалить пометку", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // afterDelete runs right after the store call, so the caller can reload the list.
                FavoriteStore.deleteMark(item.element, item.increment);
                if (afterDelete != null) {
                    afterDelete.run();
                }
            }
        }));
        // The menu opens at the last touch point the activity recorded.
        Point p = activity.getLastTouchPoint();
        ContextMenu.show(items, activity, anchor, p.x, p.y, activity.getContextMenuWidth(), activity.getContextMenuMaxHeight(), false);
    }

    /** Submenu choosing the flag colour of a mark (server pair) at row anchor. */
    public static void showFlagMenu(BaseActivity activity, View anchor, final int markSer, final int markNum) {
        if (activity == null) {
            return;
        }
        // The mark's current colour is shown checked in the menu.
        int current = FavoriteStore.getFlagColor(new Refs.ElementRef(markSer, markNum));
        ArrayList<ContextMenu.ContextMenuItem> items = new ArrayList<>();
        for (int position = 0; position < COLOR_FILTERS.length; position++) {
            // Entries follow spinner positions, mapped to colours by FavoriteStore.
            final int color = FavoriteStore.positionToColor(position);
            items.add(new ContextMenu.ContextMenuItem(getFlagIconKey(color, false), getFlagName(color), true,
                    color == current, false, false, false, false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FavoriteStore.setMarkColor(markSer, markNum, color);
                }
            }));
        }
        Point p = activity.getLastTouchPoint();
        ContextMenu.show(items, activity, anchor, p.x, p.y, activity.getContextMenuWidth(), activity.getContextMenuMaxHeight(), true);
    }

    /** Reminder dialog of a mark (server pair): set, change or remove. */
    public static void showReminderDialog(BaseActivity activity, final int markSer, final int markNum) {
        MarkItem mark = FavoriteStore.getMarkItem(markSer, markNum);
        // Nothing happens for an unknown mark.
        if (activity == null || mark == null) {
            return;
        }
        ReminderDialog.showReminderDialogSimple(activity, mark.reminder, mark.periodKey, true, new ReminderDialog.ReminderCallback() {
            @Override
            public void onResult(int type, int time, String key) {
                // Type 0 stores the chosen time and period key, and type 1 clears both; any other
                // result leaves the mark as it is.
                if (type == 0) {
                    FavoriteStore.setMarkReminder(markSer, markNum, time, key);
                } else if (type == 1) {
                    FavoriteStore.setMarkReminder(markSer, markNum, 0, null);
                }
            }
        });
    }

    // ── Screen state ────────────────────────────────────────────────────

    private final BaseActivity activity;
    /**
     * When set, the picture picker is started through the fragment, so the result reaches the
     * fragment, which must pass it on to onActivityResult.
     */
    private final BaseFragment fragment;
    /** The screen's element; OtherUserMarksFragment writes elementSeries/elementNumber, OtherUserMarksFragment2 ownerId/elementId. */
    public int elementNumber;
    public int elementSeries;
    public int ownerId;
    public int elementId;
    /**
     * The element pair as of the last syncElement. Comparing against it shows which pair a
     * fragment has changed since then.
     */
    private int syncedSeries;
    private int syncedNumber;
    /**
     * Increment id of the open folder; a negative value is the top level.
     */
    public int folderId;
    /**
     * Resolved to an increment id in onResume when no start id was given.
     */
    private final AppLog.ElementRef startMark;
    /**
     * Cleared to -1 once used, so only the first resume after a start jumps to the mark.
     */
    private int startMarkIncrementId;
    /**
     * Used only once: onResume clears it after the start mark has been handled.
     */
    private boolean tryOpenReminder;
    private final int permissionRequestCode;
    private final ElementCallback elementCallback;
    /**
     * The fragment's requester wrapped as a Runnable. It stays null when none was given, and
     * attachImage tests for that.
     */
    private final Runnable permissionRequester;
    private final Runnable viewNotifier;
    private final WindowSizeProvider windowSize;
    private final ElementSelectionListener selectionListener;

    /** The list's filters and search (search covers all the element's folders). */
    private final MarksFilter filter = new MarksFilter(0, 0);
    /** A cut or copied mark (pasted into the open folder); null - none. */
    private MarkItem clipboard;
    /**
     * True for a cut mark (paste moves it), false for a copy (paste inserts a new mark).
     */
    private boolean clipboardCut;
    /** Pictures for the new mark: uri -> MIME type. */
    private final LinkedHashMap<Object, String> newMarkImages = new LinkedHashMap<>();
    /**
     * The element's folders in the new-mark spinner's order after "Без папки", so spinner position
     * p maps to folders.get(p - 1).
     */
    private final ArrayList<MarkItem> folders = new ArrayList<>();
    /**
     * Flag colour code of the draft; 0 is no flag.
     */
    private int newMarkColor = 0;
    /**
     * Time of the draft's one-off reminder, or 0. The draft has either a time or a period, never
     * both.
     */
    private int newMarkReminder = 0;
    private String newMarkPeriod = null;
    /**
     * Makes onStart report the element only once per instance.
     */
    private boolean started = false;

    /**
     * The adapter's backing list. refreshMarks refills it in place, so the adapter keeps the same
     * list.
     */
    private final ArrayList<MarkItem> items = new ArrayList<>();
    private MarkListAdapter adapter;

    public ElementMarksController(BaseActivity activity, BaseFragment fragment, int elementNumber, int elementSeries,
                                  int folderId, AppLog.ElementRef startMark, int startMarkIncrementId,
                                  boolean tryOpenReminder, String searchString, int permissionRequestCode,
                                  ElementCallback elementCallback, final ReadPermissionRequester permissionRequester,
                                  final ViewNotifier viewNotifier, WindowSizeProvider windowSize,
                                  ElementSelectionListener selectionListener) {
        this.activity = activity;
        this.fragment = fragment;
        // All three number fields start equal, as do the three series fields below, so the first
        // syncElement sees no change in ownerId/elementId and keeps elementSeries/elementNumber.
        this.elementNumber = this.elementId = this.syncedNumber = elementNumber;
        this.elementSeries = this.ownerId = this.syncedSeries = elementSeries;
        this.folderId = folderId;
        this.startMark = startMark;
        this.startMarkIncrementId = startMarkIncrementId;
        this.tryOpenReminder = tryOpenReminder;
        this.filter.search = searchString == null ? "" : searchString;
        this.permissionRequestCode = permissionRequestCode;
        this.elementCallback = elementCallback;
        // A null requester stays null rather than being wrapped, so the null tests elsewhere still
        // work.
        this.permissionRequester = permissionRequester == null ? null : new Runnable() {
            @Override
            public void run() {
                permissionRequester.requestPermission();
            }
        };
        this.viewNotifier = viewNotifier == null ? null : new Runnable() {
            @Override
            public void run() {
                viewNotifier.notifyView();
            }
        };
        this.windowSize = windowSize;
        this.selectionListener = selectionListener;
    }

    public ElementMarksController(BaseActivity activity, BaseFragment fragment, int elementId, int ownerId,
                                  int folderId, AppLog.ElementRef startMark, int startMarkIncrementId,
                                  boolean tryOpenReminder, String searchString, int permissionRequestCode,
                                  ElementCallback elementCallback, final PermissionRequester permissionRequester,
                                  final RefreshListener refreshListener, WindowSizeProvider windowSize,
                                  final ElementLinkListener linkListener) {
        // Adapts the second fragment's listener types to the first constructor. elementId goes in
        // as the number and ownerId as the series, so both field pairs start with the same values.
        this(activity, fragment, elementId, ownerId, folderId, startMark, startMarkIncrementId, tryOpenReminder,
                searchString, permissionRequestCode, elementCallback,
                permissionRequester == null ? null : new ReadPermissionRequester() {
                    @Override
                    public void requestPermission() {
                        permissionRequester.requestPermission();
                    }
                },
                refreshListener == null ? null : new ViewNotifier() {
                    @Override
                    public void notifyView() {
                        refreshListener.onRefresh();
                    }
                }, windowSize,
                linkListener == null ? null : new ElementSelectionListener() {
                    @Override
                    public void onElementSelected(int series, int number) {
                        // The row's series and number reach the listener as ownerId and elementId.
                        linkListener.onElementLink(series, number);
                    }
                });
    }

    /** Reconciles the two element field pairs: the one the fragment changed last wins. */
    private void syncElement() {
        // Example: all pairs are 5/7, and a fragment sets ownerId to 9. ownerId then differs from
        // syncedSeries, so elementSeries becomes 9. If instead elementSeries had been set to 9,
        // ownerId would follow. If both pairs changed, the owner pair wins.
        if (ownerId != syncedSeries || elementId != syncedNumber) {
            elementSeries = ownerId;
            elementNumber = elementId;
        } else {
            ownerId = elementSeries;
            elementId = elementNumber;
        }
        syncedSeries = elementSeries;
        syncedNumber = elementNumber;
    }

    private Element element() {
        syncElement();
        // Null for a negative series or number, such as the -1/-1 of the all-marks list.
        return elementSeries >= 0 && elementNumber >= 0 ? ElementFactory.getElement(elementSeries, elementNumber) : null;
    }

    // ── Views ───────────────────────────────────────────────────────────

    private LinearLayout alarmsLayout;
    private ImageView alarmImage;
    private TextView alarmCaption;
    private RelativeLayout alarmAnimationLayout;
    private TextView alarmCountText;
    private LinearLayout filterLayout;
    private LinearLayout searchLayout;
    private EditText searchText;
    private LinearLayout searchNavigationLayout;
    private TextView searchNavigationText;
    private ScrollView noMarksScrollView;
    private TextView noMarksCaptionText;
    private LinearLayout listViewLayout;
    private ListView listView;
    private LinearLayout sendMarkPanel;
    private ImageButton btnFlag;
    private ImageButton btnReminder;
    private EditTextWithKeyPrelistener markText;
    private TextView sendPanelReminderText;
    private LinearLayout preloaderLayout;
    private ImageView favoriteImg;
    private LinearLayout upFolderLayout;
    /**
     * Created by bindFolderBars, not passed in, so it exists only when upFolderLayout was given.
     */
    private TextView upFolderText;
    private LinearLayout copyCutLayout;
    /**
     * Created by bindFolderBars; it exists only when copyCutLayout was given.
     */
    private TextView copyCutText;
    private Spinner folderSpinner;
    private ScrollView attachmentsScrollView;
    private FlowLayout attachmentsPanel;

    /**
     * Call once, before the list is used. It creates the adapter, which setSearchString needs
     * before it reloads, and ends with the first refreshMarks. Any view may be null; every use
     * checks.
     */
    public void bindViews(LinearLayout alarmsLayout, ImageView alarmImage, TextView alarmCaption,
                          RelativeLayout alarmAnimationLayout, TextView alarmAnimationCountText,
                          LinearLayout baseLayout, LinearLayout filterLayout, LinearLayout dropFiltersImgLayout,
                          ImageView dropFiltersImg, LinearLayout colorFilterLayout, Spinner colorFilter,
                          ImageView colorFilterImage, LinearLayout reminderFilterLayout, Spinner reminderFilter,
                          ImageView reminderFilterImage, LinearLayout searchBtnLay, ImageView searchBtnFromFilters,
                          LinearLayout searchLayout, ImageView searchBtn, LinearLayout searchEditLayout,
                          EditText searchText, ImageView searchProgress, LinearLayout searchBtnDefaultLayout,
                          ImageView searchBtnDefault, LinearLayout searchNavigationLayout, TextView searchNavigationText,
                          ImageView searchNavigationNextBtn, ImageView searchNavigationPrevBtn,
                          LinearLayout searchCloseLay, ImageView searchClose, ScrollView noMarksScrollView,
                          LinearLayout noMarksTotalLayout, LinearLayout noMarksCaptionTopLayout,
                          LinearLayout noMarksReminderLayout, TextView noMarksReminderMessage,
                          TextView noMarksReminderButtonHide, TextView noMarksCaptionText,
                          LinearLayout noMarksAddMarkLayout, TextView noMarksAddMarkAddText,
                          LinearLayout noMarksDummyBottomLayout, TextView noMarksCaptionTextInvisible,
                          LinearLayout listViewLayout, LinearLayout listViewUpFolderLayout,
                          LinearLayout listViewCopyCutLayout, ListView listView, LinearLayout sendMarkPanel,
                          Spinner folderSpinner, ImageButton btnFlag, ImageButton btnReminder,
                          LinearLayout markTextLayout, EditTextWithKeyPrelistener markText, ImageView menuImg,
                          LinearLayout btnSendLayout, ImageView btnSend, TextView sendPanelReminderText,
                          ScrollView sendAttachmentsScrollView, FlowLayout sendAttachmentsPanel, View attachButton,
                          ImageView addMarkBtn, LinearLayout preloaderLayout, ImageView preloaderImageView,
                          LinearLayout favoriteLayout, ImageView favoriteImg) {
        this.alarmsLayout = alarmsLayout;
        this.alarmImage = alarmImage;
        this.alarmCaption = alarmCaption;
        this.alarmAnimationLayout = alarmAnimationLayout;
        this.alarmCountText = alarmAnimationCountText;
        this.filterLayout = filterLayout;
        this.searchLayout = searchLayout;
        this.searchText = searchText;
        this.searchNavigationLayout = searchNavigationLayout;
        this.searchNavigationText = searchNavigationText;
        this.noMarksScrollView = noMarksScrollView;
        this.noMarksCaptionText = noMarksCaptionText;
        this.listViewLayout = listViewLayout;
        this.listView = listView;
        this.sendMarkPanel = sendMarkPanel;
        this.btnFlag = btnFlag;
        this.btnReminder = btnReminder;
        this.markText = markText;
        this.sendPanelReminderText = sendPanelReminderText;
        this.preloaderLayout = preloaderLayout;
        this.favoriteImg = favoriteImg;
        this.upFolderLayout = listViewUpFolderLayout;
        this.copyCutLayout = listViewCopyCutLayout;
        this.folderSpinner = folderSpinner;
        this.attachmentsScrollView = sendAttachmentsScrollView;
        this.attachmentsPanel = sendAttachmentsPanel;

        hide(noMarksReminderLayout, noMarksDummyBottomLayout, noMarksCaptionTextInvisible, searchProgress,
                preloaderImageView);

        // A choice in either spinner reloads the list.
        filter.bind(activity, colorFilter, colorFilterImage, reminderFilter, reminderFilterImage, new Runnable() {
            @Override
            public void run() {
                refreshMarks();
            }
        });
        filter.bindNavigation(listView, searchNavigationText, searchNavigationNextBtn, searchNavigationPrevBtn);
        // Creates the buttons that refreshMarks writes to, so it must run before the first reload
        // at the end of this method.
        bindFolderBars();
        if (folderSpinner != null) {
            folderSpinner.setVisibility(View.VISIBLE);
        }
        View.OnClickListener attach = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attachImage();
            }
        };
        click(attach, attachButton);
        View.OnClickListener dropFilters = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dropFilters();
            }
        };
        click(dropFilters, dropFiltersImgLayout, dropFiltersImg);

        View.OnClickListener openSearch = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearch(true);
            }
        };
        click(openSearch, searchBtnLay, searchBtnFromFilters, searchBtn);
        View.OnClickListener doSearch = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Takes the field's text; setSearchString trims it and reloads.
                setSearchString(ElementMarksController.this.searchText.getText().toString());
            }
        };
        click(doSearch, searchBtnDefaultLayout, searchBtnDefault);
        View.OnClickListener closeSearch = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is cleared first, so setSearchString finds it already equal and leaves
                // it alone.
                ElementMarksController.this.searchText.setText("");
                setSearchString("");
                showSearch(false);
            }
        };
        click(closeSearch, searchCloseLay, searchClose);

        View.OnClickListener favorites = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the favourites-only filter; MarksFilter.load then keeps only linked
                // marks.
                filter.onlyFavorites = !filter.onlyFavorites;
                refreshMarks();
            }
        };
        click(favorites, favoriteLayout, favoriteImg);

        View.OnClickListener focusText = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ElementMarksController.this.markText != null) {
                    ElementMarksController.this.markText.requestFocus();
                    BaseActivity.showKeyboard(activity, ElementMarksController.this.markText);
                }
            }
        };
        click(focusText, noMarksAddMarkLayout, noMarksAddMarkAddText, addMarkBtn, markTextLayout);
        if (noMarksAddMarkAddText != null) {
            noMarksAddMarkAddText.setText("Добавить пометку");
        }

        if (btnFlag != null) {
            // Each tap moves the draft flag one spinner position forward, wrapping from position 5
            // back to position 0.
            btnFlag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // the next colour in spinner order
                    newMarkColor = FavoriteStore.positionToColor((FavoriteStore.colorToPosition(newMarkColor) + 1) % 6);
                    updateSendPanel();
                }
            });
        }
        if (btnReminder != null) {
            btnReminder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReminderDialog.showReminderDialogSimple(activity, newMarkReminder, newMarkPeriod, true, new ReminderDialog.ReminderCallback() {
                        @Override
                        public void onResult(int type, int time, String key) {
                            if (type == 0) {
                                // A positive time sets a one-off reminder and drops the period.
                                // Time 0 with a key keeps the period only, and the panel shows
                                // "Периодически". A negative time becomes 0.
                                newMarkReminder = Math.max(time, 0);
                                newMarkPeriod = time > 0 ? null : key;
                            } else if (type == 1) {
                                newMarkReminder = 0;
                                newMarkPeriod = null;
                            }
                            updateSendPanel();
                        }
                    });
                }
            });
        }
        View.OnClickListener send = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMark();
            }
        };
        click(send, btnSendLayout, btnSend);
        if (menuImg != null) {
            menuImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<ContextMenu.ContextMenuItem> menu = new ArrayList<>();
                    menu.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_mark_folder_new", "Создать папку",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showCreateFolderDialog();
                                }
                            }));
                    menu.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_take_picture",
                            "Прикрепить изображение", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    attachImage();
                                }
                            }));
                    Point p = activity.getLastTouchPoint();
                    // Without a size provider the menu gets 0×0.
                    Point size = windowSize != null ? windowSize.getWindowSize() : new Point(0, 0);
                    ContextMenu.show(menu, activity, v, p.x, p.y, size.x, size.y, false);
                }
            });
        }

        // Three listeners: the row's menu button (its tag carries the row), a row tap, and an
        // element tap. An element tap on a folder acts as a row tap. On a mark with elementType ≥
        // 0, it reports that element to selectionListener.
        adapter = new MarkListAdapter(activity, items, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = v.getTag();
                if (tag instanceof MarkItem) {
                    showRowMenu(v, (MarkItem) tag);
                }
            }
        }, new MarkListAdapter.MarkClickListener() {
            @Override
            public void onMarkSelected(MarkItem item) {
                onItemClick(item);
            }
        }, new MarkListAdapter.MarkClickListener() {
            @Override
            public void onMarkSelected(MarkItem item) {
                if (item.isFolder || item.isFolderUp) {
                    onItemClick(item);
                } else if (selectionListener != null && item.elementType >= 0) {
                    selectionListener.onElementSelected(item.elementType, item.elementId);
                }
            }
        }, null, null, null, this, false);
        if (listView != null) {
            listView.setAdapter(adapter);
        }
        // The search given to the constructor fills the field and opens the search bar when it is
        // non-empty.
        if (searchText != null) {
            searchText.setText(filter.search);
        }
        showSearch(filter.search.length() > 0);
        updateSendPanel();
        refreshMarks();
    }

    private static void hide(View... views) {
        for (View v : views) {
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        }
    }

    private static void click(View.OnClickListener l, View... views) {
        for (View v : views) {
            if (v != null) {
                v.setOnClickListener(l);
            }
        }
    }

    // ── Actions ─────────────────────────────────────────────────────────

    private void onItemClick(MarkItem item) {
        if (item.isFolderUp) {
            // Up goes to the parent that FavoriteStore reports. A folder row opens that folder by
            // its increment id, and a mark opens in the editor with the current search.
            folderId = FavoriteStore.getParentFolder(folderId);
            refreshMarks();
        } else if (item.isFolder) {
            folderId = item.increment;
            refreshMarks();
        } else {
            openMark(activity, item, "element_marks", filter.search);
        }
    }

    private void dropFilters() {
        // select resets both spinners but does not reload, so the reload happens here, once.
        filter.onlyFavorites = false;
        filter.select(0, 0);
        refreshMarks();
    }

    private void showSearch(boolean show) {
        if (searchLayout != null) {
            // The search bar and the filter bar take turns: one shows while the other is hidden.
            searchLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (filterLayout != null) {
            filterLayout.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    private void updateSendPanel() {
        if (btnFlag != null) {
            btnFlag.setImageDrawable(DrawableUtils.fromKey(getFlagIconKey(newMarkColor, false)));
        }
        boolean hasReminder = newMarkReminder > 0 || newMarkPeriod != null;
        if (btnReminder != null) {
            btnReminder.setImageDrawable(DrawableUtils.fromKey(getReminderIconKey(hasReminder, true)));
        }
        if (sendPanelReminderText != null) {
            // A one-off reminder shows its formatted time, and a period shows "Периодически"; the
            // text is hidden when there is neither.
            sendPanelReminderText.setText(newMarkReminder > 0 ? MarkItem.formatTime(newMarkReminder, true)
                    : newMarkPeriod != null ? "Периодически" : "");
            sendPanelReminderText.setVisibility(hasReminder ? View.VISIBLE : View.GONE);
        }
    }

    /** A new mark from the input panel into the current folder. */
    private void sendMark() {
        String text = markText != null ? markText.getText().toString().trim() : "";
        // A mark needs at least text, a picture, a flag, a reminder or a period.
        if (text.length() == 0 && newMarkImages.isEmpty() && newMarkColor == 0 && newMarkReminder == 0 && newMarkPeriod == null) {
            Toast.makeText(activity, "Надо задать текст, цвет или дату напоминания", Toast.LENGTH_LONG).show();
            return;
        }
        // the folder chosen in the panel (the open one by default)
        int position = folderSpinner != null ? folderSpinner.getSelectedItemPosition() : 0;
        // Example: folders are [A id 10, B id 12]. Spinner position 2 gives 12, position 0 gives
        // -1 (top level), and with no spinner the open folder stays. Changing folderId also opens
        // that folder, so after the reload the list shows the new mark.
        folderId = position > 0 && position <= folders.size() ? folders.get(position - 1).increment
                : folderSpinner != null && position == 0 ? -1 : folderId;
        // A negative id means no folder, so the mark goes to the top level.
        Element.MarkAlarm folder = folderId >= 0 ? (Element.MarkAlarm) FavoriteStore.getFolders().findById(folderId) : null;
        // saveImages runs first. Its attachment block goes before the text, and it also empties
        // the draft pictures.
        FavoriteStore.insertMark(element(), saveImages() + text, newMarkColor, newMarkReminder, folder, newMarkPeriod,
                false, null, null, null);
        if (markText != null) {
            markText.setText("");
            BaseActivity.hideKeyboard(activity, markText);
        }
        // The draft is reset only after the insert. Text and pictures were cleared above.
        newMarkColor = 0;
        newMarkReminder = 0;
        newMarkPeriod = null;
        updateSendPanel();
        refreshMarks();
    }

    public void showCreateFolderDialog() {
        if (activity == null) {
            return;
        }
        final EditText name = new EditText(activity);
        name.setSingleLine(true);
        new AlertDialog.Builder(activity)
                .setTitle("Новая папка")
                .setView(name)
                .setPositiveButton("Создать", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String folderName = name.getText().toString().trim();
                        // An empty name is ignored. The new folder is created inside the open
                        // folder.
                        if (folderName.length() > 0) {
                            FavoriteStore.insertFolder(element(), folderName, folderId);
                            refreshMarks();
                        }
                    }
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    /** Reloads the current folder's marks with the filters and search. */
    public void refreshMarks() {
        // Runs first, so a change of element by a fragment is seen before loading.
        syncElement();
        // Search loads from all folders (null below), so the folder-up row shows only without a
        // search.
        boolean inFolder = folderId >= 0 && filter.search.length() == 0;
        items.clear();
        items.addAll(filter.load(elementSeries, elementNumber, filter.search.length() > 0 ? null : folderId));
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        filter.show(items, listViewLayout, noMarksScrollView, noMarksCaptionText, searchNavigationLayout, favoriteImg);
        // the folder-up and paste rows show in an empty folder too
        if ((inFolder || clipboard != null) && listViewLayout != null) {
            // Overrides the empty state that show just set, because the folder-up and paste rows
            // belong to the list layout.
            listViewLayout.setVisibility(View.VISIBLE);
            noMarksScrollView.setVisibility(View.GONE);
        }
        if (upFolderLayout != null) {
            upFolderLayout.setVisibility(inFolder ? View.VISIBLE : View.GONE);
            // Example: "↑ " followed by the open folder's name as FavoriteStore reports it.
            upFolderText.setText("\u2191 " + FavoriteStore.getFolderName(folderId));
        }
        if (copyCutLayout != null) {
            copyCutLayout.setVisibility(clipboard != null ? View.VISIBLE : View.GONE);
            // Example: a cut mark with text "x" shows "Перенести сюда: x".
            copyCutText.setText(clipboard == null ? "" : (clipboardCut ? "Перенести сюда: " : "Копировать сюда: ") + clipboard.text);
        }
        updateFolderSpinner();
        showAlarms(activity, alarmsLayout, alarmImage, alarmCaption, alarmAnimationLayout, alarmCountText, elementSeries, elementNumber);
        // The listener is installed once; hasOnClickListeners stops it being set again on every
        // reload. A tap switches to fired reminders and keeps the colour filter.
        if (alarmsLayout != null && !alarmsLayout.hasOnClickListeners()) {
            alarmsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    filter.select(filter.color, 2);
                    refreshMarks();
                }
            });
        }
        if (viewNotifier != null) {
            // Lets the host update after every reload.
            viewNotifier.run();
        }
    }

    /**
     * The folder that was open at the last spinner rebuild. While it stays the same, the user's
     * spinner choice survives reloads; once the open folder changes, the spinner moves to it.
     */
    private int spinnerFolderId = -2;

    /** The element's folders in the new mark panel; the open one is chosen until changed in the list. */
    private void updateFolderSpinner() {
        if (folderSpinner == null) {
            return;
        }
        int position = folderSpinner.getSelectedItemPosition();
        // Example: folder 10 is open and the user picked position 2 (folder 12). A reload inside
        // folder 10 keeps 12; after moving to folder 15, the choice becomes 15.
        int chosen = spinnerFolderId == folderId && position > 0 && position <= folders.size()
                ? folders.get(position - 1).increment : folderId;
        spinnerFolderId = folderId;
        folders.clear();
        folders.addAll(FavoriteStore.loadFolders(elementSeries, elementNumber));
        ArrayList<String> names = new ArrayList<>();
        names.add("Без папки");
        // If chosen matches no folder, e.g. -1 for the top level, position 0 "Без папки" stays
        // selected, which sendMark reads as the top level.
        int selected = 0;
        for (MarkItem f : folders) {
            names.add(f.text);
            if (f.increment == chosen) {
                selected = names.size() - 1;
            }
        }
        ArrayAdapter<String> folderAdapter =
                new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, names);
        folderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // A new adapter on every reload, because the folder list may have changed.
        folderSpinner.setAdapter(folderAdapter);
        folderSpinner.setSelection(selected);
    }

    /** The folder-up row (a tap goes there) and the paste row of a cut or copied mark. */
    private void bindFolderBars() {
        if (upFolderLayout != null) {
            // Reuses handleBackPressed, so a tap goes to the parent folder.
            upFolderText = barButton(upFolderLayout, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleBackPressed();
                }
            });
        }
        if (copyCutLayout != null) {
            // The paste text is the bar's first child and gets weight 1 from barButton; the cancel
            // button added next gets weight 0.
            copyCutText = barButton(copyCutLayout, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    paste();
                }
            });
            barButton(copyCutLayout, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel only empties the clipboard; the mark stays where it is.
                    clipboard = null;
                    refreshMarks();
                }
            }).setText("Отмена");
        }
    }

    private TextView barButton(LinearLayout bar, View.OnClickListener listener) {
        TextView button = new TextView(activity);
        // 10dp of padding, converted to pixels with the screen density.
        int pad = (int) (10 * activity.getResources().getDisplayMetrics().density);
        button.setPadding(pad, pad, pad, pad);
        button.setTextColor(0xFF1A5FB4);
        button.setOnClickListener(listener);
        // The first child added to a bar takes the spare width.
        bar.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, bar.getChildCount() == 0 ? 1 : 0));
        return button;
    }

    /** A row's menu: cut and copy before the common entries (a folder can only be cut). */
    private void showRowMenu(View anchor, final MarkItem item) {
        ArrayList<ContextMenu.ContextMenuItem> menu = new ArrayList<>();
        // Cut is offered for folders and marks. Copy, below, only for marks, so a folder can be
        // moved but never duplicated.
        menu.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_cut", "Вырезать",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toClipboard(item, true);
                    }
                }));
        if (!item.isFolder) {
            menu.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_copy", "Копировать",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            toClipboard(item, false);
                        }
                    }));
        }
        // After a delete the list reloads, and with it the paste row.
        showMarkMenu(activity, anchor, item, new Runnable() {
            @Override
            public void run() {
                refreshMarks();
            }
        }, menu);
    }

    private void toClipboard(MarkItem item, boolean cut) {
        // Holds the row object itself; the reload shows the paste row.
        clipboard = item;
        clipboardCut = cut;
        refreshMarks();
    }

    /** Pastes into the open folder: a cut mark moves, a copied one becomes a new mark. */
    private void paste() {
        if (clipboard == null) {
            return;
        }
        if (clipboardCut) {
            // moveMark returns false when a folder would go into itself. The clipboard is then
            // kept, so the user can paste somewhere else.
            if (!FavoriteStore.moveMark(clipboard.increment, folderId)) {
                Toast.makeText(activity, "Папку нельзя перенести в нее саму", Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Element.MarkAlarm folder = folderId >= 0 ? (Element.MarkAlarm) FavoriteStore.getFolders().findById(folderId) : null;
            // A copy becomes a new mark with the same element, text, flag, reminder and period in
            // the open folder.
            FavoriteStore.insertMark(clipboard.element, clipboard.text, clipboard.flag, clipboard.reminder, folder,
                    clipboard.periodKey, false, null, null, null);
        }
        clipboard = null;
        refreshMarks();
    }

    // ── New mark pictures ───────────────────────────────────────────────

    private static final int PICK_IMAGE_REQUEST = 114;

    /** A gallery picture: the read permission first (the fragment asks for it). */
    private void attachImage() {
        // Asks through the fragment only when a requester was given; without one the picker opens
        // anyway. The answer comes back through onRequestPermissionsResult with
        // permissionRequestCode.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED && permissionRequester != null) {
            permissionRequester.run();
            return;
        }
        pickImage();
    }

    private void pickImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        if (fragment != null) {
            // Started through the fragment when there is one, so the fragment receives the result.
            fragment.startActivityForResult(intent, PICK_IMAGE_REQUEST);
        } else {
            activity.startActivityForResult(intent, PICK_IMAGE_REQUEST);
        }
    }

    private void addImagePreview(final Object uri, String type) {
        // A picture already in the draft is ignored. Without an attachments panel, pictures are
        // not added to the draft at all.
        if (attachmentsPanel == null || newMarkImages.containsKey(uri)) {
            return;
        }
        newMarkImages.put(uri, type);
        final ImageView preview = new ImageView(activity);
        // A 64dp square thumbnail.
        int size = (int) (64 * activity.getResources().getDisplayMetrics().density);
        preview.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // If decoding fails, it is logged and the preview stays blank, but the picture is still in
        // the draft.
        try (InputStream in = activity.getContentResolver().openInputStream((Uri) uri)) {
            preview.setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (Exception e) {
            AppLog.logException(e);
        }
        // a tap removes the picture from the new mark
        preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes it from both the draft and the panel, then rechecks whether the panel
                // should show.
                newMarkImages.remove(uri);
                attachmentsPanel.removeView(preview);
                showImages();
            }
        });
        attachmentsPanel.addView(preview);
        showImages();
    }

    private void showImages() {
        if (attachmentsScrollView != null) {
            attachmentsScrollView.setVisibility(newMarkImages.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    /** Saves the new mark's pictures on the device; returns the attachment block its text starts with ("" - none). */
    private String saveImages() {
        AttachmentBuilder builder = AttachmentBuilder.create();
        int index = 0;
        for (Map.Entry<Object, String> image : newMarkImages.entrySet()) {
            // Each picture is read fully and saved locally under "MARKS" with the element and a
            // running index. A picture that fails is logged and left out.
            try (InputStream in = activity.getContentResolver().openInputStream((Uri) image.getKey())) {
                ImageBuffer buffer = new ImageBuffer();
                buffer.readFrom(in);
                String key = ImageAttachmentUtils.saveLocal("MARKS", elementSeries, elementNumber, -1, index++,
                        image.getValue(), buffer.getBytes());
                builder.put(key, key);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
        // The draft pictures are cleared whether or not they were saved.
        newMarkImages.clear();
        if (attachmentsPanel != null) {
            attachmentsPanel.removeAllViews();
        }
        showImages();
        // "" when nothing was saved, so the mark text starts with no block.
        return builder.isNotEmpty() ? builder.build() : "";
    }

    /**
     * Clears the filters and opens the mark's folder so it shows, then scrolls to it.
     */
    public void changeFiltersForMarkToBeVisible(int markIncrementId) {
        // A negative id means no mark, so nothing changes.
        if (markIncrementId < 0) {
            return;
        }
        // Cleared directly rather than through setSearchString, so only one reload happens below.
        filter.search = "";
        if (searchText != null) {
            searchText.setText("");
        }
        showSearch(false);
        // Opens the folder FavoriteStore reports as the mark's parent.
        folderId = FavoriteStore.getParentFolder(markIncrementId);
        // dropFilters reloads by itself; otherwise the reload happens here. Either way items shows
        // the new folder before the scan.
        if (filter.isSet()) {
            dropFilters();
        } else {
            refreshMarks();
        }
        for (int i = 0; i < items.size(); i++) {
            // Finds the mark's own row, skipping a folder-up row that has the same id.
            if (items.get(i).increment == markIncrementId && !items.get(i).isFolderUp) {
                if (listView != null) {
                    listView.setSelection(i);
                }
                break;
            }
        }
    }

    public int getFolderId() {
        return folderId;
    }

    public int getCurrentFolderId() {
        return folderId;
    }

    public void setTryOpenReminder(boolean tryOpenReminder) {
        this.tryOpenReminder = tryOpenReminder;
    }

    public void setSearchString(String search) {
        // null becomes "" and surrounding spaces are trimmed.
        filter.search = search == null ? "" : search.trim();
        // The field is rewritten only when it differs, so text the user is typing is not reset.
        if (searchText != null && !searchText.getText().toString().equals(filter.search)) {
            searchText.setText(filter.search);
        }
        // No reload before bindViews has created the adapter.
        if (adapter != null) {
            refreshMarks();
        }
    }

    // ── Lifecycle ───────────────────────────────────────────────────────

    public void onStart() {
        if (!started) {
            // Reports the element once per instance, with code 3. Nothing is reported when there
            // is no element.
            started = true;
            Element element = element();
            if (elementCallback != null && element != null) {
                elementCallback.onElement(element, 3);
            }
        }
    }

    public void onResume() {
        refreshMarks();
        // Reloads first, then starts the sync; handleMessage reloads again on MSG_MARKS_SYNCED.
        FavoriteStore.syncWithServer();
        // the mark the screen was opened at: show it, and with tryOpenReminder open it at once
        int startId = startMarkIncrementId;
        // Finds the start ref among all of the element's marks (no filters). If several match, the
        // last one wins.
        if (startId < 0 && startMark != null) {
            for (MarkItem m : FavoriteStore.loadMarks(elementSeries, elementNumber, null, 0, 0, null)) {
                if (m.serId == startMark.type && m.numId == startMark.id) {
                    startId = m.increment;
                }
            }
        }
        if (startId >= 0) {
            // Cleared before use, so later resumes do not jump back to this mark.
            startMarkIncrementId = -1;
            changeFiltersForMarkToBeVisible(startId);
            if (tryOpenReminder) {
                tryOpenReminder = false;
                // Scans the list that changeFiltersForMarkToBeVisible just reloaded; openMark
                // skips folder rows.
                for (MarkItem m : items) {
                    if (m.increment == startId && !m.isFolderUp) {
                        openMark(activity, m, "element_marks:reminder", "");
                    }
                }
            }
        }
    }

    public void onPause() {
        if (markText != null) {
            BaseActivity.hideKeyboard(activity, markText);
        }
    }

    public void onStop() {
        if (alarmImage != null) {
            // Stops the animation that showAlarms started.
            alarmImage.clearAnimation();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The host passes every permission answer here; only this controller's own code is
        // handled.
        if (requestCode != permissionRequestCode) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickImage();
        } else {
            Toast.makeText(activity, "Нет прав для чтения с карты", Toast.LENGTH_LONG).show();
        }
    }

    /** Picked pictures, or MarkEditActivity's result: a changed mark is shown. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_IMAGE_REQUEST) {
            LinkedHashMap<Object, String> picked = new LinkedHashMap<>();
            // A cancelled pick gives no error and no pictures. Otherwise the collected pictures
            // are added even when an error is shown.
            String error = resultCode != Activity.RESULT_OK ? ""
                    : AttachmentPicker.errorMessage(AttachmentPicker.collect(activity, picked, data, false, 12));
            if (error.length() > 0) {
                Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
            }
            for (Map.Entry<Object, String> image : picked.entrySet()) {
                addImagePreview(image.getKey(), image.getValue());
            }
            return;
        }
        // Any other request code is treated as the editor's result. A positive increment id jumps
        // to that mark; every other result just reloads.
        if (resultCode == Activity.RESULT_OK && data != null) {
            int incId = data.getIntExtra("mark_edit_increment_id_param", -1);
            if (incId > 0) {
                changeFiltersForMarkToBeVisible(incId);
                return;
            }
        }
        refreshMarks();
    }

    public void onMessageResult(boolean success) {
        if (success) {
            refreshMarks();
        }
    }

    /** Back from a folder goes to its parent. */
    public boolean handleBackPressed() {
        // Inside a folder, Back goes to its parent and is consumed. At the top level it returns
        // false, so the host handles Back.
        if (folderId >= 0) {
            folderId = FavoriteStore.getParentFolder(folderId);
            refreshMarks();
            return true;
        }
        return false;
    }

    public boolean handleMessage(Message msg) {
        // Both messages reload the list. Anything else is left to other handlers.
        if (msg.what == FavoriteStore.MSG_MARK_CHANGED || msg.what == FavoriteStore.MSG_MARKS_SYNCED) {
            refreshMarks();
            return true;
        }
        return false;
    }

    /** Renaming opens the mark for editing. */
    public static void changeMarkName(BaseActivity activity, MarkItem item, int elementNum, int elementSer, String logTag) {
        // elementNum and elementSer are not used. The null search reaches addToFavorites, which
        // sends it as "".
        openMark(activity, item, logTag, null);
    }

    /** The mark's folder: its element's marks. */
    public static void openMarkFolder(BaseActivity activity, MarkItem item) {
        // Opens the marks of the mark's element; a mark without an element does nothing.
        if (item != null && item.element != null) {
            BaseActivity.openElementMarks(activity, item.element.getId(), item.element.getType());
        }
    }
}
