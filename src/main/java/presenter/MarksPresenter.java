package presenter;

import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import app.adapter.MarkItem;
import app.adapter.MarkListAdapter;
import app.animation.DrawableUtils;
import app.element.ui.ElementMarksController;
import app.marks.FavoriteStore;
import app.talvovan.homepage.BaseFragment;
import ru.talvovan.app_288000054413.BaseActivity;

/**
 * Вкладка "Все пометки" главного экрана: пометки пользователя ко всем элементам, новые изменения
 * первыми, с фильтрами по флажку и напоминанию, поиском по тексту и отбором привязанных к
 * избранному. Данные - из локальной базы (FavoriteStore), сверяемой с сервером при показе.
 */
public class MarksPresenter {
    /** Режим списка: 1 - все пометки одним списком (другого режима вкладка не показывает) */
    private int viewMode;
    private boolean showActiveReminders;
    private int colorFilterValue;
    private int reminderFilterValue;
    private boolean onlyFavorites = false;
    private String search = "";
    private boolean paused = true;

    private BaseActivity activity;
    private final ArrayList<MarkItem> marks = new ArrayList<>();
    private MarkListAdapter adapter;

    private LinearLayout alarmsLayout;
    private ImageView alarmImage;
    private TextView alarmCaption;
    private RelativeLayout alarmAnimationLayout;
    private TextView alarmAnimationCountText;
    private LinearLayout searchLayout;
    private EditText searchText;
    private LinearLayout searchNavigationLayout;
    private TextView searchNavigationText;
    private LinearLayout filterLayout;
    private Spinner colorFilter;
    private Spinner reminderFilter;
    private LinearLayout totalListLayout;
    private ListView totalList;
    private LinearLayout noMarksLayout;
    private LinearLayout noMarksReminderLayout;
    private TextView noMarksReminderMessage;
    private TextView noMarksCaption;
    private LinearLayout preloaderLayout;
    private ImageView favoriteImg;

    public MarksPresenter(BaseActivity activity, BaseFragment fragment, int viewMode, boolean showActiveReminders,
                          int colorFilterValue, int reminderFilterValue) {
        this.activity = activity;
        this.viewMode = viewMode;
        this.showActiveReminders = showActiveReminders;
        this.colorFilterValue = colorFilterValue;
        // Открыта по сработавшему напоминанию: сразу отбор сработавших
        this.reminderFilterValue = showActiveReminders ? 2 : reminderFilterValue;
    }

    public int getViewMode() {
        return viewMode;
    }

    public int getColorFilterValue() {
        return colorFilterValue;
    }

    public int getReminderFilterValue() {
        return reminderFilterValue;
    }

    public void bindViews(LinearLayout alarmsLayout, ImageView alarmImage, TextView alarmCaption,
                          RelativeLayout alarmAnimationLayout, TextView alarmAnimationCountText,
                          LinearLayout searchLayout, ImageView searchBtn, LinearLayout searchEditLayout,
                          EditText searchText, LinearLayout searchBtnDefaultLayout, ImageView searchBtnDefault,
                          ImageView searchProgress, LinearLayout searchNavigationLayout, TextView searchNavigationText,
                          ImageView searchNavigationNextBtn, ImageView searchNavigationPrevBtn,
                          LinearLayout searchCloseLay, ImageView searchClose, LinearLayout dropFiltersImgLayout,
                          ImageView dropFiltersImg, LinearLayout filterLayout, LinearLayout colorFilterLayout,
                          Spinner colorFilter, ImageView colorFilterImage, LinearLayout reminderFilterLayout,
                          Spinner reminderFilter, ImageView reminderFilterImage, LinearLayout searchBtnLay,
                          ImageView searchBtnFromFilters, LinearLayout totalListLayout, ListView totalList,
                          LinearLayout lastListLayout, ExpandableListView lastList, LinearLayout noMarksLayout,
                          LinearLayout noMarksReminderLayout, TextView noMarksReminderMessage,
                          TextView noMarksReminderButtonHide, TextView noMarksCaption, LinearLayout preloaderLayout,
                          ImageView preloaderImage, LinearLayout favoriteLayout, ImageView favoriteImg) {
        this.alarmsLayout = alarmsLayout;
        this.alarmImage = alarmImage;
        this.alarmCaption = alarmCaption;
        this.alarmAnimationLayout = alarmAnimationLayout;
        this.alarmAnimationCountText = alarmAnimationCountText;
        this.searchLayout = searchLayout;
        this.searchText = searchText;
        this.searchNavigationLayout = searchNavigationLayout;
        this.searchNavigationText = searchNavigationText;
        this.filterLayout = filterLayout;
        this.colorFilter = colorFilter;
        this.reminderFilter = reminderFilter;
        this.totalListLayout = totalListLayout;
        this.totalList = totalList;
        this.noMarksLayout = noMarksLayout;
        this.noMarksReminderLayout = noMarksReminderLayout;
        this.noMarksReminderMessage = noMarksReminderMessage;
        this.noMarksCaption = noMarksCaption;
        this.preloaderLayout = preloaderLayout;
        this.favoriteImg = favoriteImg;

        // Второй список (по элементам), навигация по найденному и картинки фильтров не используются
        for (View v : new View[]{lastListLayout, lastList, searchProgress, searchNavigationNextBtn,
                searchNavigationPrevBtn, colorFilterImage, reminderFilterImage}) {
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        }
        if (preloaderImage != null) {
            preloaderImage.setImageDrawable(DrawableUtils.fromKey("@drawable;vmg_empty;vmg_ic_img_loading"));
        }
        if (preloaderLayout != null) {
            preloaderLayout.setVisibility(View.GONE);
        }
        setupFilters();
        click(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                colorFilterValue = 0;
                reminderFilterValue = 0;
                onlyFavorites = false;
                showActiveReminders = false;
                setupFilters();
                reload();
            }
        }, dropFiltersImgLayout, dropFiltersImg);
        click(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearch(true);
            }
        }, searchBtnLay, searchBtnFromFilters, searchBtn);
        click(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search = MarksPresenter.this.searchText.getText().toString().trim();
                BaseActivity.hideKeyboard(activity, MarksPresenter.this.searchText);
                reload();
            }
        }, searchBtnDefaultLayout, searchBtnDefault);
        click(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search = "";
                MarksPresenter.this.searchText.setText("");
                showSearch(false);
                reload();
            }
        }, searchCloseLay, searchClose);
        click(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onlyFavorites = !onlyFavorites;
                reload();
            }
        }, favoriteLayout, favoriteImg);
        click(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reminderFilterValue = 2;
                setupFilters();
                reload();
            }
        }, alarmsLayout);
        click(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showActiveReminders = false;
                reminderFilterValue = 0;
                setupFilters();
                reload();
            }
        }, noMarksReminderButtonHide);
        if (noMarksReminderButtonHide != null) {
            noMarksReminderButtonHide.setText("Показать все");
        }

        adapter = new MarkListAdapter(activity, marks, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = v.getTag();
                if (tag instanceof MarkItem) {
                    ElementMarksController.showMarkMenu(activity, v, (MarkItem) tag, new Runnable() {
                        @Override
                        public void run() {
                            reload();
                        }
                    });
                }
            }
        }, new MarkListAdapter.MarkClickListener() {
            @Override
            public void onMarkSelected(MarkItem item) {
                ElementMarksController.openMark(activity, item, "all_marks", search);
            }
        }, new MarkListAdapter.MarkClickListener() {
            @Override
            public void onMarkSelected(MarkItem item) {
                // Иконка строки открывает пометки ее элемента
                if (item.element != null) {
                    BaseActivity.openElementMarks(activity, item.element, false);
                }
            }
        }, null, null, null, this, false);
        if (totalList != null) {
            totalList.setAdapter(adapter);
        }
        showSearch(false);
        reload();
    }

    private static void click(View.OnClickListener l, View... views) {
        for (View v : views) {
            if (v != null) {
                v.setOnClickListener(l);
            }
        }
    }

    private void setupFilters() {
        ElementMarksController.setupColorFilter(activity, colorFilter, colorFilterValue, new ElementMarksController.FilterListener() {
            @Override
            public void onFilter(int value) {
                colorFilterValue = value;
                reload();
            }
        });
        ElementMarksController.setupReminderFilter(activity, reminderFilter, reminderFilterValue, new ElementMarksController.FilterListener() {
            @Override
            public void onFilter(int value) {
                reminderFilterValue = value;
                if (value != 2) {
                    showActiveReminders = false;
                }
                reload();
            }
        });
    }

    private void showSearch(boolean show) {
        if (searchLayout != null) {
            searchLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (filterLayout != null) {
            filterLayout.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /** Перечитывает пометки из базы с текущими фильтрами */
    private void reload() {
        if (activity == null) {
            return;
        }
        ArrayList<MarkItem> loaded = FavoriteStore.loadMarks(-1, -1, null, colorFilterValue, reminderFilterValue, search);
        marks.clear();
        for (MarkItem m : loaded) {
            if (!onlyFavorites || FavoriteStore.isLinked(m.serId, m.numId, m.elementType, m.elementId)) {
                marks.add(m);
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        boolean empty = marks.isEmpty();
        if (totalListLayout != null) {
            totalListLayout.setVisibility(empty ? View.GONE : View.VISIBLE);
        }
        if (noMarksLayout != null) {
            noMarksLayout.setVisibility(empty ? View.VISIBLE : View.GONE);
        }
        boolean filtered = colorFilterValue != 0 || reminderFilterValue != 0 || onlyFavorites || search.length() > 0;
        if (noMarksCaption != null) {
            noMarksCaption.setText(filtered ? "Ничего не найдено" : "Пометок пока нет");
        }
        if (noMarksReminderLayout != null) {
            noMarksReminderLayout.setVisibility(showActiveReminders ? View.VISIBLE : View.GONE);
        }
        if (noMarksReminderMessage != null) {
            noMarksReminderMessage.setText(empty ? "Сработавших напоминаний нет" : "Показаны сработавшие напоминания");
        }
        if (searchNavigationLayout != null) {
            searchNavigationLayout.setVisibility(search.length() > 0 ? View.VISIBLE : View.GONE);
        }
        if (searchNavigationText != null) {
            searchNavigationText.setText(String.format("Найдено: %d", marks.size()));
        }
        if (favoriteImg != null) {
            favoriteImg.setImageDrawable(DrawableUtils.fromKey(String.format("@drawable;vmg_favorites_star%s", onlyFavorites ? "" : "_standard")));
        }
        ElementMarksController.showAlarms(activity, alarmsLayout, alarmImage, alarmCaption, alarmAnimationLayout,
                alarmAnimationCountText, -1, -1);
    }

    public void pause() {
        paused = true;
    }

    /** Показ вкладки: перечитать базу и сверить пометки с сервером */
    public void resume() {
        paused = false;
        reload();
        if (preloaderLayout != null) {
            preloaderLayout.setVisibility(View.VISIBLE);
        }
        FavoriteStore.syncWithServer(new Runnable() {
            @Override
            public void run() {
                if (MarksPresenter.this.preloaderLayout != null) {
                    MarksPresenter.this.preloaderLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /** 64/65 - пометки изменились: перечитать (на паузе - при возврате) */
    public boolean onMessage(Message msg) {
        if (msg.what == FavoriteStore.MSG_MARK_CHANGED || msg.what == FavoriteStore.MSG_MARKS_SYNCED) {
            if (!paused) {
                reload();
            }
            return true;
        }
        return false;
    }

    public void release() {
        if (totalList != null) {
            totalList.setAdapter(null);
        }
        marks.clear();
        adapter = null;
        activity = null;
    }
}
