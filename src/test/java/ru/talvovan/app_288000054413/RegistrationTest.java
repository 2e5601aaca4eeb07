package ru.talvovan.app_288000054413;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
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

import app.animation.AuthSession;
import stub.CoreApi;
import stub.Json;
import stub.RegistrationApi;

/**
 * Registration of a user (e-mail step, then the form with the geographic cascade), opened from the launcher's menu,
 * against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends ServerSessionTest {

    /** The screen that the launcher's options menu item opens. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T openFromMenu(int item, Class<T> type) {
        ContactsMainMenuActivity launcher = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        shadowOf(launcher).clickMenuItem(item);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return screen;
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void knownEmailShowsTheRegisteredPanelAndEnterSavesIt() {
        store.insert(CoreApi.USERS, Json.obj("email", "known@example.org", "password", "secret-1", "type", 2));
        RegisterUserActivity screen = openFromMenu(R.id.mainMenuRegisterUser, RegisterUserActivity.class);
        type(screen, R.id.registrationEmailEditText, " known@example.org ");
        screen.findViewById(R.id.registrationEmailNextBtn).performClick();
        View registered = screen.findViewById(R.id.registrationEmailSecondStepLayout);
        await("the registered panel", () -> registered.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.registrationEmailFirstStepLayout).getVisibility());

        screen.findViewById(R.id.registrationEmailSecondStepBtnEnter).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("known@example.org", AuthSession.getLogin());
    }

    @Test
    public void continueClearsTheEmailAndANewOneOpensTheForm() {
        store.insert(CoreApi.USERS, Json.obj("email", "taken@example.org", "type", 2));
        RegisterUserActivity screen = openFromMenu(R.id.mainMenuRegisterUser, RegisterUserActivity.class);
        type(screen, R.id.registrationEmailEditText, "taken@example.org");
        screen.findViewById(R.id.registrationEmailNextBtn).performClick();
        await("the registered panel", () -> screen.findViewById(R.id.registrationEmailSecondStepLayout).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.registrationEmailSecondStepBtnContinueRegistration).performClick();
        assertEquals("", ((EditText) screen.findViewById(R.id.registrationEmailEditText)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.registrationEmailFirstStepLayout).getVisibility());

        type(screen, R.id.registrationEmailEditText, "new@example.org");
        screen.findViewById(R.id.registrationEmailNextBtn).performClick();
        await("the form", () -> screen.findViewById(R.id.registrationScrollView).getVisibility() == View.VISIBLE);
        assertEquals("new@example.org", ((EditText) screen.findViewById(R.id.registrationEmailValue)).getText().toString());
    }

    @Test
    public void formLoadsTheCascadeAndRegistersTheUserWhoThenHoldsTheSession() {
        RegisterUserActivity screen = openFromMenu(R.id.mainMenuRegisterUser, RegisterUserActivity.class);
        Spinner country = screen.findViewById(R.id.registrationCountrySpinner);
        country.setSelection(position(country, "Россия"));
        Spinner region = screen.findViewById(R.id.registrationRegionSpinner);
        await("the regions of Russia", () -> region.getCount() == 3 && screen.findViewById(R.id.registrationRegionLayout).getVisibility() == View.VISIBLE);
        region.setSelection(position(region, "Московская область"));
        Spinner province = screen.findViewById(R.id.registrationProvinceSpinner);
        await("its parts", () -> province.getCount() == 3);
        province.setSelection(position(province, "Одинцовский район"));
        Spinner city = screen.findViewById(R.id.registrationCitySpinner);
        await("their cities", () -> city.getCount() == 3);
        city.setSelection(position(city, "Кубинка"));
        idle();

        type(screen, R.id.registrationEmailValue, "anna@example.org");
        type(screen, R.id.registrationPasswordlValue, "anna_2024");
        type(screen, R.id.registrationRepeatPasswordValue, "anna_2024");
        type(screen, R.id.registrationFirstNameValue, "Анна");
        type(screen, R.id.registrationLastNameValue, "Смирнова");
        screen.findViewById(R.id.registrationBtn).performClick();
        assertEquals("Необходимо принять условия конфиденциальности!", ShadowToast.getTextOfLatestToast());

        ((CheckBox) screen.findViewById(R.id.registrationConfidenceCheckBox)).setChecked(true);
        screen.findViewById(R.id.registrationBtn).performClick();
        await("the registration", screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        List<Map<String, Object>> users = RegistrationApi.userByEmail(store, "anna@example.org");
        assertEquals(1, users.size());
        Map<String, Object> anna = users.get(0);
        assertEquals("Смирнова", anna.get("surname"));
        assertEquals(String.valueOf(store.find(RegistrationApi.CITIES, r -> "Кубинка".equals(r.get("name"))).get(0).get("id")), anna.get("city"));
        await("the new user's session", () -> AuthSession.getUserId() == (int) (long) (Long) anna.get("id"));
        assertEquals("anna@example.org", AuthSession.getLogin());
    }

    @Test
    public void serverFieldErrorsShowUnderTheirFields() {
        store.insert(CoreApi.USERS, Json.obj("email", "busy@example.org", "type", 2));
        RegisterUserActivity screen = openFromMenu(R.id.mainMenuRegisterUser, RegisterUserActivity.class);
        ((CheckBox) screen.findViewById(R.id.registrationConfidenceCheckBox)).setChecked(true);
        type(screen, R.id.registrationEmailValue, "busy@example.org");
        type(screen, R.id.registrationPasswordlValue, "long_enough");
        type(screen, R.id.registrationRepeatPasswordValue, "other_value");
        type(screen, R.id.registrationLastNameValue, "Петров");
        int users = store.all(CoreApi.USERS).size();
        screen.findViewById(R.id.registrationBtn).performClick();
        TextView email = screen.findViewById(R.id.registrationWrongEmailText);
        await("the errors", () -> email.getText().length() > 0);
        assertEquals("E-mail уже зарегистрирован", email.getText().toString());
        assertEquals("Пароли не совпадают", ((TextView) screen.findViewById(R.id.registrationWrongPasswordRepeatText)).getText().toString());
        assertEquals("Обязательное поле", ((TextView) screen.findViewById(R.id.registrationWrongFirstNameText)).getText().toString());
        assertEquals("", ((TextView) screen.findViewById(R.id.registrationWrongLastNameText)).getText().toString());
        assertFalse(screen.isFinishing());
        assertEquals(users, store.all(CoreApi.USERS).size());
    }

    static int position(Spinner spinner, String text) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (text.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                return i;
            }
        }
        throw new AssertionError("no " + text + " in the list");
    }

    static void assertShown(View view) {
        assertNotNull(view);
        assertTrue(view.isShown());
    }
}
