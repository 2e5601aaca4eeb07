package app.animation;

import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

/**
 * Журнал приложения.
 * <br>Все записи идут в android.util.Log под тегом вызывающего; здесь же ссылки на элементы
 * (ElementRef, ElementTag), признак бренд-режима и токен сессии для веб-страниц.
 */
public class AppLog {

    private static final String PREFIX = "TLV.";

    /**
     * Ссылка на элемент: пара (тип/серия, номер).
     * <br>Одна и та же пара доступна под именами, которыми ее читают разные экраны:
     * type/id, series/number, first/second.
     */
    public static class ElementRef {
        public final int type;
        public final int id;
        public final int series;
        public final int number;
        public final int first;
        public final int second;
        /** тип и номер под именами, которыми их берут экраны элемента и сообщений */
        public final int categoryId, elementId, groupId, itemId;
        public final int classId;
        public final int objectId;
        /** тип и номер под именами экранов ленты (серия, номер) и истории правок (первичный, вторичный) */
        public final int serId, numId, primary, secondary;

        public ElementRef(int type, int id) {
            this.classId = type;
            this.objectId = id;
            this.type = type;
            this.id = id;
            this.series = type;
            this.number = id;
            this.first = type;
            this.second = id;
            this.categoryId = this.groupId = type;
            this.elementId = this.itemId = id;
            this.serId = this.primary = type;
            this.numId = this.secondary = id;
        }

        /** Найденные объекты (пары ссылок), например сообщения ленты, совпавшие с поиском */
        public static class SearchResult extends java.util.HashSet<ElementRef> {
            public boolean contains(int first, int second) {
                return contains(new ElementRef(first, second));
            }
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ElementRef)) return false;
            ElementRef r = (ElementRef) o;
            return r.type == type && r.id == id;
        }

        @Override
        public int hashCode() {
            return type * 31 + id;
        }

        @Override
        public String toString() {
            return type + ":" + id;
        }
    }

    /**
     * Тег строки списка (view.setTag): тип и идентификатор элемента.
     */
    public static class ElementTag {
        public final int type;
        public final int id;

        public ElementTag(int type, int id) {
            this.type = type;
            this.id = id;
        }
    }

    private static String tag(String tag) {
        return PREFIX + (tag != null ? tag : "");
    }

    private static String text(String msg) {
        return msg != null ? msg : "(null)";
    }

    public static void debug(String tag, String msg) {
        Log.d(tag(tag), text(msg));
    }

    public static void trace(String tag, String msg) {
        Log.v(tag(tag), text(msg));
    }

    public static void log(String tag, String msg) {
        Log.i(tag(tag), text(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag(tag), text(msg));
    }

    /** События жизненного цикла экранов */
    public static void event(String tag, String msg) {
        Log.i(tag(tag), text(msg));
    }

    /** Сообщение, которое надо видеть в отчете (например текст показанной ошибки) */
    public static void logMessage(String tag, String msg) {
        Log.i(tag(tag), text(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag(tag), text(msg));
    }

    public static void warning(String tag, String msg) {
        Log.w(tag(tag), text(msg));
    }

    public static void logWarning(String tag, String msg) {
        Log.w(tag(tag), text(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag(tag), text(msg));
    }

    /** Ошибка с исключением (стек в лог) */
    public static void error(String tag, String msg, Throwable e) {
        Log.e(tag(tag), text(msg), e);
    }

    public static void logError(String tag, String msg, Throwable e) {
        error(tag, msg, e);
    }

    /** Заметное сообщение о сбое, который экран обходит сам */
    public static void notice(String tag, String msg) {
        warn(tag, msg);
    }

    /** Отметка в журнале (например "app start") */
    public static void mark(String label) {
        Log.i(tag("MARK"), "==== " + text(label) + " ====");
    }

    public static void logException(Throwable e) {
        Log.e(tag("EXCEPTION"), String.valueOf(e), e);
    }

    public static void exception(Throwable e) {
        logException(e);
    }

    public static void logError(Throwable e) {
        logException(e);
    }

    /** Исключение, которое надо сохранить для отчета: в журнал */
    public static void recordException(Throwable e) {
        logException(e);
    }

    /** Тело ответа сервера с ошибкой (поток ошибки соединения) в журнал */
    public static void logErrorResponse(java.net.HttpURLConnection connection) {
        try (java.io.InputStream in = connection.getErrorStream()) {
            if (in != null) warn("HTTP", connection.getURL() + " -> " + text.StringUtils.readStream(in));
        } catch (java.io.IOException e) {
            warn("HTTP", "no error body: " + e);
        }
    }

    /** То же, что logException (короткое имя, которым пользуется BlacklistAdapter) */
    public static void y(Throwable e) {
        logException(e);
    }

    /**
     * Замер времени: start = 0 начинает замер, иначе пишется прошедшее с start время.
     *
     * @return текущее время (мс), начало следующего замера
     */
    public static long timing(String label, long start) {
        long now = SystemClock.elapsedRealtime();
        if (start > 0) {
            Log.d(tag("TIMING"), String.format("%s %d ms", text(label), now - start));
        } else {
            Log.d(tag("TIMING"), text(label));
        }
        return now;
    }

    public static long logTiming(String label, long start) {
        return timing(label, start);
    }

    /**
     * Вызов ушел к контроллеру, которого у экрана нет
     */
    public static void logMissing(String controllerName, String method) {
        Log.w(tag("NOCTRL"), String.format("no %s for %s", text(controllerName), text(method)));
    }

    public static void logNullObject(String controllerName, String method) {
        logMissingObject(controllerName, method);
    }

    /** Элемент в отладочный журнал */
    public static void trace(model.Element element) {
        debug("ELEMENT", String.valueOf(element));
    }

    /** Простой режим списков: без подсветки непрочитанного (настройка "app", "plain_mode") */
    public static boolean isPlainMode() {
        return IniStorage.getBoolean("app", "plain_mode", false, false);
    }

    /**
     * Вызов ушел к объекту контроллера, которого у фрагмента нет
     */
    public static void logMissingObject(String controllerName, String method) {
        Log.w(tag("NOCTRL"), String.format("no object %s for %s", text(controllerName), text(method)));
    }

    /** Версия Android устройства не ниже sdk */
    /** Сборка для отладки (debuggable) */
    public static boolean isDebug() {
        return (appbase.ContextInstaller.getContext().getApplicationInfo().flags
                & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isSdkAtLeast(int sdk) {
        return Build.VERSION.SDK_INT >= sdk;
    }

    /**
     * Токен сессии пользователя (для передачи веб-страницам), null - нет сессии
     */
    public static String getSessionToken() {
        return AuthSession.getSessionId();
    }

    /**
     * Приложение запущено бренд-процессом (у BrandManager есть состояние бренда)
     */
    public static boolean isBrandMode() {
        return BrandManager.getState() != null;
    }

    // ---- members used by OtherUserActivity / OneElementActivity / ElementTabsController (CLUSTER-A) ----
    /** Описание элемента в отладочный журнал */
    public static void d(model.Element element) {
        debug("ELEMENT", String.valueOf(element));
    }

    public static void error(Throwable e) {
        logException(e);
    }

    /** Облегчённый режим: без вкладок пометок и файлов (настройка "app", "lite_mode") */
    public static boolean isLiteMode() {
        return IniStorage.getBoolean("app", "lite_mode", false, false);
    }

    /** Ограниченный режим профиля пользователя - тот же облегчённый режим */
    public static boolean isRestrictedMode() {
        return isLiteMode();
    }

    public static void logNullReference(String controllerName, String method) {
        logMissing(controllerName, method);
    }

    public static void logNull(String controllerName, String method) {
        logMissing(controllerName, method);
    }

    public static void reportNull(String controllerName, String method) {
        logMissingObject(controllerName, method);
    }

    public static long logTimestamp(String label, long start) {
        return timing(label, start);
    }

    public static long trace(String label, long start) {
        return timing(label, start);
    }

    public static void w(String tag, String msg) {
        warn(tag, msg);
    }

    /** Предупреждение с исключением (стек в лог) */
    public static void warnWithException(String tag, String msg, Throwable e) {
        Log.w(tag(tag), text(msg), e);
    }

    /** Закрыть соединение после неудачного ответа */
    public static void disconnect(java.net.HttpURLConnection connection) {
        if (connection != null) connection.disconnect();
    }

    public static void closeConnection(java.net.HttpURLConnection connection) {
        disconnect(connection);
    }

    /** Адрес и код ответа соединения в лог (после неудачного ответа) */
    public static void logConnection(java.net.HttpURLConnection connection) {
        if (connection == null) return;
        String code;
        try {
            code = String.valueOf(connection.getResponseCode());
        } catch (Exception e) {
            code = String.valueOf(e);
        }
        warn("HTTP", connection.getRequestMethod() + " " + connection.getURL() + " -> " + code);
    }

    /** То же, что logConnection, и соединение закрывается */
    public static void logConnectionError(java.net.HttpURLConnection connection) {
        logConnection(connection);
        disconnect(connection);
    }

    /** Замер времени (то же, что timing) */
    public static long logTime(String label, long start) {
        return timing(label, start);
    }

    /** Время сервера (unix-секунды) в локальное время устройства, мс */
    public static long serverToLocalTime(long serverSeconds) {
        return serverSeconds * 1000L;
    }

    /** Unix-секунды (null - 0) в локальное время, мс */
    public static long toLocalTime(Long serverSeconds) {
        return serverToLocalTime(serverSeconds != null ? serverSeconds : 0L);
    }

    /** В лог: что известно об элементе (ссылка, класс, имя) */
    public static void dump(model.Element element) {
        if (element == null) {
            debug("DUMP", "element=null");
            return;
        }
        debug("DUMP", model.Element.refOf(element) + " " + element.getClass().getSimpleName() + " \"" + element.getName() + "\"");
    }
}
