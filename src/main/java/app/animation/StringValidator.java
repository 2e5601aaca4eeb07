package app.animation;

/**
 * Проверка строковых ключей (например ключа периодического напоминания).
 */
public class StringValidator {

    /** Ключ задан: не null, не пустой и не из одних пробелов */
    public static boolean isValid(String value) {
        return value != null && value.trim().length() > 0;
    }

    // ---------- правила периодических напоминаний ----------
    // Правило - пары ключ=значение через "&" (значения кодируются), тип: 0 - ежедневно,
    // 1 - еженедельно, 2 - ежемесячно, 3 - ежегодно. Даты date_begin/date_end - мс, время -
    // hours_start:minutes_start.

    /** Дней в месяце (февраль - 29, чтобы проходило 29 февраля) */
    public static final int[] daysInMonth = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    /** Коды дней в порядке ReminderDialog.weekdayNames */
    private static final String[] WEEKDAY_CODES = {"everyday", "workday", "weekend", "m", "tu", "w", "th", "f", "sa", "su"};

    public static boolean isValidType(int type) {
        return type >= 0 && type <= 3;
    }

    /** Правило с типом и временем */
    public static boolean isValidRule(java.util.HashMap<String, String> rule) {
        return rule != null && isValidType(text.StringUtils.parseInt(rule.get("type"), -1))
                && rule.get("hours_start") != null && rule.get("minutes_start") != null;
    }

    /** Текст правила из пар (тип добавляется) */
    public static String buildRule(int type, java.util.HashMap<String, String> rule) {
        StringBuilder sb = new StringBuilder("type=").append(type);
        for (java.util.Map.Entry<String, String> e : new java.util.TreeMap<>(rule).entrySet()) {
            if ("type".equals(e.getKey()) || e.getValue() == null) continue;
            sb.append('&').append(e.getKey()).append('=').append(android.net.Uri.encode(e.getValue()));
        }
        return sb.toString();
    }

    /** Пары правила; пустой или null текст - пустые пары */
    public static java.util.HashMap<String, String> parseRule(String rule) {
        java.util.HashMap<String, String> map = new java.util.HashMap<>();
        if (rule == null) return map;
        for (String part : rule.split("&")) {
            int p = part.indexOf('=');
            if (p > 0) map.put(part.substring(0, p), android.net.Uri.decode(part.substring(p + 1)));
        }
        return map;
    }

    /** Номер кода дня в порядке weekdayNames (0 - любой день ... 9 - воскресенье), -1 - неизвестный */
    public static int parseWeekday(String code) {
        for (int i = 0; i < WEEKDAY_CODES.length; i++) {
            if (WEEKDAY_CODES[i].equals(code)) return i;
        }
        return -1;
    }

    private static boolean dayFits(int code, java.util.Calendar c) {
        int dow = c.get(java.util.Calendar.DAY_OF_WEEK);
        boolean weekend = dow == java.util.Calendar.SATURDAY || dow == java.util.Calendar.SUNDAY;
        switch (code) {
            case 0: return true;
            case 1: return !weekend;
            case 2: return weekend;
            default: return code >= 3 && code <= 9 && (dow + 5) % 7 + 3 == code; // пн -> 3 ... вс -> 9
        }
    }

    /** День - ordinal-й (0..3, 4 - последний) подходящий под code день своего месяца */
    private static boolean ordinalFits(int ordinal, int code, java.util.Calendar day) {
        if (!dayFits(code, day)) return false;
        java.util.Calendar c = (java.util.Calendar) day.clone();
        if (ordinal == 4) {
            int month = c.get(java.util.Calendar.MONTH);
            do {
                c.add(java.util.Calendar.DAY_OF_MONTH, 1);
                if (c.get(java.util.Calendar.MONTH) != month) return true;
            } while (!dayFits(code, c));
            return false;
        }
        int n = 0;
        for (int d = 1; d < day.get(java.util.Calendar.DAY_OF_MONTH); d++) {
            c.set(java.util.Calendar.DAY_OF_MONTH, d);
            if (dayFits(code, c)) n++;
        }
        return n == ordinal;
    }

    private static boolean matches(java.util.HashMap<String, String> r, int type, java.util.Calendar begin, java.util.Calendar day) {
        long days = Math.round((day.getTimeInMillis() - begin.getTimeInMillis()) / 86400000.0);
        int dom = day.get(java.util.Calendar.DAY_OF_MONTH);
        switch (type) {
            case 0: {
                String d = r.get("day");
                if ("workday".equals(d)) return dayFits(1, day);
                int every = text.StringUtils.parseInt(d, 1);
                return every > 0 && days % every == 0;
            }
            case 1: {
                int every = Math.max(1, text.StringUtils.parseInt(r.get("week_index"), 1));
                java.util.Calendar weekStart = (java.util.Calendar) begin.clone();
                weekStart.add(java.util.Calendar.DAY_OF_MONTH, -((weekStart.get(java.util.Calendar.DAY_OF_WEEK) + 5) % 7));
                long weeks = Math.round((day.getTimeInMillis() - weekStart.getTimeInMillis()) / 86400000.0) / 7;
                String list = text.StringUtils.nonNull(r.get("days"), "all;");
                int code = (day.get(java.util.Calendar.DAY_OF_WEEK) + 5) % 7 + 3;
                return weeks % every == 0 && (list.contains("all;") || (";" + list).contains(";" + WEEKDAY_CODES[code] + ";"));
            }
            case 2: {
                int every = Math.max(1, text.StringUtils.parseInt(r.get("month_index"), 1));
                int months = (day.get(java.util.Calendar.YEAR) - begin.get(java.util.Calendar.YEAR)) * 12
                        + day.get(java.util.Calendar.MONTH) - begin.get(java.util.Calendar.MONTH);
                if (months % every != 0) return false;
                if (r.get("month_day_index") != null) return dom == text.StringUtils.parseInt(r.get("month_day_index"), -1);
                return ordinalFits(text.StringUtils.parseInt(r.get("weekday_index"), -1), parseWeekday(r.get("weekday")), day);
            }
            case 3: {
                if (day.get(java.util.Calendar.MONTH) != text.StringUtils.parseInt(r.get("month_index"), -1)) return false;
                if (r.get("month_day") != null) return dom == text.StringUtils.parseInt(r.get("month_day"), -1);
                return ordinalFits(text.StringUtils.parseInt(r.get("weekday_index"), -1), parseWeekday(r.get("weekday")), day);
            }
        }
        return false;
    }

    /**
     * Ближайшее срабатывание правила не раньше fromMillis, мс; 0 - срабатываний больше нет
     * (правило неверно или прошла дата окончания).
     */
    public static long nextOccurrence(String rule, long fromMillis) {
        java.util.HashMap<String, String> r = parseRule(rule);
        if (!isValidRule(r)) return 0L;
        int type = text.StringUtils.parseInt(r.get("type"), -1);
        long beginMs = text.StringUtils.parseLong(r.get("date_begin"), fromMillis);
        long endMs = text.StringUtils.parseLong(r.get("date_end"), 0L);
        java.util.Calendar begin = java.util.Calendar.getInstance();
        begin.setTimeInMillis(beginMs);
        begin.set(java.util.Calendar.HOUR_OF_DAY, 0);
        begin.set(java.util.Calendar.MINUTE, 0);
        begin.set(java.util.Calendar.SECOND, 0);
        begin.set(java.util.Calendar.MILLISECOND, 0);
        java.util.Calendar day = (java.util.Calendar) begin.clone();
        long start = Math.max(fromMillis, beginMs);
        for (int i = 0; i < 366 * 5; i++, day.add(java.util.Calendar.DAY_OF_MONTH, 1)) {
            java.util.Calendar at = (java.util.Calendar) day.clone();
            at.set(java.util.Calendar.HOUR_OF_DAY, text.StringUtils.parseInt(r.get("hours_start"), 0));
            at.set(java.util.Calendar.MINUTE, text.StringUtils.parseInt(r.get("minutes_start"), 0));
            if (endMs > 0 && day.getTimeInMillis() > endMs) return 0L;
            if (at.getTimeInMillis() >= start && matches(r, type, begin, day)) return at.getTimeInMillis();
        }
        return 0L;
    }
}
