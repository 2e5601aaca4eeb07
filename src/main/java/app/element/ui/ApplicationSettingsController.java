/*
 * Builds the settings screen. It fills each control from the values stored in AppSettings' section
 * and writes every change back through IniStorage as it happens. The constructor only keeps the
 * three listeners. bind must run before onResume, because it stores the views that showValues
 * reads and it wires every handler. showValues is the one path from stored values to controls, and
 * it runs in bind, after a time is picked and on every resume. The listeners are attached only
 * after the first fill, so that fill does not pass through them.
 */
package app.element.ui;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;

import app.animation.AuthSession;
import app.animation.IniStorage;
import config.FeatureFlags;
import model.Element;
import ru.talvovan.app_288000054413.BaseActivity;
import ru.talvovan.app_288000054413.BlacklistActivity;
import ru.talvovan.app_288000054413.DialogActivity;
import ru.talvovan.app_288000054413.FontAdjustmentActivity;
import ru.talvovan.app_288000054413.R;
import ru.talvovan.app_288000054413.utils.DialogConfig;

/**
 * The settings screen: each control shows its value from AppSettings' section and writes a change there at once.
 * <ul>
 * <li>my information - the user's own page; element settings - the page of the organization's root group (shown
 * when there is one); account - who is signed in; blacklist - BlacklistActivity; the font rows - FontAdjustmentActivity
 * for the contacts, messages and marks lists;</li>
 * <li>start page - the launcher's tab at start; home page - whether the launcher shows its home page tab, and that
 * page's kind (links or the application);</li>
 * <li>silent mode - reminders that fall between its times ring when it ends; show report dialog - error dialogs
 * offer to send a report;</li>
 * <li>about opens through AboutListener; a long press on it shows the hidden tech row, which opens tech info
 * (TechInfoListener) and, on a long press, the count dialog (CountListener).</li>
 * </ul>
 */
public class ApplicationSettingsController
{
    public interface AboutListener
    {
        void onAboutSelected();
    }

    public interface TechInfoListener
    {
        void onTechInfoSelected();
    }

    public interface CountListener
    {
        void onCountSelected();
    }

    /** Launcher tabs offered as the start page, and their captions */
    public static final String[] START_PAGES = {"main:contacts", "main:messages", "main:forums", "main:all_marks",
            "main:services", "main:brandhomepage"};
    /**
     * Parallel to START_PAGES by index: the spinner's position picks the key to store, so both
     * arrays must keep the same length and order.
     */
    private static final String[] START_PAGE_CAPTIONS = {"Контакты", "Сообщения", "Каналы", "Закладки", "Сервисы", "Главная"};
    /**
     * The chosen position itself is stored as home_page_mode, so 0 means links and 1 means the
     * application.
     */
    private static final String[] HOME_PAGE_CAPTIONS = {"Ссылки", "Приложение"};

    /**
     * Used as the context for every dialog, intent and adapter, and for finding the font rows.
     */
    private final BaseActivity activity;
    private final AboutListener aboutListener;
    private final TechInfoListener techInfoListener;
    private final CountListener countListener;
    /**
     * Set only by bind, because showValues reads them; before bind they are null.
     */
    private CheckBox homePageCheckBox, silentModeCheckBox, showReportDialogCheckBox;
    private Spinner startPageSpinner, homePageSpinner;
    private TextView silentModeStart, silentModeEnd;
    private LinearLayout homePageSpinnerLayout;

    /**
     * Keeps the listeners only; no view is touched until bind.
     */
    public ApplicationSettingsController(BaseActivity activity, AboutListener aboutListener,
                                         TechInfoListener techInfoListener, CountListener countListener)
    {
        this.activity = activity;
        this.aboutListener = aboutListener;
        this.techInfoListener = techInfoListener;
        this.countListener = countListener;
    }

    /**
     * Finds the font rows through the activity itself rather than taking them as parameters, so
     * those ids must be in the activity's layout.
     */
    public void bind(LinearLayout totalLayout, TextView myInformationCaption, TextView appElementSettingsLinkCaption,
                     Spinner startPageSpinner, TextView startPageCaption, LinearLayout homePageTotalLayout,
                     CheckBox homePageCheckBox, TextView homePageCaption, CheckBox silentModeCheckBox,
                     TextView silentModeCaption, TextView silentModeTextAbout, TextView silentModeTextBefore,
                     TextView silentModeStart, TextView silentModeTextBetween, TextView silentModeEnd,
                     TextView startTimeText, Spinner startTimeSpinner, ImageView startTimeSpinnerImg,
                     LinearLayout accountLayout, LinearLayout techLayout, ImageView accountImg, ImageView techImg,
                     ImageView aboutImg, TextView accountText, TextView techText, TextView aboutText,
                     ImageView startPageSpinnerImg, LinearLayout startPageSpinnerLayout, CheckBox showReportDialogCheckBox,
                     TextView showReportDialogText, ScrollView scrollView, Spinner homePageSpinner,
                     ImageView homePageSpinnerImg, LinearLayout homePageSpinnerLayout, LinearLayout blackListLayout,
                     ImageView blackListImg, TextView blackListText)
    {
        // Kept in fields because showValues and pickTime reach them after bind returns.
        this.homePageCheckBox = homePageCheckBox;
        this.silentModeCheckBox = silentModeCheckBox;
        this.showReportDialogCheckBox = showReportDialogCheckBox;
        this.startPageSpinner = startPageSpinner;
        this.homePageSpinner = homePageSpinner;
        this.silentModeStart = silentModeStart;
        this.silentModeEnd = silentModeEnd;
        this.homePageSpinnerLayout = homePageSpinnerLayout;

        myInformationCaption.setOnClickListener(v -> BaseActivity.showInfo(activity, Element.create(2, AppSettings.getMyId())));
        // Read once per bind: if it is null the link stays hidden, so its click handler never runs
        // with a null element.
        final Element root = FeatureFlags.getRootGroup();
        appElementSettingsLinkCaption.setVisibility(root != null ? View.VISIBLE : View.GONE);
        appElementSettingsLinkCaption.setOnClickListener(v -> BaseActivity.showInfo(activity, root));
        // The text is built at click time, so it shows the session's current user and sign-in
        // state, not the state at bind.
        accountLayout.setOnClickListener(v -> DialogActivity.showDialog(activity, new DialogConfig("Учетная запись",
                "Пользователь " + AuthSession.getUserId() + (AuthSession.isActive() ? ", вход выполнен" : ", вход не выполнен"),
                DialogConfig.BUTTON_OK), null, false));
        blackListLayout.setOnClickListener(v -> BaseActivity.launch(activity, new Intent(activity, BlacklistActivity.class), "asc:blacklist"));
        aboutText.setOnClickListener(v -> aboutListener.onAboutSelected());
        // Returning true consumes the long press, so the plain click that opens about does not
        // also fire.
        aboutText.setOnLongClickListener(v -> {
            techLayout.setVisibility(View.VISIBLE);
            return true;
        });
        // Hidden on every bind; once a long press reveals it, it stays visible until the next
        // bind.
        techLayout.setVisibility(View.GONE);
        techLayout.setOnClickListener(v -> techInfoListener.onTechInfoSelected());
        techLayout.setOnLongClickListener(v -> {
            countListener.onCountSelected();
            return true;
        });
        // The array order gives each row its font_adjustment_type: contacts 0, messages 1, marks
        // 2.
        int[] fontRows = {R.id.appSettingsFontsContacts, R.id.appSettingsFontsMessages, R.id.appSettingsFontsMarks};
        for (int type = 0; type < fontRows.length; type++)
        {
            // A final copy is needed because the loop counter changes and cannot be captured by
            // the lambda.
            final int fontType = type;
            activity.findViewById(fontRows[type]).setOnClickListener(v -> BaseActivity.launch(activity,
                    new Intent(activity, FontAdjustmentActivity.class).putExtra("font_adjustment_type", fontType), "asc:fonts"));
        }
        // the start time has no setting of its own here
        startTimeText.setVisibility(View.GONE);
        startTimeSpinner.setVisibility(View.GONE);
        startTimeSpinnerImg.setVisibility(View.GONE);

        // Both adapters must be set before showValues, whose setSelection indexes into them.
        startPageSpinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, START_PAGE_CAPTIONS));
        homePageSpinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, HOME_PAGE_CAPTIONS));
        // Runs before any listener is attached, so filling the controls from storage does not
        // write them straight back.
        showValues();
        // Turns the position back into the key, e.g. position 2 stores main:forums.
        startPageSpinner.setOnItemSelectedListener(new Selection(position -> AppSettings.setStartPage(START_PAGES[position])));
        homePageSpinner.setOnItemSelectedListener(new Selection(position -> IniStorage.putInt(AppSettings.SECTION, "home_page_mode", position, true)));
        homePageCheckBox.setOnCheckedChangeListener((b, checked) -> {
            IniStorage.putBoolean(AppSettings.SECTION, "show_home_page", checked, true);
            homePageSpinnerLayout.setVisibility(checked ? View.VISIBLE : View.GONE);
        });
        silentModeCheckBox.setOnCheckedChangeListener((b, checked) -> IniStorage.putBoolean(AppSettings.SECTION, "silent_mode", checked, true));
        showReportDialogCheckBox.setOnCheckedChangeListener((b, checked) -> IniStorage.putBoolean(AppSettings.SECTION, "show_report_dialog", checked, true));
        // The stored value is read at click time, so the picker opens on the current time.
        silentModeStart.setOnClickListener(v -> pickTime("silent_start", AppSettings.getSilentStart()));
        silentModeEnd.setOnClickListener(v -> pickTime("silent_end", AppSettings.getSilentEnd()));
    }

    /** Spinner listener that reports only the user's choice */
    private static class Selection implements AdapterView.OnItemSelectedListener
    {
        interface Choice
        {
            void chosen(int position);
        }

        private final Choice choice;

        Selection(Choice choice)
        {
            this.choice = choice;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            // Passes every selection through, including ones the spinner reports when it lays
            // itself out or when showValues calls setSelection after the listeners are attached.
            choice.chosen(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {
        }
    }

    /**
     * Splits stored minutes into the picker's fields, e.g. 1350 opens at 22:30. The true argument
     * asks for a 24-hour view.
     */
    private void pickTime(final String key, int minutes)
    {
        new TimePickerDialog(activity, (picker, hour, minute) -> {
            // Stores the pick as minutes since midnight, e.g. 7:05 becomes 425. showValues then
            // redraws both times, because the labels are only set there.
            IniStorage.putInt(AppSettings.SECTION, key, hour * 60 + minute, true);
            showValues();
        }, minutes / 60, minutes % 60, true).show();
    }

    /** The controls show the stored values */
    private void showValues()
    {
        // indexOf gives -1 for a stored page that is not in the list, and max turns it into 0, so
        // an unknown key shows Контакты. Passing false selects without animating.
        startPageSpinner.setSelection(Math.max(0, Arrays.asList(START_PAGES).indexOf(AppSettings.getStartPage())), false);
        // Clamps a negative stored mode to the first entry.
        homePageSpinner.setSelection(Math.max(0, AppSettings.getHomePageMode()), false);
        homePageCheckBox.setChecked(AppSettings.isHomePageShown());
        homePageSpinnerLayout.setVisibility(AppSettings.isHomePageShown() ? View.VISIBLE : View.GONE);
        // When called from onResume the listeners are attached, but setChecked calls them only
        // when the state actually changes.
        silentModeCheckBox.setChecked(AppSettings.isSilentMode());
        silentModeStart.setText(AppSettings.formatMinutes(AppSettings.getSilentStart()));
        silentModeEnd.setText(AppSettings.formatMinutes(AppSettings.getSilentEnd()));
        showReportDialogCheckBox.setChecked(AppSettings.isShowReportDialog());
    }

    /** No event changes a setting: the screen's other handlers get them */
    public boolean handleMessage(Message message)
    {
        return false;
    }

    /** The screens it opens return nothing it waits for */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    public void onResume()
    {
        // Refills every control from storage when the screen comes back, e.g. after returning from
        // the blacklist or font screens.
        showValues();
    }

    /** Each change is written when it is made: nothing is left to keep */
    public void onPause()
    {
    }
}
