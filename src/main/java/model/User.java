package model;

import java.util.HashMap;

/**
 * Пользователь на экране профиля (OtherUserActivity): элемент типа 2 с общими счётчиками
 * непрочитанных сообщений по пользователям.
 */
public class User extends app.element.TalvovanUser {
    /** Непрочитанные сообщения в диалогах с пользователями */
    public static final HashMap<Element, Integer> unreadMessageCounts = new HashMap<>();

    public User(int id) {
        super(id);
    }
}
