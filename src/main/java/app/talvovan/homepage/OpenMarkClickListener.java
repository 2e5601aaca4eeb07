/*
 * Handles the menu item that opens an existing mark. It re-reads the mark row from the database by
 * the MarkInfo ref and passes that row's columns to ElementMarksController.addToFavorites. A long
 * toast is shown when no row is found.
 */
package app.talvovan.homepage;

import android.database.Cursor;
import android.view.View;
import android.widget.Toast;

import app.animation.AppLog;
import app.element.ui.ElementMarksController;

import app.data.Database;
import app.database.Queries.MarkQueryBuilder;
import app.marks.FavoriteStore.MarkInfo;

class OpenMarkClickListener implements View.OnClickListener {
   final MessageMenuClickListener menu;
   final MarkInfo info;
   OpenMarkClickListener(MessageMenuClickListener menu, MarkInfo info) {
      this.menu = menu;
      this.info = info;
   }
   @Override
   public void onClick(View v) {
      // Without a ref there is nothing to query, so the click is only logged.
      if(info == null || info.ref == null) {
         AppLog.error("OFF", "openMark no mark info!!!");
         return;
      }
      boolean okSet = false;
      Cursor cursor = null;
      try {
         // The query is built from the mark ref's chatId and messageId.
         cursor = Database.query(MarkQueryBuilder.build(info.ref.chatId, info.ref.messageId));
         if(cursor != null && cursor.getCount() > 0) {
            if(cursor.moveToFirst()) {
               okSet = true;
               // Columns are read by fixed index, so they must match the column order of the query
               // MarkQueryBuilder produces.
               int chatId = cursor.getInt(2);
               int markFlagColor = cursor.getInt(11);
               int markReminderType = cursor.getInt(12);
               int markMsgFlags = cursor.getInt(8);
               String addBy = cursor.getString(13);
               int markMsgDate = cursor.getInt(14);
               int markMsgId = cursor.getInt(5);
               int userId = cursor.getInt(4);
               // Both the row's chatId and the info ref's ids are passed; the last two arguments
               // are a fixed source tag and an empty string.
               ElementMarksController.addToFavorites(
                  menu.outer.getHostActivity(), chatId, info.ref.chatId, info.ref.messageId,
                  markFlagColor,
                  markReminderType,
                  markMsgFlags,
                  addBy,
                  markMsgDate,
                  markMsgId,
                  userId, "forum_messages_favorite_menu", ""
               );
            }
         }
      } finally {
         // The cursor is closed even if the query or a read throws; such an exception still
         // propagates out of onClick.
         if(cursor != null) {
            cursor.close();
         }
      }
      // okSet stays false for a null cursor, an empty result or a failed moveToFirst.
      if(!okSet) {
         Toast.makeText(menu.outer.getHostActivity(), "Пометка не найдена", Toast.LENGTH_LONG).show();
      }
   }
}
