package app.animation;

/**
 * An action on one screen that other screens hear of (e.g. a long message expanded), sent as an
 * app event (ContactsEventSender).
 */
public class ActionDispatcher {

    /**
     * @param action event code (what)
     * @param kind   kind of action (arg1)
     * @param target element it concerns (arg2)
     * @param data   action data (obj)
     */
    public static void dispatch(int action, int kind, int target, Object data) {
        ContactsEventSender.send(action, kind, target, data);
    }
}
