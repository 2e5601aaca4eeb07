package app.animation;

import android.database.Cursor;

/**
 * Turns the current row of a cursor into a list item (used by the cursor loaders).
 */
public interface CursorMapper
{
    /**
     * @return the item for the cursor's current row, or null to skip the row
     */
    Object map(Cursor cursor);
}
