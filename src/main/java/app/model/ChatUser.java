package app.model;

import model.ElementFactory;
import model.User;

/**
 * Автор пересланного сообщения: пользователь с тем, что о нем известно, и именем из сообщения.
 */
public class ChatUser extends User {

    public ChatUser(int id, String name) {
        super(id);
        copyFrom(ElementFactory.get(id, TYPE_USER));
        setName(name);
    }
}
