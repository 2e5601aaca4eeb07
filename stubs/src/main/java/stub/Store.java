package stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * In-memory store of the stub server: named tables of rows (maps), each row with a numeric "id"
 * given on insert, plus a map of settings. Everything lives as long as the server process.
 * All methods are synchronized on the store.
 */
public class Store {

    private final Map<String, List<Map<String, Object>>> tables = new HashMap<>();
    private final Map<String, Long> nextIds = new HashMap<>();
    private final Map<String, Object> settings = new LinkedHashMap<>();

    private List<Map<String, Object>> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    /** Adds a row; an "id" is assigned when the row has none. Returns the row's id. */
    public synchronized long insert(String tableName, Map<String, Object> row) {
        Map<String, Object> copy = new LinkedHashMap<>(row);
        long id;
        if (copy.get("id") instanceof Number) {
            id = ((Number) copy.get("id")).longValue();
            nextIds.put(tableName, Math.max(nextIds.getOrDefault(tableName, 1L), id + 1));
        } else {
            id = nextIds.getOrDefault(tableName, 1L);
            nextIds.put(tableName, id + 1);
            copy.put("id", id);
        }
        table(tableName).add(copy);
        return id;
    }

    /** Copies of all rows, in insertion order. */
    public synchronized List<Map<String, Object>> all(String tableName) {
        return find(tableName, r -> true);
    }

    /** Copies of the rows that match. */
    public synchronized List<Map<String, Object>> find(String tableName, Predicate<Map<String, Object>> filter) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : table(tableName)) {
            if (filter.test(row)) {
                out.add(new LinkedHashMap<>(row));
            }
        }
        return out;
    }

    /** Copy of the row with that id, or null. */
    public synchronized Map<String, Object> get(String tableName, long id) {
        for (Map<String, Object> row : table(tableName)) {
            if (row.get("id") instanceof Number && ((Number) row.get("id")).longValue() == id) {
                return new LinkedHashMap<>(row);
            }
        }
        return null;
    }

    /** Puts the given fields into the row with that id. Returns false when there is no such row. */
    public synchronized boolean update(String tableName, long id, Map<String, Object> fields) {
        for (Map<String, Object> row : table(tableName)) {
            if (row.get("id") instanceof Number && ((Number) row.get("id")).longValue() == id) {
                row.putAll(fields);
                row.put("id", id);
                return true;
            }
        }
        return false;
    }

    /** Removes the rows that match; returns how many. */
    public synchronized int delete(String tableName, Predicate<Map<String, Object>> filter) {
        List<Map<String, Object>> rows = table(tableName);
        int before = rows.size();
        rows.removeIf(filter);
        return before - rows.size();
    }

    public synchronized Object setting(String key) {
        return settings.get(key);
    }

    public synchronized void setSetting(String key, Object value) {
        settings.put(key, value);
    }

    /** Reads a row's field as long (numbers and numeric strings), or def. */
    public static long asLong(Object value, long def) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException ignored) {
                return def;
            }
        }
        return def;
    }
}
