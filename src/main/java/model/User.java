/*
 * A user element subtype. Its only addition is a static map of unread message counts per
 * conversation element, which the rest of the app shares.
 */
package model;

import java.util.HashMap;

import app.element.TalvovanUser;

/**
 * A user on the profile screen (OtherUserActivity): an element of type 2, with shared per-user unread counts.
 */
public class User extends TalvovanUser {
    /** unread messages in conversations with users */
    public static final HashMap<Element, Integer> unreadMessageCounts = new HashMap<>();

    public User(int id) {
        super(id);
    }
}
