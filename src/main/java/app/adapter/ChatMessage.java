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
 * Сообщение переписки с пользователем (строка MessageListAdapter) и запросы переписки к серверу.
 * <br>Сообщение - пара (серия, номер): серия - отправитель, номер - номер сообщения на сервере.
 * Запросы идут по одному в порядке вызова (отправка, удаление и следующее за ними чтение
 * ленты не обгоняют друг друга), ответы приходят в главный поток.
 */
public class ChatMessage {
    public static final int STATUS_SENT = 0;
    /** ждет отправки: сервер его еще не принял */
    public static final int STATUS_QUEUED = 1;
    /** сервер не принял сообщение */
    public static final int STATUS_REJECTED = 2;
    /** сообщение заблокировано сервером */
    public static final int STATUS_BLOCKED = 3;

    /** Вложенный файл (из блока [files_json] текста) */
    public static class Attachment {
        public String fileName;
        public String fileUrl;
        public String infoUrl;
        public String extension;
        public String deleteUrl;
        public int fileSize;
    }

    /** Ответ запроса в главном потоке: результат или ошибка (result == null) */
    public interface Callback<T> {
        void onResult(T result, Exception error);
    }

    public int ownerId;
    public int localId;
    public int senderId;
    /** собеседник */
    public int peerId;
    public String peerName;
    /** непрочитанные в переписке (строка вкладки сообщений) */
    public int unreadCount;
    public String text = "";
    /** время отправки, unix-секунды */
    public int sendTime;
    public int status = STATUS_SENT;
    /** номер на сервере, -1 - сервер его еще не дал */
    public int serverIndex = -1;
    public boolean outgoing;
    public boolean read = true;
    public boolean highlighted;
    /** первое в серии сообщений одного направления */
    public boolean firstInGroup;
    /** над сообщением - строка с датой (первое за день) */
    public boolean showDate;
    /** автор пересланного сообщения, null - не пересланное */
    public Element originalAuthor;
    public int originalSendDate;

    // Разбор текста и размеры, которые запоминает MessageListAdapter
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

    private static final ExecutorService requests = Executors.newSingleThreadExecutor();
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

    /** Входящее, еще не прочитанное при открытии переписки */
    public boolean isNew() {
        return !outgoing && !read;
    }

    /** Закреплено в избранном */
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

    /** Строк на экране: свернутое длинное сообщение показывает 10 */
    public int displayedLineCount() {
        return (collapsible && !expanded && !showFull) ? Math.min(lineCount, 10) : lineCount;
    }

    /** Значок состояния: в очереди, отклонено или отправлено */
    public String statusImage() {
        String name = isQueued() ? "vmg_status_message_queued"
                : isRejected() ? "vmg_status_message_rejected" : "vmg_status_message_sent";
        return "@drawable;" + name;
    }

    /** Время отправки: "ЧЧ:мм", для строки даты - "дд.ММ.гггг" */
    public String formatTime(boolean date) {
        return new SimpleDateFormat(date ? "dd.MM.yyyy" : "HH:mm", Locale.getDefault())
                .format(new Date(sendTime * 1000L));
    }

    /**
     * Удаляет сообщение на сервере (запрос в очереди: лента, прочитанная после него, его уже не
     * содержит). false - сообщения на сервере еще нет.
     */
    public boolean delete() {
        if (serverIndex < 0) return false;
        final String ser = String.valueOf(ownerId), num = String.valueOf(localId);
        requests.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpConfigurer.post(url("/api/messages/delete"), "ser", ser, "num", num);
                } catch (Exception e) {
                    AppLog.error("CHAT", "delete failed: " + e.getMessage());
                }
            }
        });
        return true;
    }

    /** Сообщение из ответа сервера; собеседник peerId */
    public static ChatMessage fromJson(JSONObject o, int peerId) {
        ChatMessage m = new ChatMessage();
        m.ownerId = o.optInt("ser");
        m.localId = o.optInt("num");
        m.serverIndex = m.localId;
        m.senderId = o.optInt("sender");
        m.peerId = peerId;
        m.outgoing = m.senderId == Account.currentUserId();
        m.text = o.optString("text", "");
        m.sendTime = o.optInt("time");
        m.read = o.optBoolean("read", true);
        String status = o.optString("status", "sent");
        m.status = "rejected".equals(status) ? STATUS_REJECTED : "blocked".equals(status) ? STATUS_BLOCKED : STATUS_SENT;
        int from = o.optInt("forwarded_from");
        if (from > 0) {
            m.originalAuthor = new ChatUser(from, o.optString("forwarded_name", null));
            m.originalSendDate = o.optInt("forwarded_time");
        }
        return m;
    }

    /** Расставляет строки дат и начала серий: сообщения по времени, старые сверху */
    public static void markGroups(List<ChatMessage> list) {
        ChatMessage prev = null;
        for (ChatMessage m : list) {
            m.showDate = prev == null || !prev.formatTime(true).equals(m.formatTime(true));
            m.firstInGroup = m.showDate || prev.outgoing != m.outgoing;
            prev = m;
        }
    }

    /** Последние count сообщений переписки с peerId (старые сверху) */
    public static void loadDialog(final int peerId, final int count, Callback<ArrayList<ChatMessage>> callback) {
        request(callback, () -> {
            JSONArray arr = new JSONObject(HttpConfigurer.get(url("/api/messages?user=" + peerId + "&count=" + count)))
                    .getJSONArray("messages");
            ArrayList<ChatMessage> list = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) list.add(fromJson(arr.getJSONObject(i), peerId));
            markGroups(list);
            return list;
        });
    }

    /** Переписки пользователя: последнее сообщение каждой, с собеседником и числом непрочитанных */
    public static void loadConversations(Callback<ArrayList<ChatMessage>> callback) {
        request(callback, () -> {
            JSONArray arr = new JSONObject(HttpConfigurer.get(url("/api/messages/dialogs"))).getJSONArray("dialogs");
            ArrayList<ChatMessage> list = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                ChatMessage m = fromJson(o.getJSONObject("last"), o.getInt("user_id"));
                m.peerName = o.optString("name", "");
                m.unreadCount = o.optInt("unread");
                list.add(m);
            }
            return list;
        });
    }

    /** Отправляет текст и файл (name, data; null - без файла) собеседнику; ответ - принятое сообщение */
    public static void send(final int peerId, final String text, final String fileName, final byte[] data,
                            Callback<ChatMessage> callback) {
        request(callback, () -> {
            String file = data != null ? Base64.encodeToString(data, Base64.NO_WRAP) : "";
            return fromJson(new JSONObject(HttpConfigurer.post(url("/api/messages/send"), "user", String.valueOf(peerId),
                    "text", text, "file_name", fileName != null ? fileName : "", "file_data", file)), peerId);
        });
    }

    /** Отмечает переписку с peerId прочитанной */
    public static void markRead(final int peerId) {
        request(null, () -> HttpConfigurer.post(url("/api/messages/read"), "user", String.valueOf(peerId)));
    }

    private interface Request<T> {
        T run() throws Exception;
    }

    private static <T> void request(final Callback<T> callback, final Request<T> request) {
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
            if (callback != null) main.post(() -> callback.onResult(r, err));
        });
    }

    private static String url(String path) {
        return ServerConfig.getBaseUrl() + path;
    }
}
