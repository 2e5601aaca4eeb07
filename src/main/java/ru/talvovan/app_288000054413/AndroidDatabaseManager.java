/*
 * Dumps every table listed in Tables.TABLES into a single scrollable text view. Each table gets a
 * header with its row count, the column names joined by bars, and then each row's values, with
 * blob columns shown as a placeholder. All queries run synchronously in onCreate, on the main
 * thread, before the view is set.
 */
package ru.talvovan.app_288000054413;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import app.data.Database;
import db.Tables;

/**
 * The local base's tables: each with its columns and rows.
 */
public class AndroidDatabaseManager extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        StringBuilder sb = new StringBuilder();
        for (String table : Tables.TABLES)
        {
            Cursor c = Database.getDatabase().query(table, null, null, null, null, null, null);
            try
            {
                sb.append(table).append(" (").append(c.getCount()).append(")\n")
                        .append(String.join(" | ", c.getColumnNames())).append('\n');
                while (c.moveToNext())
                {
                    for (int i = 0; i < c.getColumnCount(); i++)
                        sb.append(i > 0 ? " | " : "").append(c.getType(i) == Cursor.FIELD_TYPE_BLOB ? "(blob)" : c.getString(i));
                    sb.append('\n');
                }
                sb.append('\n');
            }
            finally
            {
                // Closed in finally, so a failing read still releases the cursor.
                c.close();
            }
        }
        TextView text = new TextView(this);
        text.setId(R.id.databaseManagerText);
        text.setText(sb.toString());
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
        setTitleText("База данных");
    }
}
