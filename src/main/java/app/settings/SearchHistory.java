/*
 * Keeps each search tab's recent queries as one newline-joined string in IniStorage. add reads the
 * list through load, moves or inserts the query at the front, trims the list to MAX_QUERIES and
 * writes it back. Both methods lock on the class, so one add's read-modify-write cannot interleave
 * with another.
 */
package app.settings;

import java.util.ArrayList;

import app.animation.IniStorage;
import text.StringUtils;

/**
 * The user's last search queries, one list per search tab (tag), newest first, kept in the
 * settings storage as lines of one string.
 */
public class SearchHistory
{
    private static final String SECTION = "Search_History";
    /** How many queries are kept per tab */
    public static final int MAX_QUERIES = 20;

    /**
     * Adds the queries of the tab to the list, newest first.
     *
     * @param limit at most so many queries; 0 or less - all of them
     */
    public static synchronized void load(String tag, ArrayList<String> queries, int limit)
    {
        String stored = IniStorage.getString(SECTION, tag, "", true);
        // Nothing is stored for the tab, so the list is left unchanged.
        if (StringUtils.isEmpty(stored))
            return;
        for (String q : stored.split("\n"))
        {
            // The limit counts the whole list, including entries the caller put in before the
            // call.
            if (limit > 0 && queries.size() >= limit)
                break;
            // Empty pieces are skipped, such as those left by consecutive separators.
            if (q.length() > 0)
                queries.add(q);
        }
    }

    /**
     * Puts the query on top of the tab's list; an earlier equal query is moved, the oldest ones
     * beyond MAX_QUERIES are dropped.
     */
    public static synchronized void add(String tag, String query)
    {
        if (query == null)
            return;
        // Newline is the stored separator, so it becomes a space: "a\nb" is kept as "a b".
        query = query.replace('\n', ' ').trim();
        if (query.length() == 0)
            return;
        ArrayList<String> queries = new ArrayList<>();
        load(tag, queries, 0);
        // remove(Object) drops an equal earlier entry, so a repeated query moves to the top
        // instead of appearing twice.
        queries.remove(query);
        queries.add(0, query);
        while (queries.size() > MAX_QUERIES)
            queries.remove(queries.size() - 1);
        IniStorage.putString(SECTION, tag, String.join("\n", queries), true);
    }
}
