/*
 * Opens the settings as a user would, through the launcher's options menu, and checks that values
 * set there are kept and used. A fresh settings screen reads them back, and the launcher, the
 * contacts list and the reminder scheduler use them. Every screen change is checked with next and
 * click from AboutAndUpdateTest, consuming started intents in order. The font tests drive
 * FontAdjustmentActivity, which picks its list from the font_adjustment_type extra (0 from the
 * contacts row, 2 for the marks fields used here). They check saving, back without saving, and the
 * floors of size and spacing.
 */
package ru.talvovan.app_288000054413;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talvovan.app_288000054413.AboutAndUpdateTest.click;
import static ru.talvovan.app_288000054413.AboutAndUpdateTest.next;

import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.List;

import app.animation.ViewUtils;
import app.element.ui.AppSettings;
import app.marks.FavoriteStore;
import model.Element;
import model.ElementFactory;
import ru.talvovan.app_288000054413.utils.Alarmer;

/**
 * The settings screen, opened from the launcher's menu: its values kept and used by the launcher, the screens it
 * opens, and the font screens it opens for the lists.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationSettingsTest extends ContactsTestBase {

    /** The launcher's menu item that opens the settings */
    private ApplicationSettingsActivity openSettings() {
        ContactsMainMenuActivity launcher = launch(ContactsMainMenuActivity.class, null);
        // A MenuBuilder gives onCreateOptionsMenu a real menu to inflate, and the settings item is
        // then chosen on it as a tap would.
        MenuBuilder menu = new MenuBuilder(launcher);
        launcher.onCreateOptionsMenu(menu);
        launcher.onOptionsItemSelected(menu.findItem(R.id.mainMenuSettings));
        return launch(ApplicationSettingsActivity.class, next(launcher, ApplicationSettingsActivity.class));
    }

    @Test
    public void valuesAreKeptAndTheLauncherUsesThem() {
        ApplicationSettingsActivity settings = openSettings();
        ((Spinner) settings.findViewById(R.id.appSettingsStartPageSpinner)).setSelection(3);
        ((CheckBox) settings.findViewById(R.id.appSettingsHomePageCheckBox)).setChecked(false);
        ((CheckBox) settings.findViewById(R.id.appSettingSilentModeCheckBox)).setChecked(true);
        ((CheckBox) settings.findViewById(R.id.appSettingsShowReportDialogCheckBox)).setChecked(false);
        // The silent-hours start is set through its time picker: 22:30, then OK, then the looper
        // runs so the choice is applied.
        click(settings, R.id.appSettingsSilentModeStart);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(22, 30);
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // A second settings screen must read every value back, which proves the values were kept
        // and not just shown.
        ApplicationSettingsActivity again = launch(ApplicationSettingsActivity.class, null);
        assertEquals(3, ((Spinner) again.findViewById(R.id.appSettingsStartPageSpinner)).getSelectedItemPosition());
        assertFalse(((CheckBox) again.findViewById(R.id.appSettingsHomePageCheckBox)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.appSettingSilentModeCheckBox)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.appSettingsShowReportDialogCheckBox)).isChecked());
        assertEquals("22:30", ((TextView) again.findViewById(R.id.appSettingsSilentModeStart)).getText().toString());

        // With start-page position 3, the launcher must open on the Закладки tab.
        ContactsMainMenuActivity launcher = launch(ContactsMainMenuActivity.class, null);
        TabLayout tabs = launcher.findViewById(R.id.mainMenuTabs);
        assertEquals("Закладки", tabs.getTabAt(
                ((ViewPager2) launcher.findViewById(R.id.mainMenuPager)).getCurrentItem()).getText().toString());

        // With the home page box unchecked, no tab may carry the title Главная.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            assertFalse("no home page tab", "Главная".contentEquals(tabs.getTabAt(i).getText()));
        }
    }

    @Test
    public void rowsOpenTheirScreensAndTheHiddenTechRow() throws Exception {
        ApplicationSettingsActivity settings = openSettings();
        click(settings, R.id.appSettingsMyInformationCaption);
        Intent mine = next(settings, OtherUserActivity.class);
        // The own-information row passes the element as "2:" followed by me. The opened screen
        // must show exactly one info line.
        assertEquals("2:" + me, mine.getStringExtra("bundle_param_element"));
        assertEquals(List.of("Пользователь Демо"), infoLines(launch(OtherUserActivity.class, mine)));
        click(settings, R.id.appSettingsAccountLayout);
        assertEquals("Учетная запись", ((TextView) latestDialog().findViewById(R.id.globalDialogCaptionText)).getText().toString());
        click(settings, R.id.appSettingsBlackListLayout);
        next(settings, BlacklistActivity.class);
        click(settings, R.id.appSettingsAboutText);
        next(settings, AboutApplicationActivity.class);

        // The tech row stays hidden until a long click on the about row.
        View tech = settings.findViewById(R.id.appSettingsTechLayout);
        assertEquals(View.GONE, tech.getVisibility());
        settings.findViewById(R.id.appSettingsAboutText).performLongClick();
        assertEquals(View.VISIBLE, tech.getVisibility());
        click(settings, R.id.appSettingsTechLayout);
        next(settings, TechInfoActivity.class);
        // A long click on the tech row shows the launch count that AppSettings holds.
        tech.performLongClick();
        TextView message = latestDialog().findViewById(R.id.globalDialogMsgText);
        assertEquals("Запусков приложения: " + AppSettings.getCount(), message.getText().toString());
    }

    /** The contacts' font screen, opened from the settings: "+" twice and save, and the contacts list uses the size */
    @Test
    public void fontScreenChangesTheSizeTheContactsListUses() {
        ApplicationSettingsActivity settings = openSettings();
        // Read before any change, so two "+" clicks must give before + 2, for example 16.0 from
        // 14.0.
        float before = AppSettings.getContactUserFontSize();
        click(settings, R.id.appSettingsFontsContacts);
        Intent intent = next(settings, FontAdjustmentActivity.class);
        // The contacts row opens the font screen with type 0.
        assertEquals(0, intent.getIntExtra("font_adjustment_type", -1));
        FontAdjustmentActivity fonts = launch(FontAdjustmentActivity.class, intent);
        click(fonts, R.id.fontAdjustContactUserSizeIncBtn);
        click(fonts, R.id.fontAdjustContactUserSizeIncBtn);
        assertEquals(String.valueOf(before + 2), ((TextView) fonts.findViewById(R.id.fontAdjustContactUserSizeValue)).getText().toString());
        click(fonts, R.id.fontAdjustContactSave);
        // Save must close the screen.
        assertTrue(fonts.isFinishing());

        ExpandableListView list = launch(ContactsMainMenuActivity.class, null).findViewById(R.id.contactsListView);
        // The first child of the first group is built straight from the adapter. Its name's pixel
        // size must be the new sp size converted for its context.
        TextView name = list.getExpandableListAdapter().getChildView(0, 0, false, null, list).findViewById(R.id.ContactsUserName);
        assertEquals(ViewUtils.spToPx(before + 2, name.getContext()), name.getTextSize(), 0.01f);
    }

    /** Back leaves the font screen without saving; a size goes no lower than 1 sp and a spacing than 0 */
    @Test
    public void backDoesNotSaveAndValuesKeepTheirFloor() {
        // Type 2 opens the screen on the marks fields used below.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FontAdjustmentActivity.class)
                .putExtra("font_adjustment_type", 2);
        FontAdjustmentActivity fonts = launch(FontAdjustmentActivity.class, intent);
        // After three "-" the spacing must read 0.0, and after forty the size must read 1.0: each
        // value stops at its floor instead of going below it.
        for (int i = 0; i < 3; i++) {
            click(fonts, R.id.fontAdjustMarksLineSpacingSizeDecBtn);
        }
        assertEquals("0.0", ((TextView) fonts.findViewById(R.id.fontAdjustMarksLineSpacingSizeValue)).getText().toString());
        for (int i = 0; i < 40; i++) {
            click(fonts, R.id.fontAdjustMarksTextSizeDecBtn);
        }
        assertEquals("1.0", ((TextView) fonts.findViewById(R.id.fontAdjustMarksTextSizeValue)).getText().toString());
        // The stored size is read after the clicks, and back must leave it unchanged, discarding
        // what the screen shows.
        float before = AppSettings.getMarkFontSize();
        fonts.onBackPressed();
        assertTrue(fonts.isFinishing());
        assertEquals(before, AppSettings.getMarkFontSize(), 0f);
    }

    /** A reminder in the silent hours (23:00 - 7:00 unless set) rings when they end; without silent mode, at its time */
    @Test
    public void silentModeMovesAReminderToItsEnd() {
        // The reminder is tomorrow at exactly 23:30, with seconds and milliseconds cleared. It is
        // stored in whole seconds, so the alarm can compare equal to it.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DATE, 1);
        at.set(Calendar.HOUR_OF_DAY, 23);
        at.set(Calendar.MINUTE, 30);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        FavoriteStore.insertMark(ElementFactory.getElement(Element.TYPE_USER, lebedev), "Позвонить", 0,
                (int) (at.getTimeInMillis() / 1000), null, null, false, null, null, null);
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Without silent mode, the next alarm is the reminder's own time.
        Alarmer.schedule();
        assertEquals(at.getTimeInMillis(), shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());

        ((CheckBox) openSettings().findViewById(R.id.appSettingSilentModeCheckBox)).setChecked(true);
        // With silent mode on and no hours set, 23:30 falls in the default 23:00–7:00 window. The
        // alarm must move to 7:00 the following morning, two days from today.
        Alarmer.schedule();
        at.add(Calendar.DATE, 1);
        at.set(Calendar.HOUR_OF_DAY, 7);
        at.set(Calendar.MINUTE, 0);
        assertEquals(at.getTimeInMillis(), shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());
    }
}
