/*
 * Shows the marks list screen from other_user_marks_fragment_layout. Before building anything,
 * onCreate reads a boolean extra from the launch intent that asks the screen to try opening the
 * reminder. It then looks up the list, empty-state, reminder, filter, search and preloader views,
 * hides the search button and creates an AttentionOnController. The controller receives an element
 * callback and that flag, and bind gives it the views. Messages, activity results, new intents and
 * the start, stop, pause and resume stages are forwarded to the controller after the base class,
 * with a missing-controller report through AppState when it is null. Search mode changes are
 * forwarded without any report.
 */
package ru.talvovan.app_288000054413;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import core.AppState;

import text.StringUtils;

import app.animation.BundleUtils;

import model.Element;

import callbacks.ElementCallback;

import app.element.ui.AttentionOnController;

/**
 * View-mode value, screen key and action bar title are supplied to the base class through
 * overrides; all screen behaviour beyond that lives in the controller.
 */
public class AttentionOnActivity extends BaseActivity implements View.OnClickListener
{
    //Главный контроллер
    private AttentionOnController controller;

    /**
     * Ключ скрина
     * @return текст
     */
    public static String getAttentionScreenKey() {
        // Static so the key is available without an instance; getScreenKey returns the same
        // string, so both paths always agree.
        return "all_marks";
    }

    /**
     * Ключ скрина
     * @return текст
     */
    @Override
    public String getScreenKey() {
        return getAttentionScreenKey();
    }

    /**
     * Обработка сообщения: сначала предком, затем контроллером
     * @param message сообщение
     */
    @Override
    public boolean handleMessage(Message message){

        // The base class handles the message first; only unconsumed messages reach the controller.
        if(super.handleMessage(message)) {
            return true;
        }

        //Будем пытаться использовать основной контроллер
        if(controller != null){
            return controller.handleMessage(message);
        } else{
            AppState.reportMissingController("attentionOnRepresentationController", "handleMessage");
            return false;
        }
    }

    /**
     * The flag is read from the intent before the controller is created, because it is passed once
     * as a constructor argument.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState )
    {
        /*
         * Вызов метода onCreate() класса-предка */
        super.onCreate(savedInstanceState);

        /*
         * Добавление из ресурсов основного View */
        setContentView( R.layout.other_user_marks_fragment_layout );

        // Starts as false so that a missing intent and a missing extra both leave reminder opening
        // switched off.
        boolean tryOpenReminder = false;

        Intent intent = getIntent();
        if(intent!=null){
            // Uses false as the default when the extra is absent; for example, an intent with
            // marks_try_open_reminder set to true makes the controller get true.
            tryOpenReminder = BundleUtils.getBoolean(intent, "marks_try_open_reminder", false);
        }



        // Извлечение ссылок на компоненты пользовательского интерфейса
        LinearLayout              baseLayout                        = (LinearLayout )findViewById(R.id.otherUserMarksBaseLayout);
        // These lookups depend on setContentView above; an id absent from the layout yields null,
        // which is handed on to bind unchanged.
        LinearLayout              listViewLayout                    = (LinearLayout )findViewById(R.id.otherUserMarksListViewLayout);
        ListView                  listView                          = (ListView     )findViewById(R.id.otherUserMarksListView );

        ScrollView                noMarksScrollView                 = (ScrollView   )findViewById(R.id.otherUserMarksNoMarksScrollView);
        LinearLayout              noMarksReminderLayout             = (LinearLayout )findViewById(R.id.otherUserMarksNoMarksReminderLayout );

        TextView                  noMarksReminderMessage            = (TextView     )findViewById( R.id.otherUserMarksNoMarksReminderMessage);
        TextView                  noMarksReminderButtonHide         = (TextView     )findViewById( R.id.otherUserMarksNoMarksReminderButtonHide);

        TextView                  noMarksCaptionText                      = (TextView     )findViewById(R.id.otherUserMarksNoMarksCaptionText);
        TextView                  noMarksCaptionTextInvisible             = (TextView     )findViewById(R.id.otherUserMarksNoMarksCaptionTextInvisible);

        LinearLayout              noMarksAddMarkLayout                    = (LinearLayout )findViewById(R.id.otherUserMarksNoMarksAddMarkLayout );
        LinearLayout              noMarksTotalLayout                      = (LinearLayout )findViewById(R.id.otherUserMarksNoMarksTotalLayout);
        LinearLayout              noMarksDummyBottomLayout                = (LinearLayout )findViewById(R.id.otherUserMarksNoMarksDummyBottomLayout );

        LinearLayout              filterLayout                      = (LinearLayout )findViewById(R.id.otherUserMarksFilterLayout        );
        ImageView                 addMarkImg                        = (ImageView    )findViewById(R.id.otherUserMarksAddMarkImg           );
        LinearLayout              sendMarkPanel                     = (LinearLayout )findViewById(R.id.otherUserMarksSendMarkPanel );

        //Компоненты множественного выбора
        LinearLayout colorFilterLayout = (LinearLayout) findViewById(R.id.otherUserMarksColorFilterLayout);
        Spinner colorFilter = (Spinner) findViewById(R.id.otherUserMarksColorFilter);
        ImageView       colorFilterImage    = (ImageView)    findViewById(R.id.otherUserMarksColorFilterImage);

        LinearLayout reminderFilterLayout = (LinearLayout) findViewById(R.id.otherUserMarksReminderFilterLayout);
        Spinner reminderFilter = (Spinner) findViewById(R.id.otherUserMarksReminderFilter);
        ImageView       reminderFilterImage    = (ImageView)    findViewById(R.id.otherUserMarksReminderFilterImage);

        //Компоненты поиска
        LinearLayout searchLayout = (LinearLayout) findViewById(R.id.otherUserMarksSearchLayout);
        LinearLayout              searchNavigationLayout            = (LinearLayout )findViewById(R.id.otherUserMarksSearchNavigationLayout);
        LinearLayout              searchCloseLay                 = (LinearLayout )findViewById(R.id.otherUserMarksSearchCloseLay);
        ImageView                 searchClose                 = (ImageView    )findViewById(R.id.otherUserMarksSearchClose);
        LinearLayout              searchEditLayout               = (LinearLayout )findViewById(R.id.otherUserMarksSearchEditLayout);
        EditText                  searchText                 = (EditText     )findViewById(R.id.otherUserMarksSearchText);
        ImageView                 searchBtn                 = (ImageView    )findViewById(R.id.otherUserMarksSearchBtn);
        ImageView                 searchProgress            = (ImageView    )findViewById(R.id.otherUserMarksSearchProgress);
        ImageView                 searchBtnDefault                 = (ImageView    )findViewById(R.id.otherUserMarksSearchBtnDefault);
        LinearLayout              searchBtnLay                 = (LinearLayout )findViewById(R.id.otherUserMarksSearchBtnLay);
        ImageView                 searchBtnFromFilters                 = (ImageView    )findViewById(R.id.otherUserMarksSearchBtnFromFilters);
        ImageView                 searchNavigationPrevBtn                 = (ImageView    )findViewById(R.id.otherUserMarksSearchNavigationPrevBtn);
        ImageView                 searchNavigationNextBtn                 = (ImageView    )findViewById(R.id.otherUserMarksSearchNavigationNextBtn);
        TextView                  searchNavigationText                 = (TextView     )findViewById(R.id.otherUserMarksSearchNavigationText);

        // Preloader ids carry a different prefix from the rest, but they must still be present in
        // the same layout for the lookup to return a view.
        LinearLayout              preloaderLayout           = (LinearLayout )findViewById(R.id.oneElementMarksFragmentPreloaderLayout  );
        ImageView                 preloaderImageView        = (ImageView    )findViewById(R.id.oneElementMarksFragmentPreloaderImageView);

        //Кнопка поиска скрывается, если она есть в разметке
        if(searchBtn!=null) {
            // The null check lets the layout omit the button; even when hidden or null, the same
            // reference is still passed to bind below.
            searchBtn.setVisibility(View.GONE);
        }

        /*
         * Создание и инициализация контроллера пользовательского сопредставления */
        controller = new AttentionOnController(this
                , new ElementCallback(){
            // The controller reports a chosen element and its list position, and both are passed
            // straight to openElement.
            @Override
            public void onElement(Element element, int position){
                openElement(element, position);
            }
        }, tryOpenReminder);
        // Arguments are positional and must match the controller's parameter order; the literal
        // null between addMarkImg and sendMarkPanel leaves that slot without a view, and
        // searchBtnLay and searchBtnFromFilters come after the color filter group rather than with
        // the other search views.
        controller.bind( baseLayout,
                listViewLayout,
                listView,

                noMarksScrollView,
                noMarksReminderLayout,
                noMarksReminderMessage,
                noMarksReminderButtonHide,
                noMarksCaptionText,
                noMarksCaptionTextInvisible,
                noMarksAddMarkLayout,
                noMarksTotalLayout,
                noMarksDummyBottomLayout,

                filterLayout,
                addMarkImg,
                null,
                sendMarkPanel,

                searchLayout,
                searchNavigationLayout,
                searchCloseLay,
                searchClose,
                searchEditLayout,
                searchText,
                searchBtn,
                searchProgress,
                searchBtnDefault,
                searchNavigationPrevBtn,
                searchNavigationNextBtn,
                searchNavigationText,

                //Компоненты множественного выбора
                colorFilterLayout,
                colorFilter,
                colorFilterImage,

                searchBtnLay,
                searchBtnFromFilters,

                //Компонент выбора напоминаний
                reminderFilterLayout,
                reminderFilter,
                reminderFilterImage,

                preloaderLayout,
                preloaderImageView
        );
    }

    @Override
    public String getLogTag() {
        return "AttentionOnActivity";
    }

    @Override
    public void onClick(View v) {
    }

    /*
     * Метод onStart() вызывается при запуске */
    @Override
    public void onStart()
    {
        /*
         * Вызов метода onStart() класса-предка */
        super.onStart();

        /*
         * Настройка и инициализация пользовательской информации */
        if ( controller != null )
        {
            // The base class starts first, then the controller.
            controller.onStart();
        }
        else
        {
            AppState.reportMissingController("attentionOnRepresentationController", "onStart");
        }
    }

    /*
     * Метод onStop() вызывается при останове */
    @Override
    public void onStop()
    {
        /*
         * Вызов метода onStop() класса-предка */
        super.onStop();

        /*
         * Приостановка работы компонентов пользовательского интерфейса */
        if ( controller != null )
        {
            // The controller is stopped after super.onStop, so the base activity is already
            // stopped when the controller reacts.
            controller.onStop();
        }
        else
        {
            AppState.reportMissingController("attentionOnRepresentationController", "onStop");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (controller != null) {
            // The base class sees the result first; the controller then gets the same request
            // code, result code and data.
            controller.onActivityResult(requestCode, resultCode, data);
        }
        else {
            AppState.reportMissingController("attentionOnRepresentationController", "onActivityResult");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new intent is only forwarded; the reminder flag read in onCreate is not re-read here,
        // and getIntent keeps returning the original intent unless setIntent is called.
        super.onNewIntent(intent);

        if (controller != null) {
            controller.onNewIntent(intent);
        }
        else {
            AppState.reportMissingController("attentionOnRepresentationController", "onNewIntent");
        }
    }

    /*
     * Метод onPause() вызывается при приостановке работы*/
    @Override
    public void onPause()
    {
        /*
         * Вызов метода onPause() класса-предка */
        super.onPause();

        /*
         * Приостановка работы компонентов пользовательского интерфейса */
        if ( controller != null )
        {
            // Unlike the settings screen, the controller is paused after super.onPause here.
            controller.onPause();
        }
        else
        {
            AppState.reportMissingController("attentionOnRepresentationController", "onPause");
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
         * Запуск свежей пользовательской информации */
        if ( controller != null )
        {
            // The base class resumes first, then the controller refreshes its data.
            controller.onResume();
        }
        else
        {
            AppState.reportMissingController("attentionOnRepresentationController", "onResume");
        }
    }

    @Override
    public int getViewMode() {
        // Constant for this screen, read by the base class through this override; it never changes
        // at runtime.
        return 3;
    }

    @Override
    public void onSearchModeChanged(boolean isSearch) {
        // Search mode is forwarded only when a controller exists; a null controller is skipped
        // without the report the other forwarding methods make.
        if (controller != null) {
            controller.setSearchMode(isSearch);
        }
    }

    /**
     * Установка заголовка actionBar
     */
    @Override
    public void setupActionBar() {
        // Runs the base setup first so that the title and back button applied next override it.
        super.setupActionBar();

        //Текст
        setActionBarTitle(StringUtils.getString( this, R.string.action_attention_on_name ));

        //Кнопка Назад
        showBackButton();
    }
}
