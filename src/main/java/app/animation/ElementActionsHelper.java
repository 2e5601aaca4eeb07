/*
 * Removes a service element from the user, adds or removes a channel's service, and subscribes to
 * or unsubscribes from a channel, each called from a screen menu with an Element and the calling
 * Activity. Every action first changes local state or starts the server request, then writes an
 * AppLog event. A short Toast appears only when showResult is set and BaseActivity still reports
 * the activity alive. Only deleteElement gets a server result, through a listener; the other
 * server calls give no result back.
 */
package app.animation;

import android.app.Activity;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.talvovan.homepage.ChannelFragment;
import apps.AppModel;
import channels.ChannelHelper;
import model.Element;
import ru.talvovan.app_288000054413.BaseActivity;
import ru.talvovan.app_288000054413.DialogActivity;
import ru.talvovan.app_288000054413.utils.DialogConfig;

/**
 * Element actions the screens call from their menus: removing a service element (group is the
 * element type, app the id) from the user's services, channel services and subscriptions.
 */
public class ElementActionsHelper {

    /**
     * Removes the service from the user (on the server, in the background); event 3 goes out when
     * the list changes.
     *
     * @param activity   screen that asks and shows the result
     * @param askConfirm true to ask for confirmation first
     * @param title      title of the question and of the result message
     * @param showResult true to show whether the service was removed
     */
    public static void deleteElement(final Element element, final Activity activity, boolean askConfirm,
                                     final String title, final boolean showResult) {
        // A null element means nothing is asked, sent or shown.
        if (element == null) return;
        // The confirmation dialog needs an AppCompatActivity; with any other Activity the service
        // is removed at once, even when askConfirm is true.
        if (askConfirm && activity instanceof AppCompatActivity) {
            // A null name shows as «» in the question.
            String name = element.getName() != null ? element.getName() : "";
            DialogActivity.showDialog((AppCompatActivity) activity,
                    new DialogConfig(title, "Удалить «" + name + "»?", DialogConfig.BUTTON_YES, DialogConfig.BUTTON_CANCEL),
                    new DialogConfig.ConfirmListener() {
                        @Override
                        public void onResult(DialogConfig config, int result) {
                            if (result == DialogConfig.BUTTON_YES) {
                                // Calling again with askConfirm false skips the dialog and goes
                                // straight to removal; Cancel does nothing.
                                deleteElement(element, activity, false, title, showResult);
                            }
                        }
                    }, false);
            // Without this return the service would be removed before the user answers.
            return;
        }
        AppLog.event("ELEMENTS", "delete service " + element.getType() + ":" + element.getId());
        // The service is addressed by the element's type and id; the listener gets ok from
        // AppModel, possibly after the screen has closed.
        AppModel.removeService(element.getType(), element.getId(), new AppModel.ResultListener() {
            @Override
            public void onResult(boolean ok) {
                if (!ok) {
                    AppLog.warn("ELEMENTS", "delete failed " + element.getType() + ":" + element.getId());
                }
                // The callback may arrive after the activity closed, so the Toast is shown only
                // while it is alive; a failure is logged either way.
                if (showResult && BaseActivity.isActivityAlive(activity)) {
                    Toast.makeText(activity, title + ": " + (ok ? "сервис удален" : "не удалось удалить сервис"),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Adds the channel's service to the user, or removes it; shows the result if showResult.
     *
     * @param title title of the result message (null: the element's name)
     */
    public static void toggleService(Element element, Activity activity, boolean add, String title, boolean showResult) {
        if (element == null) return;
        // Local channel state changes first, whatever the server later does; the server call
        // passes a null listener, so its result is not checked.
        ChannelHelper.setServiceAdded(element, add);
        // the user's channel service is group (element type) and app (its id), as deleteElement removes it
        if (add) AppModel.addService(element.getType(), element.getId(), null);
        else AppModel.removeService(element.getType(), element.getId(), null);
        AppLog.event("ELEMENTS", (add ? "add" : "remove") + " channel service " + element.getType() + ":" + element.getId());
        // Listeners are notified with the element at once, without waiting for the server.
        ContactsEventSender.send(86, 0, element.getType(), element);
        if (showResult && BaseActivity.isActivityAlive(activity)) {
            // A null title falls back to the element's name.
            Toast.makeText(activity, (title != null ? title : element.getName()) + ": " + (add ? "сервис добавлен" : "сервис убран"),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Subscribes to the element's channel, or unsubscribes.
     *
     * @param onDone  run after the subscription changes, or null
     * @param title   title of the result message
     * @param comment text added to the result message, or null
     */
    public static void toggleSubscription(Element element, Activity activity, Runnable onDone, boolean subscribe,
                                          String title, String comment, boolean showResult) {
        if (element == null) return;
        // The fragment's subscribed state changes together with the request;
        // ForumRequests.sendSubscription runs it in the background and only logs a failure.
        ChannelFragment.setSubscribed(element, subscribe);
        ForumRequests.sendSubscription(element.getType(), element.getId(), subscribe);
        AppLog.event("ELEMENTS", (subscribe ? "subscribe " : "unsubscribe ") + element.getType() + ":" + element.getId());
        ContactsEventSender.send(86, 0, element.getType(), element);
        // onDone runs as soon as the request is started, not after the server confirms it.
        if (onDone != null) onDone.run();
        if (showResult && BaseActivity.isActivityAlive(activity)) {
            // With comment "x" the message ends in "подписка оформлена x"; a null comment adds
            // nothing.
            Toast.makeText(activity, title + ": " + (subscribe ? "подписка оформлена" : "подписка отменена")
                    + (comment != null ? " " + comment : ""), Toast.LENGTH_SHORT).show();
        }
    }
}
