/*
 * Loads one page of forum messages for a forum key on the thread that runs it. run takes the
 * earliest timestamp among the captured messages and the count of further messages sharing it,
 * then requests a page of 10 or 20 over HTTP GET. parseMessages turns the JSON into
 * loadedMessages, skipping ids already held. On success the captured and new messages are merged
 * into sortedMessages and ordered by MessageOrderComparator. The result goes to the captured
 * forum's UI thread when its activity is active; otherwise only the message id is dispatched on
 * outer.
 */
package app.talvovan.homepage;

import android.os.Message;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import app.adapter.ForumMessage;
import app.animation.AppLog;
import app.animation.ContactsEventSender;
import app.animation.ForumRequests;
import app.animation.HttpConfigurer;
import app.animation.JsonUtils;

import data.ElementPermissions;
import model.Element;
import app.model.Refs.ElementRef;
import text.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.app_288000054413.BaseActivity;

class UnauthMessagesLoader implements Runnable {
   final ForumFragment outer;
     private String forumKey;
   final String capturedKey;
   /**
    * Raw list expected to hold ForumMessage objects; run casts it when iterating.
    */
   final ArrayList capturedMessages;
   ForumFragment forum;
     private ArrayList<ForumMessage> loadedMessages;
     private ArrayList<ForumMessage> sortedMessages;
     /**
      * Set only from the first page's is_end flag.
      */
     private boolean isEnd;
     /**
      * null means success; any non-null text keeps the result from being delivered.
      */
     private String errorText;
     private boolean largePage;
   final ForumFragment capturedForum;
   final boolean capturedLargePage;

   UnauthMessagesLoader(ForumFragment outer, String capturedKey, ForumFragment capturedForum, ArrayList capturedMessages, boolean capturedLargePage) {
      this.outer = outer;
      this.capturedKey = capturedKey;
      this.capturedForum = capturedForum;
      this.capturedMessages = capturedMessages;
      this.capturedLargePage = capturedLargePage;
      this.forumKey = null;
      this.loadedMessages = new ArrayList();
      this.sortedMessages = new ArrayList();
      this.isEnd = false;
      this.errorText = null;
      this.largePage = false;
   }
   private void sortMessages() {
      // The comparator receives this loader, so it can read the loader's state while sorting.
      MessageOrderComparator comparator = new MessageOrderComparator(this);
      // sortedMessages already holds the captured messages from run, so the new ones are appended
      // and the whole list is sorted together.
      this.sortedMessages.addAll(this.loadedMessages);
      Collections.sort(this.sortedMessages, comparator);
   }

   /**
    * Parses one response into the given list; a failure sets errorText and returns, leaving any
    * messages parsed so far in the list.
    */
   private void parseMessages(String json, ArrayList<ForumMessage> loadedMessages, HashSet<Integer> excludeIds, boolean isFirstPage) {
      try {
         JSONObject jsonObj = new JSONObject(json);
         boolean status = JsonUtils.getBoolean(jsonObj, "status", false);
         // A missing status counts as false, so such a response is treated as an error.
         if (!status) {
            this.errorText = "Ошибка запроса на сервер";
            AppLog.error("OFF", "GetUnauthForumMessagesAsyncTask error parsing json > " + JsonUtils.getString(jsonObj, "error_text", "(empty_value)"));
            return;
         }

         // Only the first page sets the end flag and stores the read_tracking setting for the key;
         // run always passes true.
         if (isFirstPage) {
            this.isEnd = JsonUtils.getBoolean(jsonObj, "is_end", false);
            ElementPermissions.keepReadTracking(this.capturedKey, JsonUtils.getBoolean(jsonObj, "read_tracking", false));
         }

         JSONArray itemsArray = JsonUtils.getArray(jsonObj, "items", null);
         if (itemsArray == null) {
            this.errorText = "Сервер не вернул ни одного сообщения";
            return;
         }

         for(int i = 0; i < itemsArray.length(); ++i) {
            Object item = itemsArray.get(i);
            // A null item is skipped, but any item that is not a JSONObject aborts the whole
            // parse.
            if (item != null) {
               if (!(item instanceof JSONObject)) {
                  this.errorText = "Неправильный формат данных";
                  return;
               }

               ForumMessage msg = ForumRequests.parseMessage((JSONObject)item, this.capturedKey);
               if (msg != null) {
                  int id = msg.id;
                  boolean exists = false;
                  // Messages with a negative id are never deduplicated, and a null excludeIds lets
                  // every message through.
                  if (excludeIds != null && id >= 0) {
                     exists = excludeIds.contains(Integer.valueOf(id));
                  }

                  if (!exists) {
                     loadedMessages.add(msg);
                  }
               }
            }
         }
      } catch (Exception e) {
         // The full raw response is logged, not just the exception.
         AppLog.error("OFF", "GetUnauthForumMessagesAsyncTask exception parsing json > " + StringUtils.orDefault(json, "(empty)"));
         this.errorText = "Неправильный формат данных";
      }
   }
   @Override
   public void run() {
      forum = this.capturedForum;
      forumKey = this.capturedKey;
      long earliestTimestamp = 0L;
      int earliestCount = 0;
      // Ids of the captured messages, handed to parseMessages so messages already held are not
      // added twice.
      HashSet<Integer> seenMessageIds = new HashSet<Integer>();
      if (this.capturedMessages != null) {
         // Captured messages go into the sorted result first.
         sortedMessages.addAll(this.capturedMessages);
         long prevTimestamp = 0L;
         // find the oldest known timestamp and count the further messages that share it
         outer:
         for (ForumMessage msg : (ArrayList<ForumMessage>) this.capturedMessages) {
            if (msg != null && msg.id >= 0) {
               seenMessageIds.add(Integer.valueOf(msg.id));
               int ts = msg.timestamp;
               if (ts > 0) {
                  // A strictly smaller positive timestamp restarts the count at 0, and an equal
                  // one increments it; e.g. timestamps 50, 30, 30, 40 give prevTimestamp 30 and
                  // earliestCount 1. Messages with a negative id or a timestamp of 0 are ignored.
                  if (prevTimestamp == 0L || ts < prevTimestamp) {
                     prevTimestamp = ts;
                     earliestCount = 0;
                     continue outer;
                  }
                  if (ts == prevTimestamp) {
                     ++earliestCount;
                  }
               }
            }
         }
         earliestTimestamp = prevTimestamp;
      }
      if (earliestTimestamp == 0L) {
         // With no usable timestamp the current time in seconds is used, and earliestCount is then
         // still 0.
         earliestTimestamp = System.currentTimeMillis() / 1000L;
      }

      this.largePage = this.capturedLargePage;
      loadedMessages.clear();
      isEnd = false;
      errorText = null;
      try {
         // The page size is 20 for a large page, else 10; earliestCount and earliestTimestamp are
         // passed along to the URL builder.
         String url = ForumRequests.buildUrl(this.forumKey, this.largePage ? 20 : 10, earliestCount, earliestTimestamp);
         HttpURLConnection connection = (HttpURLConnection)(new URL(url)).openConnection();
         // Shared connection settings are applied before the method and headers set here.
         HttpConfigurer.configure(connection);
         connection.setRequestMethod("GET");
         connection.setRequestProperty("charset", "utf-8");
         connection.setUseCaches(false);
         int responseCode = connection.getResponseCode();
         // Any status other than 200 is an error, including other 2xx codes.
         if (responseCode != 200) {
            AppLog.warn("OFF", String.format("GetUnauthForumMessagesTaskResult>responseCode not ok=%d url=%s", responseCode, url));
            this.errorText = "Ошибка выполнения запроса на сервер";
            AppLog.disconnect(connection);
         } else {
            InputStream inputStream = connection.getInputStream();
            String response = StringUtils.readStream(inputStream);
            // A null or empty body is treated like a failed request.
            if (response != null && response.length() != 0) {
               this.parseMessages(response, loadedMessages, seenMessageIds, true);
            } else {
               AppLog.warn("OFF", String.format("GetUnauthForumMessagesTaskResult>no response, url=%s", url));
               this.errorText = "Ошибка выполнения запроса на сервер";
               AppLog.disconnect(connection);
            }
         }
      } catch (Exception e) {
         // On an exception partial results are dropped and errorText is set, so nothing is
         // delivered.
         loadedMessages.clear();
         this.isEnd = false;
         AppLog.warn("OFF", String.format("GetUnauthForumMessagesAsyncTask except %s > %s", StringUtils.orDefault(this.forumKey, "(empty)"), e.getMessage()));
         this.errorText = "Ошибка выполнения запроса на сервер";
      }

      // Results are delivered only when there is no error; on failure run ends with nothing but
      // logging.
      if (this.errorText == null) {
         this.sortMessages();
         ForumFragment.MessagesLoadResult result = new ForumFragment.MessagesLoadResult(this.forumKey, this.sortedMessages, this.isEnd, this.errorText);
         // The ref supplies the chatId and messageId that go into the UI message.
         ElementRef ref = Element.findByKey(this.forumKey);
         if (forum != null && BaseActivity.isActive(forum.getHostActivity())) {
            Message msg = new Message();
            // The message id, the ref's ids and the result are packed into one Message, which
            // LoadResultCallback carries to the UI thread.
            ContactsEventSender.setPayload(msg, ForumFragment.MSG_MESSAGES_LOADED, ref.chatId, ref.messageId, result);
            BaseActivity.postToUi(forum.getHostActivity(), new LoadResultCallback(this, msg));
         } else {
            // When the captured forum is null or its activity is inactive, outer receives only the
            // message id, without the result.
            outer.dispatchMessage(ForumFragment.MSG_MESSAGES_LOADED);
         }
      }
   }
}
