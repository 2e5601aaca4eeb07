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
 * Operations on contacts and groups: add, move or remove a user; move, rename or delete a group; join or
 * leave an entity.
 * <br>Each goes to the server in the background; its answer, the new contact list, is stored in the local
 * database (ContactsCache) and RM_CONTACTLIST_CHANGED (63) goes to every screen. The owner (a screen's
 * Handler) gets message 15 with an OperationResult: status 0 means done.
 */
public class ContactActions {

    public static final int RM_OPERATION_RESULT = 15;
    public static final int RM_CONTACTLIST_CHANGED = 63;

    public static PendingContactOperation removeUserFromGroup(Element user, Element group, Handler owner, Runnable onDone) {
        return send(owner, onDone, "/api/contacts/remove", "user", id(user), "group", id(group));
    }

    public static PendingContactOperation removeFromContacts(Element user, Element group, Handler owner, Runnable onDone) {
        return removeUserFromGroup(user, group, owner, onDone);
    }

    /**
     * @param up     true towards the start, false towards the end
     * @param toEdge true to the very start (end), false by one place
     */
    public static PendingContactOperation move(Element group, boolean up, boolean toEdge, Handler owner, Runnable onDone) {
        return send(owner, onDone, "/api/contacts/group/move", "group", id(group),
                "up", up ? "1" : "0", "edge", toEdge ? "1" : "0");
    }

    /** Deletes the group with its users. */
    public static PendingContactOperation deleteGroup(Element group, Handler owner, Runnable onDone) {
        return send(owner, onDone, "/api/contacts/group/delete", "group", id(group));
    }

    public static PendingContactOperation renameGroup(Element group, String name, Handler owner, Runnable onDone) {
        return send(owner, onDone, "/api/contacts/group/rename", "group", id(group), "name", name);
    }

    /** The new group goes to the end of the list. */
    public static PendingContactOperation createGroup(String name, Handler owner, Runnable onDone) {
        return send(owner, onDone, "/api/contacts/group/create", "name", name);
    }

    /** from null: out of every group */
    public static PendingContactOperation moveToGroup(Element user, Element from, Element to, Handler owner, Runnable onDone) {
        return send(owner, onDone, "/api/contacts/move", "user", id(user), "from", id(from), "group", id(to));
    }

    /** from null: out of every group */
    public static PendingContactOperation moveToNewGroup(Element user, Element from, String name, Handler owner, Runnable onDone) {
        return send(owner, onDone, "/api/contacts/move", "user", id(user), "from", id(from), "name", name);
    }

    /** A user already in another group ends up in both. */
    public static PendingContactOperation addToGroup(Element user, Element group, Handler owner, Runnable onDone) {
        return send(owner, onDone, "/api/contacts/add", "user", id(user), "group", id(group));
    }

    public static PendingContactOperation addToNewGroup(Element user, String name, Handler owner, Runnable onDone) {
        return send(owner, onDone, "/api/contacts/add", "user", id(user), "name", name);
    }

    /**
     * Joining an entity brings its members into the contacts as a group.
     *
     * @param subscribe subscribe to the entity's channel afterwards
     */
    public static PendingContactOperation joinEntity(Element entity, boolean join, boolean subscribe, Handler owner, Runnable onDone) {
        return send(owner, onDone, "/api/entities/join", "entity", id(entity),
                "join", join ? "1" : "0", "subscribe", subscribe ? "1" : "0");
    }

    private static String id(Element element) {
        return element != null ? String.valueOf(element.getId()) : "";
    }

    /**
     * Runs the request in the background; on the answer updates the database and tells the screens and the owner.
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
     * @param params form parameters: name, value, ...
     * @return the answer's body
     */
    static String post(String path, String... params) throws Exception {
        return HttpConfigurer.post(ServerConfig.getBaseUrl() + path, params);
    }
}
