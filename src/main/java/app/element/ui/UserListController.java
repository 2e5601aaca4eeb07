package app.element.ui;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import app.adapter.BlacklistAdapter;
import app.animation.ContextMenu;
import app.animation.DrawableUtils;
import app.animation.ListStyler;
import app.animation.ViewUtils;
import app.element.TalvovanUser;
import model.Element;
import model.ElementFactory;
import app.element.ui.AppSettings;
import text.StringUtils;
import element.FontSettings;

import ru.talvovan.app_288000054413.BaseActivity;
import ru.talvovan.app_288000054413.DialogActivity;
import ru.talvovan.app_288000054413.R;
import ru.talvovan.app_288000054413.utils.AppUtils;
import ru.talvovan.app_288000054413.utils.DialogConfig;

/**
 * Контроллер для списка пользователей из чёрного списка.
 *
 * Управляет отображением списка заблокированных пользователей, обработкой событий
 * и взаимодействием с пользователем.
 */
public class UserListController
{
    /**
     * Every navigation, dialog and screen-size call in this controller goes through this activity.
     */
    private BaseActivity activity;

    /** ListView для отображения списка пользователей */
    private ListView listView;

    /** Адаптер для работы с данными списка */
    private BlacklistAdapter adapter;

    /** Список элементов для отображения */
    private ArrayList<Element> items = new ArrayList<>();

    /** Кнопка "Очистить весь список" */
    private TextView moreButton;

    /** Шапка списка */
    private LinearLayout headerView;

    /** Контейнер для кнопки в подвале */
    private LinearLayout footerView;

    /** Контейнер для сообщения об отсутствии пользователей */
    private LinearLayout emptyView;

    /** Контейнер для всего контента списка */
    private LinearLayout contentContainer;

    /** Заголовок списка */
    private TextView titleView;

    /**
     * Конструктор контроллера.
     *
     * @param activity активность, которая использует этот контроллер
     */
    public UserListController(BaseActivity activity)
    {
        // No views are touched here; nothing is built until bindViews supplies them.
        this.activity = activity;
    }

    /**
     * Настраивает внешний вид и функциональность компонентов интерфейса.
     *
     * Выполняет следующие операции:
     * - Создаёт адаптер для отображения пользователей
     * - Устанавливает слушатели кликов для каждого элемента списка
     * - Настраивает внешний вид ListView (разделители, стили, скроллбары)
     * - Стилизует кнопку "Очистить весь список"
     * - Настраивает заголовок и контейнер списка
     * - Устанавливает начальную видимость компонентов
     */
    private void setupViews()
    {
        // Stays 0 when titleView is null, so the content container then gets no padding at all.
        int paddingPx = 0;

        // Загружаем список пользователей из чёрного списка
        reloadItems(false);

        // Создаём адаптер для отображения данных в списке
        adapter = new BlacklistAdapter(activity, items,
                // Слушатель клика на информацию о пользователе
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Only an Element tag leads anywhere; a view with no tag or another tag
                        // type does nothing.
                        if(v == null) return;

                        // Получаем связанный с кнопкой объект
                        Object obj = v.getTag();
                        if(obj != null && obj instanceof Element)
                        {
                            Element element = (Element) obj;

                            // Проверяем авторизацию перед показом информации
                            if((BaseActivity.isLoggedIn(activity) == true))
                            {
                                // Показываем информацию о пользователе
                                BaseActivity.showInfo(activity, element);
                            }
                        }
                    }
                },
                // Слушатель клика на кнопку сообщений
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if(v == null) return;

                        // Получаем связанный с кнопкой объект
                        Object obj = v.getTag();
                        // The message and action buttons expect a TalvovanUser tag, not just any
                        // Element, so other tags are ignored.
                        if(obj != null && obj instanceof TalvovanUser)
                        {
                            TalvovanUser user = (TalvovanUser) obj;

                            // Проверяем авторизацию перед открытием сообщений
                            if((BaseActivity.isLoggedIn(activity) == true))
                            {
                                // Открываем диалог сообщений с пользователем
                                BaseActivity.openMessages(activity, user.getId());
                            }
                        }
                    }
                },
                // Слушатель клика на кнопку действий
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if(v == null) return;

                        // Получаем связанный с кнопкой объект
                        Object obj = v.getTag();
                        if(obj != null && obj instanceof TalvovanUser)
                        {
                            // Сохраняем ссылку для использования в анонимных классах
                            final TalvovanUser user = (TalvovanUser) obj;

                            // Kept final so the complaint item can check the same id again when it
                            // is tapped, after the menu was built.
                            final int userId = user.getId();

                            // Создаём список действий для контекстного меню
                            ArrayList<ContextMenu.ContextMenuItem> options = new ArrayList<>();

                            // Пункт "Убрать из черного списка" (если пользователь там есть)
                            if(AppUtils.getBlacklistState(user.getId()) > 0)
                            {
                                // Shown only while the user is currently blacklisted; the state is
                                // read again on tap because it can change while the menu is open.
                                options.add(new ContextMenu.ContextMenuItem(
                                        "@drawable;vmg_empty;vmg_context_menu_black_list", "Убрать из черного списка", new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View v)
                                            {
                                                // Повторно проверяем состояние перед действием
                                                if(AppUtils.getBlacklistState(user.getId()) > 0)
                                                {
                                                    // Показываем диалог подтверждения
                                                    DialogActivity.showDialog(activity, new DialogConfig("\"Черный список\"",
                                                                    "Убрать пользователя из черного списка?",
                                                                    2, -3),
                                                            new DialogConfig.ConfirmListener()
                                                            {
                                                                @Override
                                                                public void onConfirm(DialogConfig config, int dialogResult)
                                                                {
                                                                    // Only result 2 removes the user; any other result
                                                                    // leaves the blacklist unchanged. No reload happens
                                                                    // here; the visible list changes on the next
                                                                    // reloadItems call, from message code 153 or
                                                                    // onResume.
                                                                    if(dialogResult == 2)
                                                                    {
                                                                        // Убираем из чёрного списка
                                                                        AppUtils.setBlacklisted(user.getId(), false);
                                                                    }
                                                                }
                                                            },
                                                            false);
                                                }
                                            }
                                        }));
                            }

                            // Пункт "Сообщения"
                            options.add(new ContextMenu.ContextMenuItem(
                                    "@drawable;vmg_empty;vmg_new_messages", StringUtils.getString(R.string.action_messages_name), new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View v)
                                        {
                                            BaseActivity.openMessages(activity, user.getId());
                                        }
                                    }));

                            // Пункт "Форум" (если у пользователя есть форум)
                            if(user.hasForum() == true)
                            {
                                // Added only when hasForum is true, so the menu holds between 3
                                // items (messages, marks, info) and 6.
                                options.add(new ContextMenu.ContextMenuItem(
                                        "@drawable;vmg_empty;vmg_forums_white", StringUtils.getString(R.string.action_show_user_forum), new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View v)
                                            {
                                                BaseActivity.showUserForum(activity, user);
                                            }
                                        }));
                            }

                            // Пункт "Оценки"
                            options.add(new ContextMenu.ContextMenuItem(
                                    "@drawable;vmg_empty;vmg_main_menu_item_marks_group", StringUtils.getString(R.string.action_show_user_marks), new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View v)
                                        {
                                            BaseActivity.showUserMarks(activity, user, false);
                                        }
                                    }));

                            // Пункт "О пользователе"
                            options.add(new ContextMenu.ContextMenuItem(
                                    "@drawable;vmg_empty;vmg_context_menu_info", StringUtils.getString(R.string.action_show_user_info), new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View v)
                                        {
                                            BaseActivity.showInfo(activity, user);
                                        }
                                    }));

                            // Пункт "Пожаловаться" (только для другого пользователя с положительным идентификатором)
                            boolean canComplain = userId > 0 && userId != AppSettings.getCurrentUserId();
                            if(canComplain == true)
                            {
                                options.add(new ContextMenu.ContextMenuItem(
                                        "@drawable;vmg_empty;vmg_context_menu_complaint", StringUtils.getString(R.string.action_user_complain), new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View v)
                                            {
                                                // Same condition as canComplain, evaluated again at
                                                // tap time because the current user id is read from
                                                // settings at that moment.
                                                if(userId > 0 == true && userId != AppSettings.getCurrentUserId())
                                                {
                                                    // Отправляем жалобу на пользователя
                                                    AppUtils.reportUser(activity, user, true, null, "ms_user");
                                                }
                                            }
                                        }));
                            }

                            // Получаем размеры экрана для позиционирования меню
                            Point screenSize = activity.getScreenSize();
                            // The full screen size bounds the menu, while content width and height
                            // are passed separately as the usable area.
                            int maxW = screenSize.x;
                            int maxH = screenSize.y;

                            // Отображаем контекстное меню
                            ContextMenu.show(options, activity, v, maxW, maxH, activity.getContentWidth(), activity.getContentHeight(), false);
                        }
                    }
                });

        // Настраиваем ListView для отображения списка пользователей
        if(listView != null)
        {
            // Отключаем автоматическую прокрутку вниз
            listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
            // Отключаем исчезание скроллбара
            listView.setScrollbarFadingEnabled(false);
            // Убираем стандартные разделители
            listView.setDivider(null);
            // Применяем стили к ListView
            ListStyler.applyListStyle(listView, activity, true);
            // Устанавливаем адаптер
            listView.setAdapter(adapter);
        }

        // Настраиваем кнопку "Очистить весь список"
        if(moreButton != null)
        {
            // Загружаем drawable для кнопки и применяем к ней цвет навигации
            Drawable baseBg = DrawableUtils.getDrawable(activity, R.drawable.create_talvovan_community_btn_more_rounded);
            // If the drawable cannot be loaded, the button keeps its existing background and only
            // the text styling below is applied.
            if(baseBg != null)
            {
                // Создаём изменяемую копию drawable
                Drawable bgDrawable = baseBg.getConstantState().newDrawable().mutate();
                // Применяем как фон кнопки
                ViewUtils.setBackground(moreButton, bgDrawable);

                // The background is copied and mutated again so the color change stays on this
                // button and does not spread to other drawables built from the same resource. The
                // cast requires the resource to be a GradientDrawable.
                Drawable drawable2 = moreButton.getBackground().getConstantState().newDrawable().mutate();
                ((GradientDrawable)drawable2).setColor(DrawableUtils.getColor(activity, R.color.talvovanNavigationColor));

                ViewUtils.setBackground(moreButton, drawable2);
            }

            // Применяем стили к кнопке
            ViewUtils.applyStyle(moreButton, activity);
            // Устанавливаем цвет текста
            moreButton.setTextColor(Color.parseColor("#FFFFFF"));
            // Устанавливаем размер текста
            ViewUtils.setTextSize(moreButton, FontSettings.getFontSize());
            // Применяем жирный шрифт
            moreButton.setTypeface(moreButton.getTypeface(), Typeface.BOLD);

            // Создаём обработчик для кнопки
            View.OnClickListener listener = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Показываем диалог подтверждения очистки списка
                    DialogActivity.showDialog(activity, new DialogConfig("\"Черный список\"",
                                    "Убрать всех пользователей из черного списка?",
                                    2, -3),
                            new DialogConfig.ConfirmListener()
                            {
                                @Override
                                public void onConfirm(DialogConfig config, int dialogResult)
                                {
                                    if(dialogResult == 2)
                                    {
                                        // Очищаем весь чёрный список
                                        AppUtils.clearBlacklist();
                                    }
                                }
                            },
                            false);
                }
            };

            // Устанавливаем обработчик на кнопку
            moreButton.setOnClickListener(listener);

            // Устанавливаем обработчик на подвал
            if(footerView != null)
            {
                // The footer shares the button's listener, so a tap anywhere in the footer opens
                // the same clear-all confirmation.
                footerView.setOnClickListener(listener);
            }

            // Настраиваем внутренние отступы кнопки
            int pad = ViewUtils.dpToPx(5.0f, activity);
            // 5 dp is the base unit; horizontal padding is four times the vertical, e.g. 10 px top
            // and bottom and 40 px left and right at a density of 2.
            moreButton.setPadding(pad * 4, pad, pad * 4, pad);
        }

        // Настраиваем заголовок списка
        if(titleView != null)
        {
            // Применяем стиль из ресурсов
            ViewUtils.applyStyle(titleView, activity);
            // Устанавливаем размер шрифта
            float fontSize = FontSettings.getFontSize();
            // The resulting text size in pixels becomes the container padding below, e.g. 16 px
            // text gives 16 px on every side.
            ViewUtils.setTextSize(titleView, fontSize);
            // Убираем лишние отступы в шрифте
            titleView.setIncludeFontPadding(false);
            // Применяем настройки шрифта
            ViewUtils.applyTypeface(titleView, activity);

            // Сохраняем размер шрифта как базовый отступ
            paddingPx = (int) titleView.getTextSize();
        }

        // Настраиваем контейнер для всего контента
        if(contentContainer != null)
        {
            // Устанавливаем отступы по размеру шрифта
            contentContainer.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
            // Убираем фон (прозрачный)
            contentContainer.setBackground(null);
        }

        // Обновляем видимость компонентов
        updateVisibility();
    }

    /**
     * Обновляет видимость компонентов в зависимости от состояния списка.
     *
     * Управляет видимостью:
     * - Шапки (показывается при наличии элементов)
     * - Подвала с кнопкой (показывается при наличии более одного элемента)
     * - Сообщения об отсутствии пользователей (показывается при пустом списке)
     */
    private void updateVisibility()
    {
        // Проверяем, есть ли элементы в списке
        boolean hasContent = items.size() > 0;
        // Проверяем, больше ли одного элемента
        boolean hasMoreContent = items.size() > 1;

        // Сообщение об отсутствии пользователей показываем только когда список пуст
        if(emptyView != null)
        {
            // The empty message and the header are exact opposites: whenever one is visible the
            // other is gone.
            emptyView.setVisibility(hasContent ? View.GONE : View.VISIBLE);
        }

        // Подвал показываем только если элементов больше одного
        if(footerView != null)
        {
            // The clear-all footer needs at least two entries; with exactly one user only the
            // header and the list are shown.
            footerView.setVisibility(hasMoreContent ? View.VISIBLE : View.GONE);
        }

        // Шапку показываем только если есть элементы
        if(headerView != null)
        {
            headerView.setVisibility(hasContent ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Перезагружает список пользователей из чёрного списка.
     *
     * Получает идентификаторы пользователей из чёрного списка, создаёт
     * объект Element для каждого пользователя и обновляет интерфейс.
     *
     * @param runOnMainThread true - выполнить обновление на главном потоке,
     *                        false - выполнить синхронно
     */
    private void reloadItems(boolean runOnMainThread)
    {
        // Создаём новый список для элементов
        final ArrayList<Element> newList = new ArrayList<>();
        // Получаем копию идентификаторов из чёрного списка
        ArrayList<Integer> blacklistIds = new ArrayList<>();

        // The shared blacklist is copied before iterating so that later changes to it do not
        // affect this pass; null is treated as an empty list.
        if(AppUtils.blacklist != null)
        {
            blacklistIds.addAll(AppUtils.blacklist);
        }

        // Проверяем, есть ли пользователи в чёрном списке
        if(blacklistIds.size() > 0)
        {
            // Создаём объекты Element для каждого пользователя в чёрном списке
            for(Integer id : blacklistIds)
            {
                // Null ids are skipped, so the item count can be lower than the blacklist size.
                if(id != null)
                {
                    // A new Element is built for every id on each reload; objects from earlier
                    // loads are not reused.
                    newList.add(ElementFactory.create(id, 2));
                }
            }
        }

        // The synchronous path is taken from setupViews before the adapter is created, so only
        // visibility needs updating here.
        if(runOnMainThread == false)
        {
            // Синхронное обновление данных
            items.clear();
            items.addAll(newList);
            updateVisibility();
        }
        else
        {
            // Асинхронное обновление данных на главном потоке
            BaseActivity.runOnMainThread(activity, new Runnable()
            {
                @Override
                public void run()
                {
                    // The list is refilled in place instead of reassigning items, because this
                    // instance was handed to the adapter.
                    items.clear();
                    items.addAll(newList);

                    // Перерисовываем список
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }

                    // Обновляем видимость компонентов
                    updateVisibility();
                }
            });
        }
    }

    /**
     * Обрабатывает сообщения, полученные от других компонентов системы.
     * По коду 153 перезагружает список, по кодам 3 и 86 перерисовывает его.
     *
     * @param msg полученное сообщение
     * @return всегда false
     */
    public boolean handleMessage(Message msg)
    {
        // Codes 3 and 86 only redraw the existing rows, 153 rebuilds the list from the blacklist,
        // and any other code is ignored.
        if(msg.what != 3 &&
           msg.what != 86)
        {

            if(msg.what == AppUtils.EVENT_BLACKLIST_CHANGED)
            {
                // Обновляем список пользователей
                reloadItems(true);
            }
        }
        else
        {
            // Перерисовываем список
            if(adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }

        // Returns false for every code, including the ones handled above.
        return false;
    }

    /**
     * Приостанавливает обработку событий.
     * В данном контроллере не используется.
     */
    public void onPause()
    {
    }

    /**
     * Возобновляет обработку событий.
     * Обновляет список до актуального состояния.
     */
    public void onResume()
    {
        // Обновляем список при возобновлении
        reloadItems(true);
    }

    /**
     * Останавливает выполнение контроллера.
     * В данном контроллере не используется.
     */
    public void onStop()
    {
    }

    /**
     * Уничтожает контроллер.
     * В данном контроллере не используется.
     */
    public void onDestroy()
    {
    }

    /**
     * Выполняет первоначальную настройку контроллера.
     * Инициализирует ссылки на UI-компоненты и настраивает их.
     *
     * @param headerView шапка списка
     * @param footerView подвал списка
     * @param moreButton кнопка "Очистить весь список"
     * @param listView ListView с пользователями
     * @param emptyView сообщение об отсутствии пользователей
     * @param contentContainer контейнер всего контента
     * @param titleView заголовок списка
     */
    public void bindViews(LinearLayout headerView,
                          LinearLayout footerView,
                          TextView moreButton,
                          ListView listView,
                          LinearLayout emptyView,
                          LinearLayout contentContainer,
                          TextView titleView)
    {
        // All view fields must be assigned before setupViews reads them; any of them may be null,
        // and setup for that view is then skipped.
        this.headerView = headerView;
        this.footerView = footerView;
        this.moreButton = moreButton;
        this.listView = listView;
        this.emptyView = emptyView;
        this.contentContainer = contentContainer;
        this.titleView = titleView;

        // Calling bindViews again builds a new adapter and attaches all listeners again.
        setupViews();
    }

}
