/*
 * Runs a paged mark search on its own thread. start takes a new id from a class-wide counter,
 * stores it in requestId and spawns a worker that queries one page at a time and posts each page
 * to the handler. stop, or a later start, changes requestId, and once its id no longer matches the
 * worker quits before its next post or page. The mapper runs on the worker thread; the handler
 * gets the items on its own thread.
 */
package app.animation;

import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

import app.data.Database;
import db.Tables;

/**
 * Loads the user's marks whose text contains a query, page by page on a worker thread, and sends
 * each page to the handler: event 15221 for the first page (arg2 = 0, replaces the list), 15222
 * for the next ones (arg2 = 1, appended); arg1 is the request id from start, obj the mapped items.
 * Columns given to the mapper: 0 inc_id, 1 num_id, 2 ser_id, 3 user_id, 4 element_num,
 * 5 element_ser, 6 is_folder, 7 inc_id, 8 reminder, 9 period, 10 date_modify, 11 date, 12 color,
 * 13 text, 14 state.
 */
public class MarkCursorLoader
{
    public static final int MSG_FIRST_PAGE = 15221;
    public static final int MSG_NEXT_PAGE = 15222;

    /**
     * The select order is the index the mapper reads. INC_ID is selected twice, at 0 and 7.
     */
    private static final String COLUMNS = Tables.Marks.INC_ID + ", " + Tables.Marks.NUM_ID + ", " + Tables.Marks.SER_ID + ", "
            + Tables.Marks.USER_ID + ", " + Tables.Marks.ELEMENT_NUM + ", " + Tables.Marks.ELEMENT_SER + ", "
            + Tables.Marks.IS_FOLDER + ", " + Tables.Marks.INC_ID + ", " + Tables.Marks.REMINDER + ", "
            + Tables.Marks.PERIOD + ", " + Tables.Marks.DATE_MODIFY + ", " + Tables.Marks.DATE + ", "
            + Tables.Marks.COLOR + ", " + Tables.Marks.TEXT + ", " + Tables.Marks.STATE;

    /**
     * Shared by all loaders under the class lock, so ids stay unique. The first id is 1, so it
     * never equals -1.
     */
    private static int lastRequestId = 0;

    private String query;
    private final String order;
    private final Handler handler;
    private final int pageSize;
    private final int startId;
    private final CursorMapper mapper;
    private volatile int requestId = -1;

    /**
     * @param searchColumn "MRK_TEXT" - the text of the mark is searched
     * @param startId      only marks with a smaller local id (inc_id), -1 - from the newest
     */
    public MarkCursorLoader(String query, String order, String searchColumn, Handler handler, int pageSize, int startId, CursorMapper mapper)
    {
        this.query = query;
        this.order = order;
        this.handler = handler;
        this.pageSize = pageSize;
        this.startId = startId;
        this.mapper = mapper;
    }

    public void setQuery(String query)
    {
        this.query = query;
    }

    /**
     * Starts loading (a running load of this loader is dropped).
     *
     * @return id of this request, as arg1 of the result events
     */
    public int start()
    {
        final int id;
        synchronized (MarkCursorLoader.class)
        {
            id = ++lastRequestId;
        }
        requestId = id;
        // The query is copied here, so setQuery affects only the next start. A null query searches
        // with "%%", which matches every non-null text.
        final String text = query != null ? query : "";
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                load(id, text);
            }
        }, "mark-loader").start();
        return id;
    }

    public void stop()
    {
        requestId = -1;
    }

    private void load(int id, String text)
    {
        int offset = 0;
        boolean more = true;
        while (more && requestId == id)
        {
            ArrayList<Object> items = new ArrayList<>();
            // startId is bound twice. With -1 the CAST test is true and the id limit is dropped;
            // with 500 only marks with inc_id below 500 are kept.
            Cursor c = Database.query("SELECT " + COLUMNS + " FROM " + Tables.Marks.TABLE
                            + " WHERE " + Tables.Marks.STATE + " >= 0 AND " + Tables.Marks.IS_FOLDER + " = 0 AND "
                            + Tables.Marks.TEXT + " LIKE ? AND (CAST(? AS INTEGER) < 0 OR " + Tables.Marks.INC_ID + " < CAST(? AS INTEGER))"
                            + " ORDER BY " + order + " LIMIT ? OFFSET ?",
                    "%" + text + "%", String.valueOf(startId), String.valueOf(startId),
                    String.valueOf(pageSize), String.valueOf(offset));
            int rows = 0;
            try
            {
                while (c.moveToNext())
                {
                    // Rows count even when the mapper returns null, so paging follows the
                    // database. For example, 20 rows with 3 unmapped send 17 items and advance
                    // offset by 20.
                    rows++;
                    Object item = mapper.map(c);
                    if (item != null)
                        items.add(item);
                }
            }
            finally
            {
                c.close();
            }
            // A stop or a newer start during the query drops this page unsent.
            if (requestId != id || handler == null)
                return;
            Message.obtain(handler, offset == 0 ? MSG_FIRST_PAGE : MSG_NEXT_PAGE, id, offset == 0 ? 0 : 1, items).sendToTarget();
            // Only a short page ends the loop. With 40 marks and page size 20, the loader sends
            // 20, then 20, then an empty next-page message.
            more = rows == pageSize;
            offset += rows;
        }
    }
}
