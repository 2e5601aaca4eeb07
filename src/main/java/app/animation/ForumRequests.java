/*
 * Builds the URL of a feed message page and sends fire-and-forget POSTs for read marks, read
 * tracking and channel subscriptions. It also turns one JSON item of a message page into a
 * ForumMessage. Every POST goes through HttpConfigurer.post on a new thread, so callers never wait
 * and never learn of a failure, which only reaches AppLog. parseMessage reads each field with a
 * default, so absent keys still leave usable values.
 */
package app.animation;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import app.adapter.ForumMessage;

/**
 * Feed and channel requests to the server: message page addresses, and parsing a message of an
 * answer ({status, error_text, is_end, items:[...]}).
 */
public class ForumRequests {

    /**
     * Null becomes "" before encoding; the catch cannot fire in practice, because UTF-8 is always
     * supported.
     */
    private static String enc(String s) {
        try {
            return URLEncoder.encode(s != null ? s : "", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * A message page of feed forumKey ("type:id"), newest first.
     *
     * @param skip   how many messages of time before are already here and skipped
     * @param before time (unix, s): no message newer than it
     */
    public static String buildUrl(String forumKey, int count, int skip, long before) {
        // Locale.ROOT keeps the numbers in ASCII digits; forumKey "3:15" goes out as forum=3%3A15.
        return String.format(Locale.ROOT, "%s/api/forum/messages?forum=%s&count=%d&skip=%d&before=%d",
                ServerConfig.getBaseUrl(), enc(forumKey), count, skip, before);
    }

    /**
     * Marks the feed read on the server, in the background.
     *
     * @param forumKey the feed, null - every feed the user is subscribed to
     * @param upTo     messages up to this number are read, 0 - all
     */
    public static void markRead(final String forumKey, final int upTo) {
        // Runs on its own thread because the network call blocks; nothing is returned to the
        // caller.
        new Thread(() -> {
            try {
                // upTo 0 passes a null num, which HttpConfigurer.post writes as "num=" with an
                // empty value; a null forumKey goes out the same way as "forum=".
                HttpConfigurer.post(ServerConfig.getBaseUrl() + "/api/forum/read", "forum", forumKey,
                        "num", (upTo > 0) ? String.valueOf(upTo) : null);
            } catch (Exception e) {
                AppLog.warn("FORUMS", "read " + forumKey + " > " + e.getMessage());
            }
        }).start();
    }

    /** Turns read tracking of feed forumKey on the server on or off, in the background. */
    public static void sendReadTracking(String forumKey, boolean on) {
        postInBackground("/api/forum/tracking", "forum", forumKey, "on", on ? "1" : "0");
    }

    /** Subscribes to the channel or unsubscribes on the server, in the background. */
    public static void sendSubscription(int type, int id, boolean subscribe) {
        // type 2, id 7 and subscribe true post type=2&id=7&subscribe=1.
        postInBackground("/api/channels/subscribe", "type", String.valueOf(type), "id", String.valueOf(id), "subscribe", subscribe ? "1" : "0");
    }

    /**
     * params are name, value pairs as HttpConfigurer.post expects; any exception is logged with
     * the path and then dropped.
     */
    private static void postInBackground(final String path, final String... params) {
        new Thread(() -> {
            try {
                HttpConfigurer.post(ServerConfig.getBaseUrl() + path, params);
            } catch (Exception e) {
                AppLog.warn("FORUMS", path + " > " + e.getMessage());
            }
        }).start();
    }

    /** A message from an element of items; null without a message number. */
    public static ForumMessage parseMessage(JSONObject o, String forumKey) {
        int num = JsonUtils.getInt(o, "num_id", -1);
        // An item without num_id gets the default -1 and is skipped by returning null.
        if (num < 0) return null;
        ForumMessage m = new ForumMessage();
        m.forumKey = forumKey;
        // The one number fills id, numId and objectType alike.
        m.id = m.numId = m.objectType = num;
        // ser_id falls back to the message number when it is absent.
        m.serId = m.elementId = JsonUtils.getInt(o, "ser_id", num);
        m.timestamp = JsonUtils.getInt(o, "created", 0);
        // created is in seconds; multiplying by the long 1000L avoids int overflow, so 1000000
        // becomes 1000000000 ms.
        m.date = m.timestamp * 1000L;
        m.authorId = JsonUtils.getInt(o, "author_id", 0);
        // The default is the value ForumMessage already holds, so a missing author_type keeps it.
        m.authorType = JsonUtils.getInt(o, "author_type", m.authorType);
        m.authorName = JsonUtils.getString(o, "author_name", "");
        m.gender = JsonUtils.getInt(o, "gender", 0);
        m.avatarUrl = JsonUtils.getString(o, "avatar_url", null);
        // avatarState is 0 when there is an avatar address and -1 without one.
        m.avatarState = (m.avatarUrl != null) ? 0 : -1;
        m.subject = JsonUtils.getString(o, "subject", "");
        m.text = JsonUtils.getString(o, "text", "");
        m.important = JsonUtils.getBoolean(o, "important", false);
        m.unread = JsonUtils.getBoolean(o, "unread", false);
        m.pending = JsonUtils.getBoolean(o, "pending", false);
        m.replies = JsonUtils.getInt(o, "replies", 0);
        m.edits = JsonUtils.getInt(o, "edits", 0);
        JSONArray images = JsonUtils.getArray(o, "images", new JSONArray());
        // optString turns a non-string entry into its string form and never throws.
        for (int i = 0; i < images.length(); i++) m.images.add(images.optString(i));
        JSONObject q = o.optJSONObject("quote");
        if (q != null) {
            m.quote = new ForumMessage.Quote();
            // The quote's numbers default to -1 when absent.
            m.quote.serId = JsonUtils.getInt(q, "ser_id", -1);
            m.quote.numId = JsonUtils.getInt(q, "num_id", -1);
            m.quote.authorName = JsonUtils.getString(q, "author_name", "");
            m.quote.text = JsonUtils.getString(q, "text", "");
            m.quote.date = JsonUtils.getInt(q, "created", 0) * 1000L;
        }
        JSONObject r = o.optJSONObject("reposter");
        if (r != null) {
            m.reposter = new ForumMessage.Reposter();
            m.reposter.id = JsonUtils.getInt(r, "id", 0);
            // As with author_type, a missing type keeps the Reposter's own value.
            m.reposter.type = JsonUtils.getInt(r, "type", m.reposter.type);
            m.reposter.name = JsonUtils.getString(r, "name", "");
            m.reposter.avatarUrl = JsonUtils.getString(r, "avatar_url", null);
            m.reposter.gender = JsonUtils.getInt(r, "gender", 0);
        }
        return m;
    }
}
