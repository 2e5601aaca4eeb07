/*
 * Each ChatMessage holds one message's server fields plus display state the list adapter fills in,
 * while the static methods talk to the server. All requests but delete go through request(), which
 * runs them on one shared single-thread executor and posts the result or error to the main looper,
 * so callbacks arrive on the UI thread in submission order. fromJson turns each server object into
 * a message, and markGroups then sets date rows and run starts on a time-ordered list. delete uses
 * the same executor but reports failures only to the log.
 */
package app.adapter;

import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.animation.AppLog;
import app.animation.HttpConfigurer;
import app.animation.ServerConfig;
import app.core.Account;
import app.core.Elements;
import app.model.ChatUser;
import model.Element;
import store.UserMessages;

/**
 * A message of a conversation (row of MessageListAdapter) and the conversation requests to the server.
 * <br>A message is a (ser, num) pair: ser is the sender, num the message's number on the server.
 * Requests run one at a time in call order (a send or delete and the feed read after it never
 * overtake each other); answers arrive on the main thread.
 */
public class ChatMessage {
    /**
     * fromJson never yields QUEUED: it maps "rejected" and "blocked" and treats every other status
     * string as SENT.
     */
    public static final int STATUS_SENT = 0;
    /** Waiting to be sent: the server has not accepted it yet. */
    public static final int STATUS_QUEUED = 1;
    public static final int STATUS_REJECTED = 2;
    public static final int STATUS_BLOCKED = 3;

    /** Attached file (from the text's [files_json] block). */
    public static class Attachment {
        public String fileName;
        public String fileUrl;
        public String infoUrl;
        public String extension;
        public String deleteUrl;
        public int fileSize;
    }

    /** A request's answer on the main thread: the result, or an error (result == null). */
    public interface Callback<T> {
        void onResult(T result, Exception error);
    }

    /**
     * ownerId and localId hold the server's ser and num, the pair delete sends and isPinned looks
     * up.
     */
    public int ownerId;
    public int localId;
    public int senderId;
    /** The other party. */
    public int peerId;
    public String peerName;
    /** Unread in the conversation (row of the messages tab). */
    public int unreadCount;
    public String text = "";
    /** Send time, unix seconds. */
    public int sendTime;
    public int status = STATUS_SENT;
    /** Number on the server; -1 until the server gives one. */
    public int serverIndex = -1;
    public boolean outgoing;
    public boolean read = true;
    public boolean highlighted;
    /** First of a run of messages in one direction. */
    public boolean firstInGroup;
    /** A date row above the message (first of the day). */
    public boolean showDate;
    /** Author of a forwarded message; null if not forwarded. */
    public Element originalAuthor;
    public int originalSendDate;

    // Parsed text and sizes that MessageListAdapter keeps
    public SpannableStringBuilder formattedText;
    public SpannableStringBuilder quoteText;
    public Element quoteSender;
    public Elements.ElementRef quoteRef;
    public int quoteTime = -1;
    public boolean attachmentsOnly;
    public boolean hasImages;
    public ArrayList<Attachment> attachments;
    public ArrayList<String> imageUrls;
    public int pendingLinkCount;
    public int contentWidth;
    public int minContentWidth;
    public int lineCount = -1;
    public int lastLineWidth = -1;
    public boolean expanded;
    public boolean collapsible;
    public boolean showFull;

    /**
     * Static and shared by every message, so each task waits behind any slow request before it.
     */
    private static final ExecutorService requests = Executors.newSingleThreadExecutor();
    /**
     * Callbacks are posted here so they run on the main thread and may touch views.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());

    public boolean isQueued() {
        return status == STATUS_QUEUED;
    }

    public boolean isRejected() {
        return status == STATUS_REJECTED;
    }

    public boolean isBlocked() {
        return status == STATUS_BLOCKED;
    }

    /** Incoming and unread when the conversation was opened. */
    public boolean isNew() {
        return !outgoing && !read;
    }

    /** Pinned in favorites. */
    public boolean isPinned() {
        return UserMessages.isFavorite(123, ownerId, localId);
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public boolean isForwarded() {
        return originalAuthor != null;
    }

    public void setContentWidth(int width) {
        contentWidth = width;
    }

    /** Lines on screen: a collapsed long message shows 10. */
    public int displayedLineCount() {
        // E.g. 25 lines, collapsible and not expanded, give 10; a 7-line message stays 7 because
        // of the min.
        return (collapsible && !expanded && !showFull) ? Math.min(lineCount, 10) : lineCount;
    }

    public String statusImage() {
        String name = isQueued() ? "vmg_status_message_queued"
                : isRejected() ? "vmg_status_message_rejected" : "vmg_status_message_sent";
        // Blocked messages get the sent icon, since only queued and rejected are checked.
        return "@drawable;" + name;
    }

    /** Send time as "HH:mm", or "dd.MM.yyyy" for the date row. */
    public String formatTime(boolean date) {
        // A new formatter on every call, in the default locale and time zone; seconds are widened
        // to long before multiplying so the milliseconds do not overflow int.
        return new SimpleDateFormat(date ? "dd.MM.yyyy" : "HH:mm", Locale.getDefault())
                .format(new Date(sendTime * 1000L));
    }

    /**
     * Deletes the message on the server (queued, so a feed read after it no longer has it).
     * False if the message is not on the server yet.
     */
    public boolean delete() {
        // A negative serverIndex means the server has not numbered the message, so there is
        // nothing to delete.
        if (serverIndex < 0) return false;
        final String ser = String.valueOf(ownerId), num = String.valueOf(localId);
        requests.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Failures are only logged; the caller has already got true and is not told.
                    HttpConfigurer.post(url("/api/messages/delete"), "ser", ser, "num", num);
                } catch (Exception e) {
                    AppLog.error("CHAT", "delete failed: " + e.getMessage());
                }
            }
        });
        return true;
    }

    /** Message from the server's answer, in the conversation with peerId. */
    public static ChatMessage fromJson(JSONObject o, int peerId) {
        ChatMessage m = new ChatMessage();
        m.ownerId = o.optInt("ser");
        m.localId = o.optInt("num");
        // A message from the server already has its number, so serverIndex equals num and delete()
        // accepts it.
        m.serverIndex = m.localId;
        m.senderId = o.optInt("sender");
        m.peerId = peerId;
        // Direction comes from comparing the sender with the current account's id.
        m.outgoing = m.senderId == Account.currentUserId();
        m.text = o.optString("text", "");
        m.sendTime = o.optInt("time");
        // A missing read flag counts as read, so isNew is false unless the server says otherwise.
        m.read = o.optBoolean("read", true);
        String status = o.optString("status", "sent");
        m.status = "rejected".equals(status) ? STATUS_REJECTED : "blocked".equals(status) ? STATUS_BLOCKED : STATUS_SENT;
        int from = o.optInt("forwarded_from");
        // A zero or missing forwarded_from means not forwarded: originalAuthor stays null and
        // isForwarded is false.
        if (from > 0) {
            m.originalAuthor = new ChatUser(from, o.optString("forwarded_name", null));
            m.originalSendDate = o.optInt("forwarded_time");
        }
        return m;
    }

    /** Sets the date rows and run starts; the list is by time, oldest first. */
    public static void markGroups(List<ChatMessage> list) {
        ChatMessage prev = null;
        for (ChatMessage m : list) {
            // Days are compared as dd.MM.yyyy strings, so 23:59 followed by 00:01 on the next day
            // starts a date row.
            m.showDate = prev == null || !prev.formatTime(true).equals(m.formatTime(true));
            // prev is non-null here: for the first message showDate is true, which short-circuits
            // the ||.
            m.firstInGroup = m.showDate || prev.outgoing != m.outgoing;
            prev = m;
        }
    }

    /** The last count messages with peerId, oldest first. */
    public static void loadDialog(final int peerId, final int count, Callback<ArrayList<ChatMessage>> callback) {
        request(callback, () -> {
            JSONArray arr = new JSONObject(HttpConfigurer.get(url("/api/messages?user=" + peerId + "&count=" + count)))
                    .getJSONArray("messages");
            ArrayList<ChatMessage> list = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) list.add(fromJson(arr.getJSONObject(i), peerId));
            // Groups are marked on the request thread, before the list reaches the main thread.
            markGroups(list);
            return list;
        });
    }

    /** The user's conversations: the last message of each, with the peer and the unread count. */
    public static void loadConversations(Callback<ArrayList<ChatMessage>> callback) {
        request(callback, () -> {
            JSONArray arr = new JSONObject(HttpConfigurer.get(url("/api/messages/dialogs"))).getJSONArray("dialogs");
            ArrayList<ChatMessage> list = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                // Each dialog's last message is parsed as part of the conversation with user_id; a
                // missing "last" or "user_id" throws and the whole load ends with an error.
                ChatMessage m = fromJson(o.getJSONObject("last"), o.getInt("user_id"));
                m.peerName = o.optString("name", "");
                m.unreadCount = o.optInt("unread");
                list.add(m);
            }
            return list;
        });
    }

    /** Sends text and a file (data null: none) to peerId; answers the accepted message. */
    public static void send(final int peerId, final String text, final String fileName, final byte[] data,
                            Callback<ChatMessage> callback) {
        request(callback, () -> {
            // File bytes travel as Base64 without line breaks in a form field; no data gives an
            // empty string, as a null file name does below.
            String file = data != null ? Base64.encodeToString(data, Base64.NO_WRAP) : "";
            // The server's reply object is parsed as the accepted message.
            return fromJson(new JSONObject(HttpConfigurer.post(url("/api/messages/send"), "user", String.valueOf(peerId),
                    "text", text, "file_name", fileName != null ? fileName : "", "file_data", file)), peerId);
        });
    }

    public static void markRead(final int peerId) {
        // No callback: the result and any error are dropped after logging.
        request(null, () -> HttpConfigurer.post(url("/api/messages/read"), "user", String.valueOf(peerId)));
    }

    private interface Request<T> {
        T run() throws Exception;
    }

    private static <T> void request(final Callback<T> callback, final Request<T> request) {
        // The callback is posted even on failure, with a null result, so callers must check the
        // error first.
        requests.execute(() -> {
            T result = null;
            Exception error = null;
            try {
                result = request.run();
            } catch (Exception e) {
                AppLog.error("CHAT", "request failed: " + e.getMessage());
                error = e;
            }
            final T r = result;
            final Exception err = error;
            // A null callback skips posting, so fire-and-forget requests still run in queue order.
            if (callback != null) main.post(() -> callback.onResult(r, err));
        });
    }

    private static String url(String path) {
        // The base URL is read anew for every request.
        return ServerConfig.getBaseUrl() + path;
    }
}
