/*
 * Builds a forwarded message's author from the locally known user with that id, then overrides the
 * name with the one from the message.
 */
package app.model;

import model.ElementFactory;
import model.User;

/**
 * The author of a forwarded message: the user as known here, with the name from the message.
 */
public class ChatUser extends User {

    public ChatUser(int id, String name) {
        super(id);
        copyFrom(ElementFactory.get(id, TYPE_USER));
        setName(name);
    }
}
