package app.animation;

import android.app.Activity;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import apps.AppModel;
import model.Element;
import ru.talvovan.app_288000054413.BaseActivity;
import ru.talvovan.app_288000054413.DialogActivity;
import ru.talvovan.app_288000054413.utils.DialogConfig;

/**
 * Действия с элементами, которые экраны вызывают из своих меню: удаление элемента-сервиса
 * (группа - тип элемента, приложение - идентификатор) из сервисов пользователя.
 */
public class ElementActionsHelper {

    /**
     * Удалить сервис у пользователя (на сервере, в фоне); когда список изменится, рассылается
     * событие 3
     *
     * @param element    элемент сервиса
     * @param activity   экран, на котором спрашивать и показывать результат
     * @param askConfirm true - сначала спросить подтверждение
     * @param title      заголовок вопроса и сообщения о результате
     * @param showResult true - показать, удален ли сервис
     */
    public static void deleteElement(final Element element, final Activity activity, boolean askConfirm,
                                     final String title, final boolean showResult) {
        if (element == null) return;
        if (askConfirm && activity instanceof AppCompatActivity) {
            String name = element.getName() != null ? element.getName() : "";
            DialogActivity.showDialog((AppCompatActivity) activity,
                    new DialogConfig(title, "Удалить «" + name + "»?", DialogConfig.BUTTON_YES, DialogConfig.BUTTON_CANCEL),
                    new DialogConfig.ConfirmListener() {
                        @Override
                        public void onResult(DialogConfig config, int result) {
                            if (result == DialogConfig.BUTTON_YES) {
                                deleteElement(element, activity, false, title, showResult);
                            }
                        }
                    }, false);
            return;
        }
        AppLog.event("ELEMENTS", "delete service " + element.getType() + ":" + element.getId());
        AppModel.removeService(element.getType(), element.getId(), new AppModel.ResultListener() {
            @Override
            public void onResult(boolean ok) {
                if (!ok) {
                    AppLog.warn("ELEMENTS", "delete failed " + element.getType() + ":" + element.getId());
                }
                if (showResult && BaseActivity.isActivityAlive(activity)) {
                    Toast.makeText(activity, title + ": " + (ok ? "сервис удален" : "не удалось удалить сервис"),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Добавить сервис канала пользователю (add) или убрать его; результат показывается, если showResult
     *
     * @param title заголовок сообщения о результате (null - имя элемента)
     */
    public static void toggleService(Element element, Activity activity, boolean add, String title, boolean showResult) {
        if (element == null) return;
        channels.ChannelHelper.setServiceAdded(element, add);
        // сервис канала у пользователя - группа (тип элемента) и приложение (его номер), как их удаляет deleteElement
        if (add) AppModel.addService(element.getType(), element.getId(), null);
        else AppModel.removeService(element.getType(), element.getId(), null);
        AppLog.event("ELEMENTS", (add ? "add" : "remove") + " channel service " + element.getType() + ":" + element.getId());
        ContactsEventSender.send(86, 0, element.getType(), element);
        if (showResult && BaseActivity.isActivityAlive(activity)) {
            Toast.makeText(activity, (title != null ? title : element.getName()) + ": " + (add ? "сервис добавлен" : "сервис убран"),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Подписаться на канал элемента (subscribe) или отписаться
     *
     * @param onDone  выполняется после смены подписки (null - ничего)
     * @param title   заголовок сообщения о результате
     * @param comment текст к сообщению о результате (null - нет)
     */
    public static void toggleSubscription(Element element, Activity activity, Runnable onDone, boolean subscribe,
                                          String title, String comment, boolean showResult) {
        if (element == null) return;
        app.talvovan.homepage.ChannelFragment.setSubscribed(element, subscribe);
        ForumRequests.sendSubscription(element.getType(), element.getId(), subscribe);
        AppLog.event("ELEMENTS", (subscribe ? "subscribe " : "unsubscribe ") + element.getType() + ":" + element.getId());
        ContactsEventSender.send(86, 0, element.getType(), element);
        if (onDone != null) onDone.run();
        if (showResult && BaseActivity.isActivityAlive(activity)) {
            Toast.makeText(activity, title + ": " + (subscribe ? "подписка оформлена" : "подписка отменена")
                    + (comment != null ? " " + comment : ""), Toast.LENGTH_SHORT).show();
        }
    }
}
