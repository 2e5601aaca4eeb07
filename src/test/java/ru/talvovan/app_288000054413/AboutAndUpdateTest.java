/*
 * Drives the about screen, the tech info's font lab and the error dialog against the test server
 * through Robolectric. Each screen is reached as a user would reach it: a click, then next() takes
 * the intent the activity just started and checks its target, and launch() from the base class
 * builds the screen from that intent. newerVersionOnTheServer adds one newer Android version row
 * if none exists and waits until VersionChecker holds its token. The error test fails a services
 * page by reporting a host lookup error to its web view client, then reads the dialog that
 * follows.
 */
package ru.talvovan.app_288000054413;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import app.animation.ImageAttachmentUtils;
import app.animation.IniStorage;
import app.animation.ViewUtils;
import config.FeatureFlags;
import db.Tables;
import ru.talvovan.app_288000054413.utils.VersionChecker;
import stub.Json;
import stub.ReportsApi;
import stub.ServicesApi;

/**
 * The about screen and the update it offers (version info, download and install from the server stand-in), the
 * font lab behind the tech info, and the error report that error dialogs offer.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutAndUpdateTest extends ContactsTestBase {
    /**
     * The file's content on the server; after the download the saved file must hold exactly this
     * text.
     */
    private static final String APK = "PK-talvovan-1.11.400";

    /**
     * getNextStartedActivity takes the intent off the queue, so each call sees the next one
     * started, and a wrong screen fails here.
     */
    static Intent next(Activity from, Class<?> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling runs what the click posted to the main looper before the test reads the screen.
        ShadowLooper.idleMainLooper();
    }

    /** A newer version on the server, once the app has the key for asking */
    private static void newerVersionOnTheServer() throws Exception {
        // The server store lives for the whole class, so the row is added only while the table is
        // empty.
        if (server.store().all("app_versions").isEmpty()) {
            // version_time is in seconds.
            server.store().insert("app_versions", Json.obj("platform", "android", "type", "normal", "version", "1.11.400",
                    "version_time", System.currentTimeMillis() / 1000, "file_name", "talvovan.apk", "content", APK));
        }
        waitUntil("the key came with the flags", () -> VersionChecker.hasToken());
    }

    @Test
    public void aboutOffersTheNewerVersionWhichDownloadsAndInstalls() throws Exception {
        newerVersionOnTheServer();
        ApplicationSettingsActivity settings = launch(ApplicationSettingsActivity.class, null);
        click(settings, R.id.appSettingsAboutText);
        AboutApplicationActivity about = launch(AboutApplicationActivity.class, next(settings, AboutApplicationActivity.class));
        // The version line reads "Версия <version> от <rest>"; splitting on " от " keeps the part
        // before it.
        assertEquals("Версия " + VersionChecker.getAppVersion(),
                ((TextView) about.findViewById(R.id.aboutAppInfoVersion)).getText().toString().split(" от ")[0]);
        View upgrade = about.findViewById(R.id.aboutAppInfoUpgradeLayout);
        // The upgrade row appears only once the version check has answered.
        waitUntil("the upgrade row", () -> upgrade.getVisibility() == View.VISIBLE);
        assertEquals("Доступна версия 1.11.400 - обновить", ((TextView) about.findViewById(R.id.aboutAppInfoUpgradeText)).getText().toString());
        // The tech text, shown after this click, includes the app version.
        click(about, R.id.aboutAppInfoTechImg);
        assertTrue(((TextView) about.findViewById(R.id.aboutAppInfoTechText)).getText().toString().contains(VersionChecker.getAppVersion()));

        upgrade.performClick();
        // The upgrade dialog is kept in BaseActivity.currentDialog; its decor view holds the
        // download and install steps.
        View dialog = BaseActivity.currentDialog.getWindow().getDecorView();
        dialog.findViewById(R.id.checkDloadText).performClick();
        // The download runs in the background; checkFinalSV becomes visible when it is done.
        waitUntil("downloaded", () -> dialog.findViewById(R.id.checkFinalSV).getVisibility() == View.VISIBLE);
        dialog.findViewById(R.id.checkFinalText).performClick();
        Intent install = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The file is offered through the app's FileProvider authority under its download path.
        assertEquals("content://ru.talvovan.app_288000054413.fileprovider/download/talvovan.apk", install.getDataString());
        assertEquals(APK, new String(Files.readAllBytes(new File(ImageAttachmentUtils.getDownloadDir(), "talvovan.apk").toPath()),
                StandardCharsets.UTF_8));
    }

    /** The font lab: size kept in "fonttests"; its buttons open the images, the settings store and the base */
    @Test
    public void fontLabKeepsItsValuesAndOpensItsTools() throws Exception {
        newerVersionOnTheServer();
        VersionChecker.fetchVersionInfo();
        // A positive difference means the server's version is newer, which the lab's update row
        // checked at the end relies on.
        waitUntil("the version info came", () -> VersionChecker.getUpdateDiff() > 0);
        ApplicationSettingsActivity settings = launch(ApplicationSettingsActivity.class, null);
        settings.findViewById(R.id.appSettingsAboutText).performLongClick();
        click(settings, R.id.appSettingsTechLayout);
        TechInfoActivity tech = launch(TechInfoActivity.class, next(settings, TechInfoActivity.class));
        click(tech, R.id.techInfoFontTestBtn);
        Intent intent = next(tech, FontTestActivity.class);
        // Built here rather than through launch so the test holds the controller, pauses it itself
        // and destroys it at the end.
        ActivityController<FontTestActivity> controller = Robolectric.buildActivity(FontTestActivity.class, intent).setup();
        FontTestActivity lab = controller.get();
        EditText size = lab.findViewById(R.id.activityFontTestFontSizeValue);
        float before = Float.parseFloat(size.getText().toString());
        click(lab, R.id.activityFontTestIncSizeBtn);
        EditText preview = lab.findViewById(R.id.activityFontTestText);
        // The preview's size is the old size plus one, in sp, converted to pixels, within 0.01 px.
        assertEquals(ViewUtils.spToPx(before + 1, lab), preview.getTextSize(), 0.01f);
        EditText spacing = lab.findViewById(R.id.activityFontTestLineSpacingValue);
        // "1." is a number still being typed; the field must keep it as it is.
        spacing.setText("1.");
        assertEquals("the spacing is typed on", "1.", spacing.getText().toString());
        controller.pause();
        // Pausing stores the size in "fonttests" as the float's text, e.g. "17.0" when the old
        // size was 16.
        assertEquals(String.valueOf(before + 1), IniStorage.readString("fonttests", "fonttests_spsize", "", true));

        click(lab, R.id.activityFontTestVMG);
        ListView images = launch(VMGDemoActivity.class, next(lab, VMGDemoActivity.class)).findViewById(R.id.vmgDemoList);
        assertTrue(images.getAdapter().getCount() > 0);
        click(lab, R.id.activityFontTestINI);
        TextView ini = launch(IniContentsActivity.class, next(lab, IniContentsActivity.class)).findViewById(R.id.iniContentsText);
        // The settings store lists the same key and value as stored on pause.
        assertTrue(ini.getText().toString(), ini.getText().toString().contains("fonttests_spsize=" + (before + 1)));
        click(lab, R.id.activityFontTestShowDB);
        TextView base = launch(AndroidDatabaseManager.class, next(lab, AndroidDatabaseManager.class)).findViewById(R.id.databaseManagerText);
        // The base view lists the marks table by its name followed by " (".
        assertTrue(base.getText().toString().contains(Tables.Marks.TABLE + " ("));

        assertEquals(View.VISIBLE, lab.findViewById(R.id.activityFontTestUpdateLayout).getVisibility());
        // With a newer version known, the lab's update button opens the update dialog.
        click(lab, R.id.activityFontTestUpdate);
        assertNotNull("the update dialog", BaseActivity.currentDialog);
        assertTrue(BaseActivity.currentDialog.isShowing());
        controller.stop().destroy();
    }

    /** A services tab page that fails to load offers a report that reaches the server; the settings switch the offer off */
    @Test
    public void errorDialogSendsItsReportUnlessTheSettingsSayNo() throws Exception {
        // Leaving a single service for this user makes it the only row on the tab.
        server.store().delete(ServicesApi.SERVICES, r -> true);
        server.store().insert(ServicesApi.SERVICES, Json.obj("user_id", me, "group_id", 5, "app_id", 1, "order", 0));
        ContactsMainMenuActivity launcher = launch(ContactsMainMenuActivity.class, null);
        ((TabLayout) launcher.findViewById(R.id.mainMenuTabs)).getTabAt(4).view.performClick();
        TextView send = failedServicePage(launcher).findViewById(R.id.globalDialogSendLogs);
        assertEquals(View.VISIBLE, send.getVisibility());
        int before = server.store().all(ReportsApi.REPORTS).size();
        send.performClick();
        waitUntil("the report on the server", () -> server.store().all(ReportsApi.REPORTS).size() == before + 1);
        List<Map<String, Object>> reports = server.store().all(ReportsApi.REPORTS);
        // The report's info carries the error dialog's "error_dlg:" text.
        assertTrue(String.valueOf(reports.get(before).get("info")).contains("error_dlg:"));

        shadowOf(launcher).clickMenuItem(R.id.mainMenuSettings);
        ApplicationSettingsActivity settings = launch(ApplicationSettingsActivity.class, next(launcher, ApplicationSettingsActivity.class));
        ((CheckBox) settings.findViewById(R.id.appSettingsShowReportDialogCheckBox)).setChecked(false);
        assertEquals(View.GONE, failedServicePage(launcher).findViewById(R.id.globalDialogSendLogs).getVisibility());
    }

    /** The services tab's first service opened, its page failing to load: the dialog it shows */
    private Dialog failedServicePage(ContactsMainMenuActivity launcher) throws Exception {
        // The list view exists only once the services tab is shown, hence the null check before
        // the row count.
        waitUntil("the service on the tab", () -> launcher.findViewById(R.id.servicesView) != null
                && ((ListView) launcher.findViewById(R.id.servicesView)).getChildCount() == 1);
        ((ListView) launcher.findViewById(R.id.servicesView)).getChildAt(0).findViewById(R.id.applicationItemClickLayout).performClick();
        WebAppUrlActivity page = launch(WebAppUrlActivity.class, next(launcher, WebAppUrlActivity.class));
        WebView web = page.findViewById(R.id.webAppUrlWebView);
        // Robolectric's WebView loads nothing: its client hears the failure as the system would report it
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED",
                shadowOf(web).getLastLoadedUrl());
        // latestDialog idles the looper first, so the dialog the error caused has been shown.
        return latestDialog();
    }
}
