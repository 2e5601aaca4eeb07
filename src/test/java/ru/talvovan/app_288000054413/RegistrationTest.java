/*
 * Drives the registration screens through Robolectric. Each test opens its screen from the
 * launcher's options menu with openFromMenu, fills fields by id, clicks buttons and waits on
 * server-backed results with await. It then checks both the views and the records in the shared
 * store. The tests cover the e-mail step, the user form with its country, region, province and
 * city spinners, server field errors, the organisation form with a camera logo, the web page's
 * redirect address and the code-check dialog. Spinner entries are found by text through position,
 * and popup items through pickPopupItem and findList.
 */
package ru.talvovan.app_288000054413;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import android.widget.ListView;
import android.widget.PopupWindow;
import android.webkit.WebViewClient;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.animation.AuthSession;
import app.animation.CheckPasswordDialog;
import app.animation.HttpConfigurer;
import config.FeatureFlags;
import ru.talvovan.app_288000054413.utils.CameraUtils;
import ru.talvovan.app_288000054413.utils.OwnWebView;
import stub.CommunitiesApi;
import stub.CoreApi;
import stub.Json;
import stub.RegistrationApi;
import stub.Store;

/**
 * Registration of a user (e-mail step, then the form with the geographic cascade), opened from the launcher's menu,
 * against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends ServerSessionTest {

    /** The screen that the launcher's options menu item opens. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T openFromMenu(int item, Class<T> type) {
        // setup() takes the launcher through create, start and resume so that its options menu
        // exists before clickMenuItem. Robolectric does not start the next activity; it only
        // records the intent for getNextStartedActivity.
        ContactsMainMenuActivity launcher = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        shadowOf(launcher).clickMenuItem(item);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // This fails early if the menu item leads to another class, instead of building the wrong
        // screen from the intent.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The target is built from the recorded intent, so any extras the launcher set reach it.
        // The idle afterwards runs work posted during setup before the test touches the views.
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return screen;
    }

    /**
     * This sets the text directly, with no focus change or key events; text watchers on the field
     * still fire.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void knownEmailShowsTheRegisteredPanelAndEnterSavesIt() {
        // The pre-stored address makes the e-mail step answer with the registered panel rather
        // than the form.
        store.insert(CoreApi.USERS, Json.obj("email", "known@example.org", "password", "secret-1", "type", 2));
        RegisterUserActivity screen = openFromMenu(R.id.mainMenuRegisterUser, RegisterUserActivity.class);
        // The spaces around the address check trimming, because the login saved at the end must
        // equal the bare address.
        type(screen, R.id.registrationEmailEditText, " known@example.org ");
        screen.findViewById(R.id.registrationEmailNextBtn).performClick();
        View registered = screen.findViewById(R.id.registrationEmailSecondStepLayout);
        // The check goes to the server asynchronously, so the panel's visibility is waited for
        // rather than asserted at once.
        await("the registered panel", () -> registered.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.registrationEmailFirstStepLayout).getVisibility());

        // Enter must finish with RESULT_OK and write the login to the "auth_session" preferences.
        // The read uses "" as its default, so a missing key fails the comparison.
        screen.findViewById(R.id.registrationEmailSecondStepBtnEnter).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The application's preferences are read directly, so the check holds after this screen
        // has finished.
        assertEquals("known@example.org", RuntimeEnvironment.getApplication()
                .getSharedPreferences("auth_session", Activity.MODE_PRIVATE).getString("login", ""));
    }

    @Test
    public void continueClearsTheEmailAndANewOneOpensTheForm() {
        // No password is stored here; only the switch between the two panels is under test.
        store.insert(CoreApi.USERS, Json.obj("email", "taken@example.org", "type", 2));
        RegisterUserActivity screen = openFromMenu(R.id.mainMenuRegisterUser, RegisterUserActivity.class);
        type(screen, R.id.registrationEmailEditText, "taken@example.org");
        screen.findViewById(R.id.registrationEmailNextBtn).performClick();
        await("the registered panel", () -> screen.findViewById(R.id.registrationEmailSecondStepLayout).getVisibility() == View.VISIBLE);
        // Continue must reset the first step: the field is emptied and the first layout is shown
        // again.
        screen.findViewById(R.id.registrationEmailSecondStepBtnContinueRegistration).performClick();
        assertEquals("", ((EditText) screen.findViewById(R.id.registrationEmailEditText)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.registrationEmailFirstStepLayout).getVisibility());

        // This address is absent from USERS, so the same button now leads to the form, and the
        // address is copied into the form's own e-mail field.
        type(screen, R.id.registrationEmailEditText, "new@example.org");
        screen.findViewById(R.id.registrationEmailNextBtn).performClick();
        await("the form", () -> screen.findViewById(R.id.registrationScrollView).getVisibility() == View.VISIBLE);
        assertEquals("new@example.org", ((EditText) screen.findViewById(R.id.registrationEmailValue)).getText().toString());
    }

    @Test
    public void formLoadsTheCascadeAndRegistersTheUserWhoThenHoldsTheSession() {
        // The form's views are driven without passing the e-mail step, because findViewById
        // reaches views whatever their visibility.
        RegisterUserActivity screen = openFromMenu(R.id.mainMenuRegisterUser, RegisterUserActivity.class);
        Spinner country = screen.findViewById(R.id.registrationCountrySpinner);
        // Choosing a country starts the region load. The wait below needs both the three regions
        // and the region layout to be visible.
        country.setSelection(position(country, "Россия"));
        Spinner region = screen.findViewById(R.id.registrationRegionSpinner);
        await("the regions of Russia", () -> region.getCount() == 3 && screen.findViewById(R.id.registrationRegionLayout).getVisibility() == View.VISIBLE);
        settle(); // the lists' own first selection has loaded before the user picks
        // The region is picked only after settle, so the pick is not overtaken by the spinners'
        // own first selection.
        region.setSelection(position(region, "Московская область"));
        Spinner province = screen.findViewById(R.id.registrationProvinceSpinner);
        // Each level of the cascade loads asynchronously after the level above changes, so each
        // one is awaited by its item count.
        await("its parts", () -> province.getCount() == 3);
        settle();
        province.setSelection(position(province, "Одинцовский район"));
        Spinner city = screen.findViewById(R.id.registrationCitySpinner);
        await("their cities", () -> city.getCount() == 3);
        // The city is the last level and loads nothing further, so idle is enough for its listener
        // to run.
        city.setSelection(position(city, "Кубинка"));
        idle();

        type(screen, R.id.registrationEmailValue, "anna@example.org");
        type(screen, R.id.registrationPasswordlValue, "anna_2024");
        type(screen, R.id.registrationRepeatPasswordValue, "anna_2024");
        type(screen, R.id.registrationFirstNameValue, "Анна");
        type(screen, R.id.registrationLastNameValue, "Смирнова");
        // Every field is filled here except the confidentiality box, so the toast shows that the
        // box alone blocks the send.
        screen.findViewById(R.id.registrationBtn).performClick();
        assertEquals("Необходимо принять условия конфиденциальности!", ShadowToast.getTextOfLatestToast());

        ((CheckBox) screen.findViewById(R.id.registrationConfidenceCheckBox)).setChecked(true);
        screen.findViewById(R.id.registrationBtn).performClick();
        // A successful registration finishes the screen, so isFinishing serves as the condition to
        // wait for.
        await("the registration", screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Exactly one record for the address also shows that the earlier refused click sent
        // nothing.
        List<Map<String, Object>> users = RegistrationApi.userByEmail(store, "anna@example.org");
        assertEquals(1, users.size());
        Map<String, Object> anna = users.get(0);
        assertEquals("Смирнова", anna.get("surname"));
        // The user's city is stored as the string form of the city row's id, so the expected id is
        // converted with String.valueOf before the comparison.
        assertEquals(String.valueOf(store.find(RegistrationApi.CITIES, r -> "Кубинка".equals(r.get("name"))).get(0).get("id")), anna.get("city"));
        // The stored id comes back as a boxed Long. The casts unbox it and narrow it to int to
        // compare with getUserId, and the session is set later, hence the wait.
        await("the new user's session", () -> AuthSession.getUserId() == (int) (long) (Long) anna.get("id"));
    }

    @Test
    public void serverFieldErrorsShowUnderTheirFields() {
        // The address is already taken, so the server answers with the "already registered" error
        // for the e-mail field.
        store.insert(CoreApi.USERS, Json.obj("email", "busy@example.org", "type", 2));
        RegisterUserActivity screen = openFromMenu(R.id.mainMenuRegisterUser, RegisterUserActivity.class);
        ((CheckBox) screen.findViewById(R.id.registrationConfidenceCheckBox)).setChecked(true);
        type(screen, R.id.registrationEmailValue, "busy@example.org");
        // The repeat password differs and the first name is left empty, so three field errors come
        // back in one answer. The filled last name keeps an empty error text.
        type(screen, R.id.registrationPasswordlValue, "long_enough");
        type(screen, R.id.registrationRepeatPasswordValue, "other_value");
        type(screen, R.id.registrationLastNameValue, "Петров");
        // Counting users before the click lets the end of the test prove that the refused
        // registration added none.
        int users = store.all(CoreApi.USERS).size();
        screen.findViewById(R.id.registrationBtn).performClick();
        TextView email = screen.findViewById(R.id.registrationWrongEmailText);
        // All errors arrive together in one answer, so waiting for the e-mail error is enough
        // before reading the others.
        await("the errors", () -> email.getText().length() > 0);
        assertEquals("E-mail уже зарегистрирован", email.getText().toString());
        assertEquals("Пароли не совпадают", ((TextView) screen.findViewById(R.id.registrationWrongPasswordRepeatText)).getText().toString());
        assertEquals("Обязательное поле", ((TextView) screen.findViewById(R.id.registrationWrongFirstNameText)).getText().toString());
        assertEquals("", ((TextView) screen.findViewById(R.id.registrationWrongLastNameText)).getText().toString());
        assertFalse(screen.isFinishing());
        assertEquals(users, store.all(CoreApi.USERS).size());
    }

    @Test
    public void organisationFormCreatesTheCompanyWithItsPlaceTypeAndCameraLogo() throws Exception {
        // The property is set before the company screen opens, so it is in place when the screen
        // needs it.
        System.setProperty("talvovan.reg.server", server.url());
        // The organisation form needs the REALTY_URLS setting of RVS_SETTINGS_TYPE. The empty
        // default means the settings have not been fetched yet; the next test shows the refusal
        // when the setting is missing.
        await("the server's settings", () -> !FeatureFlags.getSetting("RVS_SETTINGS_TYPE", "REALTY_URLS", "").isEmpty());
        RegisterCompanyActivity screen = openFromMenu(R.id.mainMenuRegisterCompany, RegisterCompanyActivity.class);
        Spinner country = screen.findViewById(R.id.talvovanRegisterCompanyCountrySpinner);
        country.setSelection(position(country, "Беларусь"));
        Spinner region = screen.findViewById(R.id.talvovanRegisterCompanyRegionSpinner);
        // After the country is picked, the test waits for its two regions.
        await("the regions of Belarus", () -> region.getCount() == 2);
        region.setSelection(position(region, "Минская область"));
        Spinner city = screen.findViewById(R.id.talvovanRegisterCompanyCitySpinner);
        // For this region the city list fills directly, and the province layout stays hidden.
        await("its cities, with no region parts", () -> city.getCount() == 2);
        assertEquals(View.GONE, screen.findViewById(R.id.talvovanRegisterCompanyProvinceLayout).getVisibility());
        city.setSelection(position(city, "Борисов"));
        Spinner kind = screen.findViewById(R.id.talvovanRegisterCompanyTypeSpinner);
        kind.setSelection(position(kind, "Нотариус"));
        type(screen, R.id.talvovanRegisterCompanyNameEditText, "Нотариальная контора");
        type(screen, R.id.talvovanRegisterCompanySiteEditText, "https://notary.example.org");
        type(screen, R.id.talvovanRegisterCompanyFaxEditText, "+375 17 200-00-01");

        // Tapping the logo text opens a popup menu, and its camera item starts
        // ACTION_IMAGE_CAPTURE.
        screen.findViewById(R.id.talvovanRegisterCompanyLogoLoadText).performClick();
        pickPopupItem("Камера");
        Intent camera = shadowOf(screen).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Robolectric has no camera, so the test writes a small JPEG to the file that
        // CameraUtils.getImageFile returns for 5566 before delivering the result.
        try (FileOutputStream out = new FileOutputStream(CameraUtils.getImageFile(5566))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries null data, so the screen must read the picture from that file; the
        // preview layout then appears.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.talvovanRegisterCompanyLogoPreviewLayout).getVisibility());

        screen.findViewById(R.id.talvovanRegisterCompanyOkText).performClick();
        await("the organisation", screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Организация зарегистрирована", ShadowToast.getTextOfLatestToast());
        Map<String, Object> company = store.find(CommunitiesApi.COMPANIES, r -> "Нотариальная контора".equals(r.get("title"))).get(0);
        // These company fields are stored as strings, while owner is compared as a long and photo
        // as a number.
        assertEquals("1", company.get("is_company"));
        assertEquals("16", company.get("company_type"));
        assertEquals("+375 17 200-00-01", company.get("fax"));
        assertEquals(String.valueOf(store.find(RegistrationApi.CITIES, r -> "Борисов".equals(r.get("name"))).get(0).get("id")), company.get("city_id"));
        // The owner is the session's user id widened to long to match the stored value.
        assertEquals((long) AuthSession.getUserId(), company.get("owner"));
        // A positive photo id shows that the logo was uploaded along with the company.
        assertTrue("the logo came", ((Number) company.get("photo")).intValue() > 0);
    }

    @Test
    public void organisationErrorsShowPerFieldAndAMissingLinkSendsNothing() throws Exception {
        await("the server's settings", () -> !FeatureFlags.getSetting("RVS_SETTINGS_TYPE", "REALTY_URLS", "").isEmpty());
        RegisterCompanyActivity screen = openFromMenu(R.id.mainMenuRegisterCompany, RegisterCompanyActivity.class);
        // Counting companies before the clicks lets the test prove that none of the refused
        // attempts created one.
        int companies = store.all(CommunitiesApi.COMPANIES).size();
        type(screen, R.id.talvovanRegisterCompanyNameEditText, "Ромашка");
        // An unusable site link and no legal form chosen give two field errors from one click.
        type(screen, R.id.talvovanRegisterCompanySiteEditText, "romashka");
        screen.findViewById(R.id.talvovanRegisterCompanyOkText).performClick();
        TextView site = screen.findViewById(R.id.talvovanRegisterCompanyWrongSiteText);
        await("the field errors", () -> site.getText().length() > 0);
        assertEquals("Неправильная ссылка на сайт", site.getText().toString());
        assertEquals("Не указана организационно-правовая форма",
                ((TextView) screen.findViewById(R.id.talvovanRegisterCompanyWrongTypeText)).getText().toString());
        // A name of only a space is refused with a toast instead of field errors.
        type(screen, R.id.talvovanRegisterCompanyNameEditText, " ");
        screen.findViewById(R.id.talvovanRegisterCompanyOkText).performClick();
        await("the refusal", () -> "Не указано название организации".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(companies, store.all(CommunitiesApi.COMPANIES).size());

        // The current settings are kept so that the finally block restores them, and later tests
        // still find REALTY_URLS.
        Object settings = store.setting("settings");
        store.setSetting("settings", Json.obj());
        try {
            // The settings are fetched again, so FeatureFlags now sees them without the block.
            FeatureFlags.fetch(screen, "test");
            await("the settings without the block", () -> FeatureFlags.getSetting("RVS_SETTINGS_TYPE", "REALTY_URLS", "").isEmpty());
            // The refusal is asserted straight after the click, without a wait, so it must come
            // during the click itself.
            screen.findViewById(R.id.talvovanRegisterCompanyOkText).performClick();
            assertEquals("Нет ссылки для регистрации организации", ShadowToast.getTextOfLatestToast());
        } finally {
            store.setSetting("settings", settings);
        }
    }

    @Test
    public void webRegistrationSavesTheCredentialsTheServersPageSends() throws Exception {
        WebRegisterUserActivity screen = openFromMenu(R.id.mainMenuWebRegister, WebRegisterUserActivity.class);
        OwnWebView web = screen.findViewById(R.id.webAppUrlWebView);
        // The web screen loads the server's /register/web page at start.
        assertEquals(server.url() + "/register/web", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();

        // Storing this address first makes the page's first answer an error.
        store.insert(CoreApi.USERS, Json.obj("email", "olga@example.org", "type", 2));
        // shouldOverrideUrlLoading returns true: the app handles the talvovan: address itself
        // instead of loading it.
        assertTrue(client.shouldOverrideUrlLoading(web, pageAnswer("olga@example.org", "olga_pass1")));
        assertFalse("an error leaves the page open", screen.isFinishing());

        // An unused address registers, so the same kind of address now finishes the screen with
        // RESULT_OK.
        assertTrue(client.shouldOverrideUrlLoading(web, pageAnswer("oleg@example.org", "oleg_pass1")));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Store.asLong turns the stored id into a long, with 0 as its default.
        await("the new user's session", () -> AuthSession.getUserId()
                == (int) Store.asLong(RegistrationApi.userByEmail(store, "oleg@example.org").get(0).get("id"), 0));
    }

    /** The "talvovan:" address that the stand-in's page goes to after its form is sent. */
    private static String pageAnswer(String email, String pwd) throws Exception {
        // The form is posted the way the page sends it, and the talvovan: link is pulled out of
        // the answer's href.
        String page = HttpConfigurer.post(server.url() + "/register/web", "email", email, "pwd", pwd);
        Matcher m = Pattern.compile("href='(talvovan:[^']*)'").matcher(page);
        // The result of find is not checked. If the page has no such link, group throws and the
        // test fails.
        m.find();
        // Html.fromHtml decodes character entities in the attribute value, so the address matches
        // what a WebView would pass on.
        return Html.fromHtml(m.group(1)).toString();
    }

    @Test
    public void codeCheckRefusesAWrongCodeAndClosesOnTheRightOneOrCancel() {
        // Any BaseActivity can host the dialog, so the launcher is used.
        BaseActivity host = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        // A one-element array lets the lambda record the reported action; -1 means the dialog
        // never reported one.
        int[] action = {-1};
        // The checker returns 2 for "4711" and 1 for anything else. The wrong code keeps the
        // dialog open with its error, and the right one closes it and reports action 0.
        CheckPasswordDialog.show(host, code -> "4711".equals(code) ? 2 : 1, a -> action[0] = a);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText code = dialog.findViewById(R.id.checkPwdDialogPwdEdit);
        code.setText("1234");
        dialog.findViewById(R.id.checkPwdDialogBtnOk).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.checkPwdDialogErrorLayout).getVisibility());
        assertEquals("Неправильный код", ((TextView) dialog.findViewById(R.id.checkPwdDialogErrorCaption)).getText().toString());
        assertTrue(dialog.isShowing());
        code.setText("4711");
        // Only changing the text hides the error layout, with no click in between.
        assertEquals("an edit hides the error", View.GONE, dialog.findViewById(R.id.checkPwdDialogErrorLayout).getVisibility());
        dialog.findViewById(R.id.checkPwdDialogBtnOk).performClick();
        assertEquals(0, action[0]);
        assertFalse(dialog.isShowing());

        // This checker would accept any code, but Cancel reports action 1 and closes without
        // checking.
        CheckPasswordDialog.show(host, c -> 2, a -> action[0] = a);
        Dialog second = ShadowDialog.getLatestDialog();
        second.findViewById(R.id.checkPwdDialogBtnCancel).performClick();
        assertEquals(1, action[0]);
        assertFalse(second.isShowing());
    }

    /** Picks an item of the popup menu on screen. */
    static void pickPopupItem(String title) {
        // idle runs the pending work so the popup is showing before the latest popup window is
        // read.
        idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue("a menu is open", popup != null && popup.isShowing());
        // The popup's content view may wrap the list, so it is searched for the first ListView.
        ListView list = findList(popup.getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                // A fresh item view, its position and its id are passed as a real tap would pass
                // them. idle then runs what the item's listener posts.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        // No item text matched the title.
        throw new AssertionError("no menu item " + title);
    }

    /**
     * The search is depth-first and returns the first ListView found, or null if the tree has
     * none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Items are matched by String.valueOf, so an item's toString must give the text shown, and the
     * first match wins.
     */
    static int position(Spinner spinner, String text) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (text.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                return i;
            }
        }
        throw new AssertionError("no " + text + " in the list");
    }

    /**
     * isShown also requires every ancestor to be visible and attached, which is stricter than
     * checking the view's own visibility.
     */
    static void assertShown(View view) {
        assertNotNull(view);
        assertTrue(view.isShown());
    }
}
