package app.animation;

/**
 * Действие на экране, о котором узнают другие экраны (например, развернуто длинное сообщение):
 * рассылается событием приложения (ContactsEventSender).
 */
public class ActionDispatcher {

    /**
     * @param action код события (what)
     * @param kind   вид действия (arg1)
     * @param target элемент, к которому оно относится (arg2)
     * @param data   данные действия (obj)
     */
    public static void dispatch(int action, int kind, int target, Object data) {
        ContactsEventSender.send(action, kind, target, data);
    }
}
