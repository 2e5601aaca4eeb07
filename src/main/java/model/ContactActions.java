package model;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;


import app.animation.AppLog;
import app.animation.ContactsEventSender;
import app.animation.HttpConfigurer;
import app.animation.ServerConfig;
import core.OperationResult;
import core.PendingContactOperation;

/**
 * Операции над контактами и группами: добавить, перенести, убрать пользователя, сдвинуть,
 * переименовать, удалить группу, вступить в сущность или покинуть ее.
 * <br>Каждая операция уходит на сервер в фоне; его ответ - новый список контактов - записывается
 * в локальную базу (ContactsCache), и всем экранам рассылается RM_CONTACTLIST_CHANGED (63).
 * Владелец (Handler экрана) получает сообщение 15 с OperationResult: статус 0 - выполнено.
 */
public class ContactActions {

    /** Код сообщения с результатом операции */
    public static final int RM_OPERATION_RESULT = 15;
    /** Код события "список контактов изменился" */
    public static final int RM_CONTACTLIST_CHANGED = 63;

    /** Убрать пользователя из группы */
    public static PendingContactOperation removeUserFromGroup(Element user, Element group, Handler owner, Runnable onDone) {
        return send(owner, onDone, "/api/contacts/remove", "user", id(user), "group", id(group));
    }

    /** Убрать пользователя из контактов (из его группы) */
    public static PendingContactOperation removeFromContacts(Element user, Element group, Handler owner, Runnable onDone) {
        return removeUserFromGroup(user, group, owner, onDone);
    }

    /**
     * Сдвинуть группу в списке
     *
     * @param up     true - к началу, false - к концу
     * @param toEdge true - в самое начало (конец), false - на одну позицию
     */
    public static PendingContactOperation move(Element group, boolean up, boolean toEdge, Handler owner, Runnable onDone) {
        return send(owner, onDone, "/api/contacts/group/move", "group", id(group),
                "up", up ? "1" : "0", "edge", toEdge ? "1" : "0");
    }

    /** Удалить группу вместе с ее пользователями */
    public static PendingContactOperation deleteGroup(Element group, Handler owner, Runnable onDone) {
        return send(owner, onDone, "/api/contacts/group/delete", "group", id(group));
    }

    /** Переименовать группу */
    public static PendingContactOperation renameGroup(Element group, String name, Handler owner, Runnable onDone) {
        return send(owner, onDone, "/api/contacts/group/rename", "group", id(group), "name", name);
    }

    /** Новая группа name в конце списка */
    public static PendingContactOperation createGroup(String name, Handler owner, Runnable onDone) {
        return send(owner, onDone, "/api/contacts/group/create", "name", name);
    }

    /** Перенести пользователя из группы from (null - из всех групп) в группу to */
    public static PendingContactOperation moveToGroup(Element user, Element from, Element to, Handler owner, Runnable onDone) {
        return send(owner, onDone, "/api/contacts/move", "user", id(user), "from", id(from), "group", id(to));
    }

    /** Перенести пользователя из группы from (null - из всех групп) в новую группу name */
    public static PendingContactOperation moveToNewGroup(Element user, Element from, String name, Handler owner, Runnable onDone) {
        return send(owner, onDone, "/api/contacts/move", "user", id(user), "from", id(from), "name", name);
    }

    /** Добавить пользователя в группу; если он уже в другой группе - он будет в обеих */
    public static PendingContactOperation addToGroup(Element user, Element group, Handler owner, Runnable onDone) {
        return send(owner, onDone, "/api/contacts/add", "user", id(user), "group", id(group));
    }

    /** Добавить пользователя в новую группу name */
    public static PendingContactOperation addToNewGroup(Element user, String name, Handler owner, Runnable onDone) {
        return send(owner, onDone, "/api/contacts/add", "user", id(user), "name", name);
    }

    /**
     * Вступить в сущность (ее участники появятся группой в контактах) или покинуть ее
     *
     * @param subscribe подписка на канал сущности после операции
     */
    public static PendingContactOperation joinEntity(Element entity, boolean join, boolean subscribe, Handler owner, Runnable onDone) {
        return send(owner, onDone, "/api/entities/join", "entity", id(entity),
                "join", join ? "1" : "0", "subscribe", subscribe ? "1" : "0");
    }

    private static String id(Element element) {
        return element != null ? String.valueOf(element.getId()) : "";
    }

    /**
     * Запустить запрос в фоне; по ответу обновить базу, известить экраны и владельца
     */
    private static PendingContactOperation send(final Handler owner, final Runnable onDone,
                                                final String path, final String... params) {
        final PendingContactOperation op = new PendingContactOperation(path, owner);
        AppLog.log("CONTACTS", "start " + op);
        new Thread(new Runnable() {
            @Override
            public void run() {
                int status = 0;
                try {
                    ContactsCache.store(post(path, params));
                    ContactsEventSender.send(RM_CONTACTLIST_CHANGED, 0, ContactsCache.GROUP_TYPE, null);
                } catch (Exception ex) {
                    AppLog.error("CONTACTS", op + " failed: " + ex.getMessage());
                    status = 1;
                }
                if (owner != null) {
                    Message.obtain(owner, RM_OPERATION_RESULT, new OperationResult(op.id, owner, status)).sendToTarget();
                }
                if (status == 0 && onDone != null) {
                    new Handler(Looper.getMainLooper()).post(onDone);
                }
            }
        }, "contact-op-" + op.id).start();
        return op;
    }

    /**
     * POST-запрос к серверу с параметрами формы (имя, значение, ...)
     *
     * @return тело ответа
     */
    static String post(String path, String... params) throws Exception {
        return HttpConfigurer.post(ServerConfig.getBaseUrl() + path, params);
    }
}
