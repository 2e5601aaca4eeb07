/*
 * Checks that string keys are non-blank and works out when periodic reminder rules fire. Rules are
 * stored as "&"-joined key=value text; buildRule and parseRule convert between that text and a
 * map. nextOccurrence parses a rule, then steps one day at a time from midnight of the later of
 * fromMillis and date_begin, asking matches whether each day fits the rule's type. dayFits and
 * ordinalFits settle weekday codes and "n-th weekday of the month" cases. All day arithmetic runs
 * in the default Calendar time zone.
 */
package app.animation;

import android.net.Uri;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import text.StringUtils;

/**
 * Checks string keys (e.g. a periodic reminder's key) and computes periodic reminder rules.
 */
public class StringValidator {

    /** Not null, not empty and not only spaces. */
    public static boolean isValid(String value) {
        // trim() strips every character up to U+0020, so a value of only tabs or newlines also
        // counts as blank.
        return value != null && value.trim().length() > 0;
    }

    // ── Periodic reminder rules ─────────────────────────────────────────
    // A rule is key=value pairs joined by "&" (values encoded); type: 0 daily, 1 weekly,
    // 2 monthly, 3 yearly. Dates date_begin/date_end in ms, time hours_start:minutes_start.

    /** Days per month (February 29, so that February 29 passes). */
    public static final int[] daysInMonth = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    /** Day codes in the order of ReminderDialog.weekdayNames. */
    private static final String[] WEEKDAY_CODES = {"everyday", "workday", "weekend", "m", "tu", "w", "th", "f", "sa", "su"};

    public static boolean isValidType(int type) {
        // Anything outside 0..3 is rejected, including the -1 the callers use when the type is
        // missing.
        return type >= 0 && type <= 3;
    }

    /** A rule with a type and a time. */
    public static boolean isValidRule(HashMap<String, String> rule) {
        // A missing or unreadable type falls back to -1 and fails. hours_start and minutes_start
        // only have to be present; nextOccurrence reads them with a fallback of 0.
        return rule != null && isValidType(StringUtils.parseInt(rule.get("type"), -1))
                && rule.get("hours_start") != null && rule.get("minutes_start") != null;
    }

    /** The rule's text from the pairs (the type is added). */
    public static String buildRule(int type, HashMap<String, String> rule) {
        StringBuilder sb = new StringBuilder("type=").append(type);
        // The TreeMap sorts keys, so the same pairs always give the same text. A "type" entry in
        // the map is skipped because the parameter wins, and null values are dropped. Example:
        // type 1 with {hours_start: "9", days: "m;w;"} gives "type=1&days=m%3Bw%3B&hours_start=9".
        for (Map.Entry<String, String> e : new TreeMap<>(rule).entrySet()) {
            if ("type".equals(e.getKey()) || e.getValue() == null) continue;
            sb.append('&').append(e.getKey()).append('=').append(Uri.encode(e.getValue()));
        }
        return sb.toString();
    }

    /** The rule's pairs; none for empty or null text. */
    public static HashMap<String, String> parseRule(String rule) {
        HashMap<String, String> map = new HashMap<>();
        if (rule == null) return map;
        // Parts with no "=" or an empty key (p == 0) are skipped, and a repeated key keeps its
        // last value. Only values are decoded, matching buildRule, which encodes only values;
        // empty text yields an empty map.
        for (String part : rule.split("&")) {
            int p = part.indexOf('=');
            if (p > 0) map.put(part.substring(0, p), Uri.decode(part.substring(p + 1)));
        }
        return map;
    }

    /** Index of the day code in weekdayNames order (0 any day ... 9 Sunday), -1 if unknown. */
    public static int parseWeekday(String code) {
        // Linear search in WEEKDAY_CODES order; a null or unknown code returns -1, and dayFits
        // never accepts -1.
        for (int i = 0; i < WEEKDAY_CODES.length; i++) {
            if (WEEKDAY_CODES[i].equals(code)) return i;
        }
        return -1;
    }

    private static boolean dayFits(int code, Calendar c) {
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday.
        int dow = c.get(Calendar.DAY_OF_WEEK);
        boolean weekend = dow == Calendar.SATURDAY || dow == Calendar.SUNDAY;
        switch (code) {
            case 0: return true;
            case 1: return !weekend;
            case 2: return weekend;
            // Maps DAY_OF_WEEK to the 3..9 codes: Monday 2 gives (2+5)%7+3 = 3, Saturday 7 gives
            // 12%7+3 = 8, Sunday 1 gives 6+3 = 9.
            default: return code >= 3 && code <= 9 && (dow + 5) % 7 + 3 == code; // Mon -> 3 ... Sun -> 9
        }
    }

    /** The day is the ordinal-th (0..3, 4 the last) day of its month that fits code. */
    private static boolean ordinalFits(int ordinal, int code, Calendar day) {
        // A day that does not fit the code fails at once, so the counting below only ever concerns
        // fitting days.
        if (!dayFits(code, day)) return false;
        Calendar c = (Calendar) day.clone();
        // For "last", step forward a day at a time: if the month ends before another fitting day
        // appears, this day is the last one.
        if (ordinal == 4) {
            int month = c.get(Calendar.MONTH);
            do {
                c.add(Calendar.DAY_OF_MONTH, 1);
                if (c.get(Calendar.MONTH) != month) return true;
            } while (!dayFits(code, c));
            return false;
        }
        int n = 0;
        // Counts fitting days earlier in the month, zero-based. Example: a Monday on the 15th has
        // Mondays on the 1st and 8th before it, so n = 2 and it matches ordinal 2, the third
        // Monday. An ordinal of -1 never matches.
        for (int d = 1; d < day.get(Calendar.DAY_OF_MONTH); d++) {
            c.set(Calendar.DAY_OF_MONTH, d);
            if (dayFits(code, c)) n++;
        }
        return n == ordinal;
    }

    private static boolean matches(HashMap<String, String> r, int type, Calendar begin, Calendar day) {
        // Both calendars sit at midnight, so the difference is whole days; rounding absorbs an
        // hour gained or lost to a daylight-saving shift.
        long days = Math.round((day.getTimeInMillis() - begin.getTimeInMillis()) / 86400000.0);
        int dom = day.get(Calendar.DAY_OF_MONTH);
        switch (type) {
            case 0: {
                String d = r.get("day");
                // "workday" means Monday to Friday. Otherwise day is read as an interval in days
                // with a fallback of 1, and an interval of 0 or less never matches. Example: every
                // 3 with a Monday begin fires on days 0, 3 and 6.
                if ("workday".equals(d)) return dayFits(1, day);
                int every = StringUtils.parseInt(d, 1);
                return every > 0 && days % every == 0;
            }
            case 1: {
                int every = Math.max(1, StringUtils.parseInt(r.get("week_index"), 1));
                Calendar weekStart = (Calendar) begin.clone();
                // Moves weekStart back to the Monday of begin's week, since (DAY_OF_WEEK+5)%7 is
                // the number of days since Monday. Example: Wednesday gives (4+5)%7 = 2. Week
                // numbers then count Monday-based calendar weeks, so week_index 2 means every
                // other week.
                weekStart.add(Calendar.DAY_OF_MONTH, -((weekStart.get(Calendar.DAY_OF_WEEK) + 5) % 7));
                long weeks = Math.round((day.getTimeInMillis() - weekStart.getTimeInMillis()) / 86400000.0) / 7;
                // A missing days list means every day. Otherwise the list holds ";"-terminated
                // codes, and prefixing ";" makes each code match whole. Example: ";m;th;" contains
                // ";th;" on a Thursday.
                String list = StringUtils.nonNull(r.get("days"), "all;");
                int code = (day.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 3;
                return weeks % every == 0 && (list.contains("all;") || (";" + list).contains(";" + WEEKDAY_CODES[code] + ";"));
            }
            case 2: {
                int every = Math.max(1, StringUtils.parseInt(r.get("month_index"), 1));
                // Whole calendar months between begin and day. Example: begin in November and day
                // in February of the next year gives 12 + 1 - 10 = 3.
                int months = (day.get(Calendar.YEAR) - begin.get(Calendar.YEAR)) * 12
                        + day.get(Calendar.MONTH) - begin.get(Calendar.MONTH);
                if (months % every != 0) return false;
                // A fixed day of the month wins over weekday rules. A day number beyond the
                // month's length never matches, so such months are skipped.
                if (r.get("month_day_index") != null) return dom == StringUtils.parseInt(r.get("month_day_index"), -1);
                return ordinalFits(StringUtils.parseInt(r.get("weekday_index"), -1), parseWeekday(r.get("weekday")), day);
            }
            case 3: {
                // Compared with Calendar.MONTH, which is zero-based (0 is January), so the stored
                // month_index is zero-based too.
                if (day.get(Calendar.MONTH) != StringUtils.parseInt(r.get("month_index"), -1)) return false;
                if (r.get("month_day") != null) return dom == StringUtils.parseInt(r.get("month_day"), -1);
                return ordinalFits(StringUtils.parseInt(r.get("weekday_index"), -1), parseWeekday(r.get("weekday")), day);
            }
        }
        return false;
    }

    /**
     * The rule's next firing at or after fromMillis, ms; 0 if there are no more (the rule is
     * invalid or its end date has passed).
     */
    public static long nextOccurrence(String rule, long fromMillis) {
        HashMap<String, String> r = parseRule(rule);
        if (!isValidRule(r)) return 0L;
        int type = StringUtils.parseInt(r.get("type"), -1);
        // Without date_begin the rule starts at fromMillis; without date_end, the 0 fallback means
        // no end.
        long beginMs = StringUtils.parseLong(r.get("date_begin"), fromMillis);
        long endMs = StringUtils.parseLong(r.get("date_end"), 0L);
        Calendar begin = Calendar.getInstance();
        begin.setTimeInMillis(beginMs);
        // Truncating begin to midnight keeps the day counts in matches whole.
        begin.set(Calendar.HOUR_OF_DAY, 0);
        begin.set(Calendar.MINUTE, 0);
        begin.set(Calendar.SECOND, 0);
        begin.set(Calendar.MILLISECOND, 0);
        Calendar day = (Calendar) begin.clone();
        // Scanning starts on the day of the later of fromMillis and date_begin; firings earlier on
        // that day are dropped by the at >= start check below.
        long start = Math.max(fromMillis, beginMs);
        day.setTimeInMillis(start);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        // Searches at most 1830 days; a rule with no match in that span returns 0, the same as an
        // ended rule.
        for (int i = 0; i < 366 * 5; i++, day.add(Calendar.DAY_OF_MONTH, 1)) {
            Calendar at = (Calendar) day.clone();
            at.set(Calendar.HOUR_OF_DAY, StringUtils.parseInt(r.get("hours_start"), 0));
            at.set(Calendar.MINUTE, StringUtils.parseInt(r.get("minutes_start"), 0));
            // The end date is compared with the day's midnight, so a firing later on the end day
            // than date_end's own time can still be returned.
            if (endMs > 0 && day.getTimeInMillis() > endMs) return 0L;
            if (at.getTimeInMillis() >= start && matches(r, type, begin, day)) return at.getTimeInMillis();
        }
        return 0L;
    }
}
