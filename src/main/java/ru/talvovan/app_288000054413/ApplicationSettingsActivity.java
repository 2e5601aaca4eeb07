/*
 * Shows the application settings screen. onCreate inflates activity_application_settings, looks up
 * every settings view and creates an ApplicationSettingsController. Three listener callbacks let
 * the controller open the about screen, the tech info screen or the count dialog through this
 * activity's public open methods. After that, incoming messages, activity results, resume and
 * pause are passed to the controller once the base class has had its turn. Because the controller
 * exists only after onCreate, each forwarding method checks it for null, and most of them report a
 * missing controller through AppState instead of failing.
 */
package ru.talvovan.app_288000054413;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import core.AppState;
import app.element.ui.AppSettings;

import text.StringUtils;

import app.animation.AnalyticsNames;

import app.element.ui.ApplicationSettingsController;

/**
 * Устанавливаются настройки приложения.
*/
public class ApplicationSettingsActivity extends BaseActivity implements View.OnClickListener
{


    /**
     * Set once in onCreate and read by every forwarding method below; it stays null if a callback
     * arrives before onCreate has assigned it.
     */
    private ApplicationSettingsController controller;

    /**
     * Ключ скрина
     * @return текст
     */
    public static String getSettingsScreenKey() {
        // Static so other code can refer to this screen without an instance; getScreenKey returns
        // the same value, so both ways of asking always agree.
        return "main:settings";
    }

    /**
     * Ключ скрина
     * @return текст
     */
    @Override
    public String getScreenKey() {
        return getSettingsScreenKey();
    }

    /*
     * Метод onCreate()
     * @param savedInstanceState Сохраненное состояние
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        /*
         * Вызов метода onCreate() класса-предка */
        super.onCreate(savedInstanceState);

        /*
         * Добавление из ресурсов основного View */
        setContentView(R.layout.activity_application_settings);

        /*
         * Извлечение ссылок на компоненты пользовательского интерфейса */
        LinearLayout totalLayout = (LinearLayout) findViewById( R.id.appSettingTotalLayout );
        // These lookups only work because setContentView ran just above; a view id missing from
        // that layout gives null, and a view of a different type than the cast fails with
        // ClassCastException.
        TextView myInformationCaption = (TextView) findViewById(  R.id.appSettingsMyInformationCaption);
        TextView appElementSettingsLinkCaption = (TextView) findViewById( R.id.appSettingsAppElementSettingsLinkCaption );
        Spinner startPageSpinner = (Spinner) findViewById( R.id.appSettingsStartPageSpinner );
        TextView startPageCaption = (TextView) findViewById( R.id.appSettingsStartPageCaption );
        LinearLayout homePageTotalLayout = (LinearLayout) findViewById ( R.id.appSettingsHomePageTotalLayout );
        CheckBox homePageCheckBox = (CheckBox) findViewById( R.id.appSettingsHomePageCheckBox );
        TextView homePageCaption = (TextView) findViewById( R.id.appSettingsHomePageCaption );
        CheckBox silentModeCheckBox = (CheckBox) findViewById( R.id.appSettingSilentModeCheckBox);
        TextView silentModeCaption = (TextView) findViewById( R.id.appSettingsSilentModeCaption);
        TextView silentModeTextAbout = (TextView) findViewById( R.id.appSettingsSilentModeTextAbout);
        TextView silentModeTextBefore = (TextView) findViewById( R.id.appSettingsSilentModeTextBefore);
        TextView silentModeStart = (TextView) findViewById( R.id.appSettingsSilentModeStart);
        TextView silentModeTextBetween = (TextView) findViewById( R.id.appSettingsSilentModeTextBetween);
        TextView silentModeEnd = (TextView) findViewById( R.id.appSettingsSilentModeEnd);
        TextView startTimeText = (TextView) findViewById( R.id.appSettingsStartTimeText);
        Spinner startTimeSpinner = (Spinner) findViewById( R.id.appSettingsStartTimeSpinner);
        ImageView startTimeSpinnerImg = (ImageView) findViewById( R.id.appSettingsStartTimeSpinnerImg);
        LinearLayout accountLayout = (LinearLayout) findViewById( R.id.appSettingsAccountLayout);
        LinearLayout techLayout = (LinearLayout) findViewById( R.id.appSettingsTechLayout);
        ImageView accountImg = (ImageView) findViewById( R.id.appSettingsAccountImg);
        ImageView techImg = (ImageView) findViewById( R.id.appSettingsTechImg);
        ImageView aboutImg = (ImageView) findViewById( R.id.appSettingsAboutImg);
        TextView accountText = (TextView) findViewById( R.id.appSettingsAccountText);
        TextView techText = (TextView) findViewById( R.id.appSettingsTechText);
        TextView aboutText = (TextView) findViewById( R.id.appSettingsAboutText);
        LinearLayout blackListLayout = (LinearLayout) findViewById( R.id.appSettingsBlackListLayout);
        ImageView blackListImg = (ImageView) findViewById( R.id.appSettingsBlackListImg);
        TextView blackListText = (TextView) findViewById( R.id.appSettingsBlackListText);
        ImageView startPageSpinnerImg = (ImageView) findViewById( R.id.appSettingsStartPageSpinnerImg);
        LinearLayout startPageSpinnerLayout = (LinearLayout) findViewById( R.id.appSettingsStartPageSpinnerLayout);
        CheckBox showReportDialogCheckBox = (CheckBox) findViewById( R.id.appSettingsShowReportDialogCheckBox );
        TextView showReportDialogText = (TextView) findViewById( R.id.appSettingsShowReportDialogText );
        ScrollView scrollView = (ScrollView) findViewById (R.id.appSettingScrollView);
        Spinner homePageSpinner = (Spinner) findViewById( R.id.appSettingsHomePageSpinner );
        ImageView homePageSpinnerImg = (ImageView) findViewById( R.id.appSettingsHomePageSpinnerImg );
        LinearLayout homePageSpinnerLayout = (LinearLayout) findViewById( R.id.appSettingsHomePageSpinnerLayout );

        /*
         * Создание и инициализация контроллера пользовательского сопредставления */
        controller = new ApplicationSettingsController( this,
                new ApplicationSettingsController.AboutListener(){
                    // Each listener only delegates to a public method of this activity, so the
                    // controller can trigger navigation without knowing which activity classes are
                    // opened.
                    @Override
                    public void onAboutSelected(){
                        openAbout();
                    }
                }
                , new ApplicationSettingsController.TechInfoListener(){
                    @Override
                    public void onTechInfoSelected() {
                        openTechInfo();
                    }
                }
                , new ApplicationSettingsController.CountListener(){
                    @Override
                    public void onCountSelected() {
                        openCountDialog();
                    }
                });

        // Arguments are positional and many share the TextView or ImageView type, so swapping two
        // would still compile but wire the wrong view; the black list views are looked up earlier
        // but must be passed last to match this order.
        controller.bind( totalLayout, myInformationCaption, appElementSettingsLinkCaption, startPageSpinner, startPageCaption, homePageTotalLayout, homePageCheckBox,
                homePageCaption, silentModeCheckBox, silentModeCaption, silentModeTextAbout, silentModeTextBefore, silentModeStart, silentModeTextBetween, silentModeEnd,
                startTimeText, startTimeSpinner, startTimeSpinnerImg, accountLayout, techLayout, accountImg, techImg, aboutImg, accountText, techText, aboutText,
                startPageSpinnerImg, startPageSpinnerLayout, showReportDialogCheckBox, showReportDialogText, scrollView, homePageSpinner,
                homePageSpinnerImg, homePageSpinnerLayout, blackListLayout, blackListImg, blackListText );
    }

    /*
     * Метод onStart() вызывается при запуске */
    @Override
    public void onStart()
    {
        // Only the base class is notified here; the controller is not told about start, unlike
        // resume and pause.
        super.onStart();
    }

    /**
     * Метод получения сообщения с результатом
     *
     * @param message Сообщение с результатом
     * @return True - если успешно
     */
    @Override
    public boolean handleMessage(Message message) {

        // The base class gets the first chance; if it consumes the message, true is returned and
        // the controller never sees it.
        if (super.handleMessage(message)) {
            return true;
        }

        if (controller != null) {
            return controller.handleMessage(message);
        }
        else {
            // Without a controller the gap is reported and false tells the caller the message was
            // not handled.
            AppState.reportMissingController("applicationSettingsRepresentationController", "handleMessage");
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The base class processes the result first, then the controller receives the same request
        // code, result code and data.
        super.onActivityResult(requestCode, resultCode, data);

        if (controller != null) {
            controller.onActivityResult(requestCode, resultCode, data);
        }
        else {
            AppState.reportMissingController("applicationSettingsRepresentationController", "onActivityResult");
        }
    }

    /*
     * Метод onResume() вызывается при возобновлении работы */
    @Override
    public void onResume()
    {
        /*
         * Вызов метода onResume() класса-предка */
        super.onResume();

        /*
         * Настройка и инициализация пользовательской информации */
        if ( controller != null )
        {
            // Runs after super.onResume; unlike the other forwarding methods, a null controller is
            // skipped silently here.
            controller.onResume();
        }
    }

    /*
     * Метод onPause() вызывается при приостановке работы*/
    @Override
    public void onPause()
    {
        /*
         * Приостановка работы компонентов пользовательского интерфейса */
        if ( controller != null )
        {
            // The controller is paused before super.onPause, the reverse of the order used in
            // onResume, so the controller stops its work while the base activity is still resumed.
            controller.onPause();
        }
        else
        {
            AppState.reportMissingController("applicationSettingsRepresentationController", "onPause");
        }

        /*
         * Вызов метода onPause() класса-предка */
        super.onPause();
    }

    /*
     * Метод onStop() вызывается при останове */
    @Override
    public void onStop()
    {
        /*
         * Вызов метода onStop() класса-предка */
        super.onStop();
    }

    /**
     * Установка заголовка actionBar
     */
    @Override
    public void setupActionBar() {
        // The base setup runs first, so the title and back button set next override whatever it
        // applied.
        super.setupActionBar();

        //Текст
        setActionBarTitle(StringUtils.getString( this, R.string.action_application_settings ));

        //Кнопка Назад
        showBackButton();
    }

    @Override
    public String getLogTag() {
        // Fixed tag, independent of the class name at runtime, so it stays the same if the class
        // is renamed.
        return "ApplicationSettingsActivity";
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public String getScreenName() {
        // Analytics name comes from AnalyticsNames and is separate from getScreenKey, so the two
        // identifiers can differ.
        return AnalyticsNames.applicationSettings();
    }

    public void openAbout(){
        // Each open method passes its own tag string to BaseActivity.launch, which distinguishes
        // the about launch from the tech info launch.
        Intent intent = new Intent( this, AboutApplicationActivity.class );
        BaseActivity.launch(this, intent, "asa:about_act");
    }

    public void openTechInfo(){
        Intent activity = new Intent( this, TechInfoActivity.class );
        BaseActivity.launch(this, activity, "asa:tech_info");
    }

    public void openCountDialog(){
        // A count of zero or less shows nothing; for example, a stored count of 5 calls
        // showCountDialog with 5 and the fixed argument 2.
        int count = AppSettings.getCount();
        if (count > 0) {
            BaseActivity.showCountDialog(this, count, 2);
        }
    }
}
