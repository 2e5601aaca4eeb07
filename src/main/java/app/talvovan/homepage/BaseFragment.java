/*
 * Base for the app's fragments that links the Android lifecycle to app services. registerRequest
 * fills a registration set that restoreRegistrations replays once per start or resume and onPause
 * unregisters. The registrationsActive flag keeps onStart followed by onResume from registering
 * twice. On pause, pendingTasks are unsubscribed from ContactsEventSender and tagMap is passed to
 * BaseActivity.clearTags and dropped. A global-layout listener on the root view turns height
 * changes into keyboard shown and hidden callbacks. A state bundle given to setSavedState is
 * applied once at the next onResume, and outgoing state goes through saveViewState.
 */
package app.talvovan.homepage;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import model.Element;
import helpers.SystemHelper;
import utils.AnimationHelper;
import app.animation.AppLog;
import app.animation.ContactsEventSender;
import app.animation.ScreenUtils;
import app.animation.SessionTracker;
import app.animation.TaskTracker;
import app.animation.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import ru.talvovan.app_288000054413.ApplicationCustom;
import ru.talvovan.app_288000054413.BaseActivity;
import ru.talvovan.app_288000054413.NotificationResponseActivity;

/**
 * Base for the app's fragments. Session and observer registrations are re-registered in onStart,
 * or in onResume after a pause, and dropped in onPause. Event subscriptions live between onResume
 * and onPause. The class also
 * tracks the soft keyboard and routes task results addressed to getMessageTarget().
 */
public class BaseFragment extends Fragment implements Handler.Callback {
    protected boolean keepState = false; // true - если при онстоп/онпауз не надо делать notifyHostVisibility(false)
    /**
     * Changed by the layout listener only on a transition. It is reset to false on pause and stop,
     * so the next detected keyboard fires onKeyboardShown again.
     */
    public boolean keyboardVisible = false;
    private View rootView = null;
    /**
     * True only between onResume and onPause.
     */
    public boolean resumed = false;
    public boolean notificationsEnabled = true; // false - не вызывать dispatchNotifications в onStart/onResume
    public boolean notificationsSilent = true; // передается в dispatchNotifications

    /**
     * Created lazily once and reused, so the same instance can later be removed from the view tree
     * observer.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;
    /**
     * Each pair holds an event flag and a task. onResume passes them to
     * ContactsEventSender.subscribe and onPause to unsubscribe.
     */
    private ArrayList<Pair<Integer, Runnable>> pendingTasks = null; // подписки, активные между onResume и onPause

    private Set<SessionTracker.ClientRegistration> clientRegistrations; // сессии
    private Set<SessionTracker.ObserverRegistration> observerRegistrations; // подписка на события
    private HashMap<Integer, HashSet<Object>> tagMap = null; // объекты по типам, очищаются в onPause

    /**
     * Weak, so the fragment does not keep its layout alive. getCachedView returns null once the
     * view has been collected or after onDestroyView.
     */
    private WeakReference<View> cachedViewRef = null;

    public interface Action {
        void run();
    }

    public interface StringCallback {
        void accept(String value);
    }

    private Action actionCallback = null;
    private StringCallback textCallback = null;

    private boolean paused = false;
    private boolean ignoreNextStop = false; // игнорировать один раз (hideKeyboard)
    /**
     * Example: onStart registers and sets this flag, so the onResume that follows skips
     * registering. onPause clears it, so the next onResume registers again. onStop leaves it
     * unchanged.
     */
    private boolean registrationsActive = false;

    /**
     * Set by setSavedState and handed to applySavedState at the next onResume, then cleared, so a
     * second resume passes null.
     */
    private Bundle savedState = null;
    /**
     * Result of restoreState in onCreate. It stays false unless a subclass overrides restoreState.
     */
    private boolean hasRestoredState = false;

    /**
     * Записать сохраненное состояние фрагмента
     *
     * @param state - объект с записанными в нем значениями
     */
    protected void applySavedState(Bundle state) {
        // Do nothing
    }

    /**
     * Очистить сохраненное состояние фрагмента
     */
    private void clearSavedState() {
        savedState = null;
    }

    /**
     * Вернуть читаемое описание фрагмента
     *
     * @param fragment - фрагмент
     * @return - описание фрагмента
     */
    public static String describeFragment(Fragment fragment) {
        // Returns a fixed text for null instead of throwing.
        if (fragment == null) {
            return "fragment_is_null";
        }

        // BaseFragment subclasses answer through describe(), which defaults to toString().
        return fragment instanceof BaseFragment
                ? ((BaseFragment) fragment).describe()
                : fragment.toString();
    }

    /**
     * Переключить слушатель появления клавиатуры на экране
     *
     * @param listen - true - подключить слушатель, false - отключить слушатель
     */
    private void toggleKeyboardListener(boolean listen) {
        // Created on the first call even when rootView is still null, so it can be attached later.
        if (layoutListener == null) {
            layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // слушатель срабатывает до построения вью
                    if (rootView == null) {
                        return;
                    }

                    // сравниваем высоту вьюхи с высотой экрана
                    int heightDiff = rootView.getRootView().getHeight()
                                     - rootView.getHeight();

                    // Example: if the threshold comes to 600 px, a window root 2400 px tall
                    // holding a 1500 px view gives a difference of 900, so the keyboard counts as
                    // shown. A difference of 400 counts as hidden.
                    if (heightDiff > ViewUtils.dpToPx(200.0F, ApplicationCustom.getAppContext())) { // если высота разнится болше чем на 200dp - значит появилась клава
                        // Callbacks fire only on a change of state, never on repeated layouts in
                        // the same state.
                        if (keyboardVisible) { // клава уже была показана
                            return;
                        }

                        onKeyboardShown(heightDiff);
                        keyboardVisible = true;
                    } else {
                        if (!keyboardVisible) { // клавы не было и сейчас она пока не появилась
                            return;
                        }

                        onKeyboardHidden(heightDiff);
                        keyboardVisible = false;
                    }
                }
            };
        }

        // Without a root view (before onViewCreated or after onDestroyView), nothing is added or
        // removed.
        if (rootView != null && null != layoutListener) {
            if (listen) {
                rootView.getViewTreeObserver()
                        .addOnGlobalLayoutListener(layoutListener);
            } else {
                // removeOnGlobalLayoutListener exists from API 16. Older platforms only have the
                // deprecated removeGlobalOnLayoutListener.
                if (SystemHelper.isSdkAtLeast(16)) {
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                } else {
                    rootView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
                }
            }
        }
    }

    /**
     * Undoes what onResume and onStart set up: hides the fragment from the host, unsubscribes
     * event tasks, clears tags, unregisters sessions and observers, then hides the keyboard.
     */
    @Override
    public void onPause() {
        paused = true;
        AppLog.event("EVENT", "onPause:" + this);

        resumed = false;
        if (!keepState) {
            notifyHostVisibility(false);
        }
        runPendingTasks(false);
        BaseActivity.clearTags(tagMap, "bf.onpause");
        tagMap = null;

        registrationsActive = false;
        if (clientRegistrations != null) {
            for (SessionTracker.ClientRegistration reg : clientRegistrations) {
                if (reg == null) {
                    continue;
                }
                SessionTracker.unregisterClient(reg.element, reg.requestCode, -1);
            }
        }

        if (observerRegistrations != null) {
            for (SessionTracker.ObserverRegistration reg : observerRegistrations) {
                if (reg == null) {
                    continue;
                }
                SessionTracker.unregisterObserver(reg.getObserver(), reg.id, reg.extra);
            }
        }

        hideKeyboard();
        ignoreNextStop = true; // чтобы onStop лишний раз не скрывать клаву еще
        TaskTracker.unregister(getMessageTarget());
        // Subclasses get a failure result on every pause, just as for a result message with a null
        // obj.
        onMessageResult(false);

        keyboardVisible = false;
        toggleKeyboardListener(false);
        super.onPause();
    }

    @Override
    public void onResume() {
        paused = false;
        AppLog.event("EVENT", "onResume:" + this);
        // super.onResume runs before anything else here, unlike onPause, which calls super last.
        super.onResume();

        SystemHelper.flush();
        // A subclass sees the pending state before registrations and event tasks become active
        // again.
        applySavedState(savedState);
        clearSavedState();

        if (notificationsEnabled) {
            NotificationResponseActivity.dispatchNotifications(getScreenName(), notificationsSilent);
        }
        resumed = true;

        AnimationHelper.reset();

        // After onStart this is a no-op. It re-registers only when a pause came between.
        restoreRegistrations();
        notifyHostVisibility(true);
        runPendingTasks(true);
        toggleKeyboardListener(true);
    }

    /**
     * Any exception from a subclass's saveViewState is dropped after the log line, so saving never
     * fails because of one.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // сохранение состояния
        try {
            AppLog.debug("BF", String.format("%s>save_state", toString()));
            saveViewState(outState);
        } catch (Exception ex) {
        }
    }

    /**
     * Записать состояние фрагмента
     */
    public void saveViewState(Bundle output) {
        // DO NOTHING
    }

    /**
     * Event tasks and the keyboard listener are not set up here. They wait for onResume.
     */
    @Override
    public void onStart() {
        paused = false;
        AppLog.event("EVENT", "onStart:" + this);
        super.onStart();

        if (notificationsEnabled) {
            NotificationResponseActivity.dispatchNotifications(getScreenName(), notificationsSilent);
        }
        AnimationHelper.reset();

        restoreRegistrations();
        notifyHostVisibility(true);
    }

    private void restoreRegistrations() {
        if (registrationsActive) {
            return;
        }
        registrationsActive = true;
        if (clientRegistrations != null) {
            for (SessionTracker.ClientRegistration reg : clientRegistrations) {
                if (reg == null) {
                    continue;
                }
                SessionTracker.registerClient(reg.element, reg.requestCode);
            }
        }

        if (observerRegistrations != null) {
            for (SessionTracker.ObserverRegistration reg : observerRegistrations) {
                if (reg == null) {
                    continue;
                }
                SessionTracker.registerObserver(reg.getObserver(), reg.id, reg.extra);
            }
        }
    }

    @Override
    public void onStop() {
        paused = true;
        AppLog.event("EVENT", "onStop:" + this);

        // A fragment that did not set keepState reports itself hidden again, even though onPause
        // already did.
        if (!keepState) {
            notifyHostVisibility(false);
        }

        // onPause sets this flag, so the usual pause-then-stop order hides the keyboard only once.
        // A stop without a preceding pause hides it here.
        if (ignoreNextStop) {
            ignoreNextStop = false;
        } else {
            // если onStop не предшествовал onPause - то скрыть клаву тут
            hideKeyboard();
        }
        keyboardVisible = false;
        toggleKeyboardListener(false);
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Set before the listener is attached, because toggleKeyboardListener does nothing without
        // a root view.
        rootView = view;
        super.onViewCreated(view, savedInstanceState);
        toggleKeyboardListener(true);
    }

    /**
     * регистрация запроса
     */
    protected void registerRequest(Element element, int requestCode) {
        // The registration is only stored here. It becomes active at the next onStart, or at the
        // next onResume after a pause.
        if (clientRegistrations == null) {
            clientRegistrations = new HashSet<>();
        }

        @SuppressWarnings("UnnecessaryLocalVariable") SessionTracker.ClientRegistration reg =
                new SessionTracker.ClientRegistration(element, requestCode, 0L, -1);
        // A registration added after the fragment has started stays inactive until the next pause
        // and resume.
        clientRegistrations.add(reg);
    }

    /**
     * diff is the pixel height difference measured when the keyboard went away.
     */
    public void onKeyboardHidden(int diff) {
    }

    /**
     * diff is the pixel height difference measured when the keyboard appeared.
     */
    public void onKeyboardShown(int diff) {
    }

    /**
     * Восстановить состояние сохраненного фрагмента
     *
     * @param savedInstanceState - объект состояния
     * @return - было ли восстановление успешным
     */
    public boolean restoreState(Bundle savedInstanceState) {
        // The default reports no restore, so hasRestoredState stays false.
        return false;
    }

    public String getScreenName() {
        // Used as the key for dispatchNotifications unless a subclass overrides it.
        return getClass().getSimpleName();
    }

    /**
     * Вернуть размер окна
     *
     * @return - размер окна
     */
    public Point getWindowSize() {
        try {
            return ScreenUtils.getWindowDisplaySize(getActivity());
        } catch (Exception ex) {
            AppLog.logException(ex);
            // A zero size on any failure, so callers must treat 0 as unknown rather than as a real
            // size.
            return new Point(0, 0);
        }
    }

    public String describe() {
        return toString();
    }

    public Handler getHandler() {
        // Null when detached (a null activity fails instanceof) or when the host is not a
        // BaseActivity.
        return getActivity() instanceof BaseActivity
                ? ((BaseActivity) getActivity()).getHandler()
                : null;
    }

    public String getMessageTarget() {
        // handleMessage compares a result's obj text with this value, so only results carrying
        // this exact text are consumed.
        return toString();
    }

    public BaseActivity getHostActivity() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return null;
        }

        return activity instanceof BaseActivity
                ? (BaseActivity) activity
                : null;
    }

    public Bundle resolveArgs(Bundle savedInstanceState) {
        // No merging: when saved state exists, the arguments are not read at all.
        return savedInstanceState != null
                ? savedInstanceState
                : getArguments();
    }

    public View getCachedView() {
        return cachedViewRef == null ? null : cachedViewRef.get();
    }

    public boolean canNavigateBack() {
        return false;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 20: { // результат работы, адресованный getMessageTarget()
                // A null obj is reported as a failure but not consumed, so callers such as
                // subclasses keep handling the message.
                if (msg.obj == null) {
                    onMessageResult(false);
                    return false;
                }

                if ((msg.obj instanceof String) == false) { // игнорировать другие сообщения
                    return false;
                }

                if (!((String) msg.obj).equals(getMessageTarget())) {
                    return false;
                }

                // An arg2 of 0 means success and any other value means failure. For example, arg2
                // = 1 gives onMessageResult(false), and the message still counts as handled.
                onMessageResult(msg.arg2 == 0);
                return true;
            }
        }
        return false;
    }

    public void hideKeyboard() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Uses the focused view's window token, so nothing is hidden when no view has focus.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Does nothing until setActionCallback has given an action.
     */
    public void invokeAction() {
        if (actionCallback != null) {
            actionCallback.run();
        }
    }

    public void onReady() {

    }

    /**
     * Does nothing until setTextCallback has given a callback.
     */
    public void notifyText(String value) {
        if (textCallback != null) {
            textCallback.accept(value);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hasRestoredState = false;

        // restoreState is asked only when the fragment is being recreated.
        if (savedInstanceState != null) {
            AppLog.debug("BF", String.format("%s>load_state", toString()));
            hasRestoredState = restoreState(savedInstanceState);
        }
    }

    /**
     * Отделить фрагмента от текущего вью
     */
    public void detachView() {
        try {
            View totalView = getCachedView();
            if (totalView == null) {
                return;
            }

            ViewGroup parent = (ViewGroup) totalView.getParent();
            if (parent != null) {
                // removeAllViews clears every child of that parent, not only this fragment's view.
                // A parent that is not a ViewGroup fails the cast and ends in the catch.
                parent.removeAllViews();
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
            AppLog.warning("BFRAGM", String.format("%s invalidateTotalView e=%s", toString(), ex.getMessage()));
        }
    }

    /**
     * Уведомить базовую активити о свернутости/развернутости фрагмента
     */
    public void notifyHostVisibility(boolean visible) {
        // Does nothing when detached or when hosted by an activity that is not a BaseActivity.
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).setFragmentVisible(this, visible);
        }
    }

    public void onMessageResult(boolean success) {
    }

    public void setActionCallback(Action action) {
        this.actionCallback = action;
    }

    public void setTextCallback(StringCallback callback) {
        this.textCallback = callback;
    }

    /**
     * Установить сохраненное состояние фрагмента
     */
    public void setSavedState(Bundle savedState) {
        this.savedState = savedState;
    }

    public void setCachedView(View view) {
        // Each call replaces the reference, and onDestroyView drops it.
        cachedViewRef = new WeakReference<>(view);
    }

    /**
     * Добавить/удалить объект с конкретным типом в очереди заданий фрагмента
     *
     * @param type - тип объекта
     * @param tag  - объект на добавление/удаление
     * @param add  - true - добавить, false - удалить
     */
    public void updateTag(int type, Object tag, boolean add) {
        // A null tag is ignored. Example: adding and then removing tag x under type 2 leaves key 2
        // mapped to an empty set. onPause drops the whole map, and the next call builds a new one.
        if (tag == null) {
            return;
        }

        if (tagMap == null) {
            tagMap = new HashMap<>();
        }

        HashSet<Object> tagSet = null;
        tagSet = tagMap.get(type);
        if (tagSet == null) {
            tagSet = new HashSet<>();
        }

        if (null != tagMap) {
            synchronized (tagMap) {
                if (add) {
                    tagSet.add(tag);
                } else {
                    tagSet.remove(tag);
                }
                // The set is put back every time, so a newly created set is stored under its type.
                tagMap.put(type, tagSet);
            }
        }
    }

    /**
     * Подписать или отписать отложенные задачи
     *
     * @param enabled - true - подписать, false - отписать
     */
    public void runPendingTasks(boolean enabled) {
        // A null or empty list subscribes or unsubscribes nothing.
        if (pendingTasks == null || pendingTasks.size() == 0) {
            return;
        }

        Iterator<Pair<Integer, Runnable>> iterator = pendingTasks.iterator();
        if (iterator == null) {
            return;
        }

        while (iterator.hasNext()) {
            Pair<Integer, Runnable> pair = iterator.next();
            if (pair == null) {
                continue;
            }

            int eventFlag = pair.first;
            Runnable task = pair.second;

            // The same pairs go to subscribe on resume and to unsubscribe on pause, so each task
            // is active only while the fragment is resumed.
            if (enabled) {
                ContactsEventSender.subscribe(eventFlag, task);
            } else {
                ContactsEventSender.unsubscribe(eventFlag, task);
            }

        }
    }

    /**
     * Уничтожить лишние данные после того, как не нужна вью
     */
    @Override
    public void onDestroyView() {
        // Dropping the cache makes the next onCreateView inflate a new layout. Clearing rootView
        // makes the keyboard listener return early.
        cachedViewRef = null;
        rootView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
