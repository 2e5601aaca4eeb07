/*
 * Shows either one element's feed or, without an element, the user's subscribed channels.
 * onCreateView reads the arguments once and builds a view that is cached across re-creations. In
 * feed mode, loadPage runs UnauthMessagesLoader on a background thread, and its page comes back to
 * handleMessage as MSG_MESSAGES_LOADED. handleMessage replaces loaded, stores the unread count and
 * calls showMessages, which fills shown, messages, found and quotes for the open thread.
 * openThread and handleBack move through threads using a stack. Channel mode fetches JSON on a
 * thread and fills the list on the UI thread. The flags loading, isEnd and reloadPending gate
 * every load.
 */
package app.talvovan.homepage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import app.adapter.ForumMessage;
import app.adapter.ForumMessageAdapter;
import app.animation.AppLog;
import app.animation.BundleUtils;
import app.animation.ContextMenu;
import app.animation.ForumRequests;
import app.animation.HttpConfigurer;
import app.animation.JsonUtils;
import app.animation.ServerConfig;
import app.animation.ImageOpener;
import app.animation.ViewUtils;
import app.marks.FavoriteStore;
import app.model.Refs;
import core.Session;
import data.ElementCounters;
import data.ElementPermissions;
import model.Element;
import model.ElementFactory;
import store.ComplexScheme;
import ru.talvovan.app_288000054413.BaseActivity;
import ru.talvovan.app_288000054413.ForumOneMsgChangesActivity;
import ru.talvovan.app_288000054413.ManageForumsActivity;
import ru.talvovan.app_288000054413.OneForumMessageActivity;

/**
 * Feed (forums) tab of a user or element: the feed's messages, an open thread (root and starting message from
 * "forum_msg_*"), back to the previous thread, search "forums_start_search_string". UnauthMessagesLoader loads
 * pages (newest first, older ones on scrolling to the end). Without an element (the main menu's "main:forums"
 * tab) it lists the user's subscribed channels with their unread counts.
 */
public class ForumFragment extends BaseFragment {
    /** a feed page, MessagesLoadResult in obj */
    public static final int MSG_MESSAGES_LOADED = 186;
    /** a new or changed message in the feed keyed by obj */
    public static final int MSG_FEED_CHANGED = 187;
    /** the feed of element obj marked read (ComplexScheme.markAllRead) */
    public static final int MSG_FEED_READ = 86;

    /**
     * Stays null in channel-list mode; only readArgs sets it.
     */
    private Element element;
    private ListView list;
    /** the current thread's messages */
    protected final ArrayList<Refs.ElementRef> messages = new ArrayList<>();
    /**
     * -1 means none. A positive rootSerId makes showMessages filter by thread.
     */
    private int msgSerId = -1, msgNumId = -1, rootSerId = -1, rootNumId = -1;
    /** threads opened before: {rootSer, rootNum, msgSer, msgNum} */
    private final Stack<int[]> threads = new Stack<>();
    /**
     * Lets the getters call readArgs before onCreateView. It also keeps a later openThread from
     * being overwritten by reading the arguments again.
     */
    private boolean argsRead;
    /** the feed element's id and type under the names feed mark handlers read; -1 for none */
    public int elementKey = -1, elementName = -1;

    /** all loaded messages (newest first), and those shown (the thread) */
    private final ArrayList<ForumMessage> loaded = new ArrayList<>();
    private final ArrayList<ForumMessage> shown = new ArrayList<>();
    /** the user's channels (main menu tab) */
    private final ArrayList<Element> channels = new ArrayList<>();
    /**
     * Holds the keys of messages matching the search string; the adapter highlights them.
     */
    private final AppLog.ElementRef.SearchResult found = new AppLog.ElementRef.SearchResult();
    /**
     * Maps a message's key to a one-entry result holding the message it quotes. showMessages
     * rebuilds this map together with found.
     */
    private final HashMap<AppLog.ElementRef, AppLog.ElementRef.SearchResult> quotes = new HashMap<>();
    private ForumMessageAdapter adapter;
    private TextView status;
    private String searchString = "";
    /**
     * loading blocks overlapping loads, and isEnd stops requests for older pages. reloadPending
     * asks for a fresh first page once the running load finishes.
     */
    private boolean loading, isEnd, reloadPending;

    /** A feed page as the loader built it, together with the messages loaded before. */
    public static class MessagesLoadResult {
        /**
         * Compared with element.getKey() in handleMessage, so a page for another feed is ignored.
         */
        public final String forumKey;
        public final ArrayList<ForumMessage> messages;
        public final boolean isEnd;
        public final String errorText;

        public MessagesLoadResult(String forumKey, ArrayList<ForumMessage> messages, boolean isEnd, String errorText) {
            this.forumKey = forumKey;
            this.messages = messages;
            this.isEnd = isEnd;
            this.errorText = errorText;
        }
    }

    private void readArgs() {
        if (argsRead) return;
        argsRead = true;
        Bundle a = getArguments();
        msgSerId = BundleUtils.getInt(a, "forum_msg_ser_id", -1);
        msgNumId = BundleUtils.getInt(a, "forum_msg_num_id", -1);
        rootSerId = BundleUtils.getInt(a, "forum_msg_root_ser_id", -1);
        rootNumId = BundleUtils.getInt(a, "forum_msg_root_num_id", -1);
        // The search string is lowercased so showMessages can match without regard to case.
        searchString = BundleUtils.getString(a, "forums_start_search_string", "").trim().toLowerCase();
        AppLog.ElementRef ref = Element.parseRef(BundleUtils.getString(a, "bundle_param_element", ""));
        // Only a positive type and id create the element; otherwise the tab lists channels.
        if ((ref.type > 0) && (ref.id > 0)) element = ElementFactory.get(ref.id, ref.type);
        if (element != null) {
            elementKey = element.getId();
            elementName = element.getType();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        readArgs();
        // The view is built only once; a cached view is reused after detachView.
        if (getCachedView() == null) {
            Context ctx = inflater.getContext();
            LinearLayout root = new LinearLayout(ctx);
            root.setOrientation(LinearLayout.VERTICAL);
            status = new TextView(ctx);
            list = new ListView(ctx);
            if (element != null) {
                // Action type 0 with no ser and num opens the editor for a new message.
                root.addView(button(ctx, "Написать сообщение", v -> openEditor(0, -1, -1)));
                createFeedAdapter();
            } else {
                root.addView(button(ctx, "Добавить канал", v -> BaseActivity.startActivitySafely(getActivity(),
                        new Intent(getActivity(), ManageForumsActivity.class), "forums:addChannel")));
                root.addView(button(ctx, "Отметить все прочитанными", v -> loadChannels(true)));
                // The adapter reads the channels list itself, so refilling channels and calling
                // notifyDataSetChanged redraws it.
                list.setAdapter(new ArrayAdapter<Element>(ctx, android.R.layout.simple_list_item_1, channels) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        TextView v = (TextView) super.getView(position, convertView, parent);
                        Element e = getItem(position);
                        int unread = ElementCounters.getUnreadForums(e, true);
                        // A channel with 3 unread messages shows as "Name (3)".
                        v.setText((unread > 0) ? String.format("%s (%d)", e.getName(), unread) : e.getName());
                        return v;
                    }
                });
                list.setOnItemClickListener((p, v, pos, id) -> BaseActivity.openChannel(getActivity(), channels.get(pos)));
            }
            root.addView(status);
            // Height 0 with weight 1 lets the list take the space left below the buttons and
            // status line.
            root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            setCachedView(root);
            // Only feed mode loads here; channel mode loads in onResume.
            if (element != null) loadPage(false);
        } else {
            detachView();
        }
        return getCachedView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A non-null status means the view exists. The channel list is fetched again on every
        // resume.
        if ((element == null) && (status != null)) loadChannels(false);
    }

    /** readAll marks everything read first. */
    private void loadChannels(final boolean readAll) {
        status.setText("Загрузка...");
        new Thread(() -> {
            JSONObject result = null;
            try {
                // With readAll, the read request goes first, so the list fetched next carries the
                // updated unread counts.
                if (readAll) HttpConfigurer.post(ServerConfig.getBaseUrl() + "/api/forum/read");
                result = new JSONObject(HttpConfigurer.get(ServerConfig.getBaseUrl() + "/api/channels?subscribed=1"));
            } catch (Exception e) {
                AppLog.warn("FRMF", "channels > " + e.getMessage());
            }
            final JSONObject o = result;
            BaseActivity.postToUi(this, () -> showChannels(o, readAll));
        }).start();
    }

    private void showChannels(JSONObject o, boolean readAll) {
        channels.clear();
        // items stays null unless the response's status is true; a null items skips the loop and
        // shows the failure text.
        JSONArray items = JsonUtils.getBoolean(o, "status", false) ? JsonUtils.getArray(o, "items", new JSONArray()) : null;
        for (int i = 0; (items != null) && (i < items.length()); i++) {
            JSONObject c = items.optJSONObject(i);
            Element e = ElementFactory.get(JsonUtils.getInt(c, "id", 0), JsonUtils.getInt(c, "type", 0));
            e.setName(JsonUtils.getString(c, "name", ""));
            e.setHasForum(true);
            // Every listed channel is stored as subscribed, so ChannelFragment.canSubscribe gives
            // false for it.
            ChannelFragment.setSubscribed(e, true);
            ElementCounters.set(ElementCounters.unreadForumCounts, e, JsonUtils.getInt(c, "unread", 0));
            // With readAll, each channel is also marked read locally through ComplexScheme.
            if (readAll) ComplexScheme.markAllRead(e);
            channels.add(e);
        }
        status.setText((items == null) ? "Не удалось загрузить каналы"
                : (channels.isEmpty() ? "Вы не подписаны ни на один канал" : ""));
        ((ArrayAdapter<?>) list.getAdapter()).notifyDataSetChanged();
    }

    static TextView button(Context ctx, String caption, View.OnClickListener listener) {
        TextView b = new TextView(ctx);
        b.setText(caption);
        b.setPadding(24, 24, 24, 24);
        b.setTextColor(0xFF1565C0);
        ViewUtils.applyFont(b);
        b.setOnClickListener(listener);
        return b;
    }

    private void createFeedAdapter() {
        // The adapter gets this same listener in several slots; each view's tag holds its
        // ForumMessage.
        View.OnClickListener reply = v -> {
            ForumMessage m = (ForumMessage) v.getTag();
            openEditor(1, m.serId, m.numId);
        };
        View.OnClickListener author = v -> {
            if (v.getTag() instanceof Element) {
                Element e = (Element) v.getTag();
                BaseActivity.openElement(getActivity(), e.getId(), e.getType());
            }
        };
        // The pin view's tag holds the message's ElementRef.
        View.OnClickListener pin = v -> togglePin((Refs.ElementRef) v.getTag());
        adapter = new ForumMessageAdapter(getHostActivity(), shown, reply, null, reply,
                new MessageMenuClickListener(this), null, author, pin, null, found, quotes, null, reply,
                v -> showMessageMenu(v), LinkMovementMethod.getInstance(), this);
        adapter.listWidth = getResources().getDisplayMetrics().widthPixels;
        list.setAdapter(adapter);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                // Reaching the last row asks for an older page. loadPage's guards drop repeated
                // calls while a load runs or after the end.
                if ((total > 0) && (first + visible >= total)) loadPage(true);
            }
        });
    }

    /** The first page, or with older the one after those loaded. */
    public void loadPage(boolean older) {
        // Returns early while loading, without an element, or for older pages once isEnd is set.
        if (loading || (element == null) || (older && isEnd)) return;
        loading = true;
        status.setText("Загрузка...");
        // Older pages get a copy of loaded, so the loader thread never shares the list the UI
        // thread replaces. The first page passes null.
        final UnauthMessagesLoader loader = new UnauthMessagesLoader(this, element.getKey(), this, older ? new ArrayList<>(loaded) : null, false);
        new Thread(() -> {
            loader.run();
            // a failed loader sends nothing, so loading ends here after it
            BaseActivity.postToUi(this, () -> {
                // If handleMessage already cleared loading, the page has arrived and this does
                // nothing.
                if (!loading) return;
                loading = reloadPending = false;
                status.setText("Не удалось загрузить ленту");
            });
        }).start();
    }

    @Override
    public boolean handleMessage(Message msg) {
        if ((msg.what == MSG_FEED_CHANGED) && (element != null) && element.getKey().equals(msg.obj)) {
            // If a load is running, loadPage returns early, and reloadPending makes handleMessage
            // start a fresh first page afterwards. Otherwise the load starts now.
            reloadPending = loading;
            loadPage(false);
            return false;
        }
        if ((msg.what == MSG_FEED_READ) && (adapter != null) && Element.matches(msg.obj, element)) {
            // Every shown message is redrawn in its read state.
            for (ForumMessage m : shown) adapter.updateItemState(m, false);
            adapter.notifyDataSetChanged();
            return false;
        }
        // Other message codes go to the base class.
        if (msg.what != MSG_MESSAGES_LOADED) return super.handleMessage(msg);
        if (!(msg.obj instanceof MessagesLoadResult)) return false;
        MessagesLoadResult r = (MessagesLoadResult) msg.obj;
        // A page for another feed leaves loading set, so this feed's own page can still arrive.
        if ((element == null) || !element.getKey().equals(r.forumKey)) return false;
        loading = false;
        isEnd = r.isEnd;
        loaded.clear();
        // The page replaces everything loaded before; it already includes the earlier messages.
        loaded.addAll(r.messages);
        // the feed's unread messages are counted where the channel list keeps them: the page menu offers to read them
        int unread = 0;
        // A page with 3 unread messages out of 20 sets the counter to 3.
        for (ForumMessage m : loaded) if (m.isUnread()) unread++;
        ElementCounters.set(ElementCounters.unreadForumCounts, element, unread);
        showMessages();
        // A change that came during the load gets a fresh first page now.
        if (reloadPending) {
            reloadPending = false;
            loadPage(false);
        }
        return true;
    }

    /** A page came while the feed was off screen: it is dropped and the next load starts afresh. */
    public void dispatchMessage(int what) {
        // Both flags are cleared so the next loadPage is not blocked by the dropped page.
        if (what == MSG_MESSAGES_LOADED) loading = reloadPending = false;
    }

    /** Shows the open thread's loaded messages (all without a thread), search hits highlighted. */
    private void showMessages() {
        shown.clear();
        messages.clear();
        found.clear();
        quotes.clear();
        for (ForumMessage m : loaded) {
            // Inside a thread only messages whose serId equals rootSerId are kept; rootNumId plays
            // no part in the filter.
            if ((rootSerId > 0) && (m.serId != rootSerId)) continue;
            shown.add(m);
            messages.add(m.getRef());
            // Keys of found and quotes are built from elementId and objectType, the form the
            // adapter looks up.
            AppLog.ElementRef key = new AppLog.ElementRef(m.elementId, m.objectType);
            // Search hits are marked, not filtered: every message of the thread is still shown.
            if ((searchString.length() > 0) && (m.subject + "\n" + m.text).toLowerCase().contains(searchString)) found.add(key);
            if (m.quote != null) {
                AppLog.ElementRef.SearchResult q = new AppLog.ElementRef.SearchResult();
                q.add(new AppLog.ElementRef(m.quote.serId, m.quote.numId));
                quotes.put(key, q);
            }
        }
        status.setText(shown.isEmpty() ? "В ленте нет сообщений" : "");
        adapter.notifyDataSetChanged();
        // Scrolls to the starting message when it is among the shown ones; with -1, -1 it usually
        // is not found.
        int at = indexOfMessage(new Refs.ElementRef(msgSerId, msgNumId), messages);
        if (at >= 0) list.setSelection(at);
    }

    private void togglePin(Refs.ElementRef ref) {
        // The pin toggles on whether the message is a feed favourite of this element.
        if (FavoriteStore.isFavoriteInFeed(element.getType(), element.getId(), ref.serId, ref.numId)) {
            FavoriteStore.removeFavorite(ref.serId, ref.numId, FavoriteStore.KIND_FEED_MSGS);
        } else {
            FavoriteStore.addFavorite(FavoriteStore.KIND_FEED_MSGS, 0, element.getType(), element.getId(), ref.serId, ref.numId);
        }
        adapter.notifyDataSetChanged();
    }

    /** Message menu (long press on reply): thread, edit, edit history. */
    private boolean showMessageMenu(View v) {
        final ForumMessage m = (ForumMessage) v.getTag();
        ArrayList<ContextMenu.ContextMenuItem> items = new ArrayList<>();
        items.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty", "Открыть тему", x -> {
            openThread(m.serId, m.serId);
            showMessages();
        }));
        // Only the author gets the edit entry.
        if (m.authorId == Session.currentUserId())
            items.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty", "Изменить", x -> openEditor(2, m.serId, m.numId)));
        // The history entry appears only for messages edited at least once.
        if (m.edits > 0)
            items.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty", "История изменений", x -> openHistory(m)));
        BaseActivity a = getHostActivity();
        ContextMenu.show(items, a, v, a.getScreenSize().x, a.getScreenSize().y, a.getContextMenuWidth(), a.getContextMenuMaxHeight(), false);
        return true;
    }

    /** actionType: 0 new, 1 reply to (ser, num), 2 edit (ser, num) */
    private void openEditor(int actionType, int ser, int num) {
        Intent intent = new Intent(getActivity(), OneForumMessageActivity.class);
        BundleUtils.putIntExtra(intent, "forum_action_type", actionType);
        BundleUtils.putStringExtra(intent, "bundle_param_element", element.getKey());
        BundleUtils.putIntExtra(intent, "forum_msg_ser_id", ser);
        BundleUtils.putIntExtra(intent, "forum_msg_num_id", num);
        BaseActivity.startActivitySafely(getActivity(), intent, "forum:editor " + actionType);
    }

    private void openHistory(ForumMessage m) {
        Intent intent = new Intent(getActivity(), ForumOneMsgChangesActivity.class);
        BundleUtils.putStringExtra(intent, "bundle_param_element", element.getKey());
        BundleUtils.putIntExtra(intent, "forum_msg_ser_id", m.serId);
        BundleUtils.putIntExtra(intent, "forum_msg_num_id", m.numId);
        BaseActivity.startActivitySafely(getActivity(), intent, "forum:history");
    }

    /**
     * The getters call readArgs, so they give the arguments' values even before onCreateView.
     */
    public Element getDialogElement() {
        readArgs();
        return element;
    }

    public int getElementType() {
        readArgs();
        return (element != null) ? element.getType() : -1;
    }

    public int getElementId() {
        readArgs();
        return (element != null) ? element.getId() : -1;
    }

    public int getMsgSerId() { readArgs(); return msgSerId; }
    public int getMsgNumId() { readArgs(); return msgNumId; }
    public int getRootSerId() { readArgs(); return rootSerId; }
    public int getRootNumId() { readArgs(); return rootNumId; }

    /** The previous position is kept for handleBack. */
    public void openThread(int rootSer, int rootNum) {
        readArgs();
        // The current thread and starting message are pushed so handleBack can restore them.
        threads.push(new int[]{rootSerId, rootNumId, msgSerId, msgNumId});
        rootSerId = rootSer;
        rootNumId = rootNum;
        // A newly opened thread has no starting message to scroll to.
        msgSerId = -1;
        msgNumId = -1;
    }

    /** Back within the feed: to the thread opened before, from the first thread to the whole feed. */
    public void handleBack() {
        readArgs();
        if (!threads.isEmpty()) {
            int[] p = threads.pop();
            rootSerId = p[0]; rootNumId = p[1]; msgSerId = p[2]; msgNumId = p[3];
        } else {
            // With an empty stack, everything is reset and the whole feed is shown.
            rootSerId = rootNumId = msgSerId = msgNumId = -1;
        }
        // adapter is null in channel mode and before the view is built.
        if (adapter != null) showMessages();
    }

    public int indexOfMessage(Refs.ElementRef ref, List<Refs.ElementRef> list) {
        // indexOf relies on ElementRef.equals, so only ser and num need to match.
        return (list != null) ? list.indexOf(ref) : -1;
    }

    /** Moves a pinned message by shift rows (-1 up, 1 down); the new order is stored in the favorites. */
    public void moveMessage(Refs.ElementRef ref, int shift) {
        int from = indexOfMessage(ref, messages);
        int to = from + shift;
        // For example, moving the first row up gives to = -1, and nothing changes.
        if ((from < 0) || (to < 0) || (to >= messages.size())) return;
        Refs.ElementRef other = messages.get(to);
        // The stored order is swapped first, then the in-memory lists.
        FavoriteStore.swapFavorites(FavoriteStore.KIND_FEED_MSGS, ref.serId, ref.numId, other.serId, other.numId);
        Collections.swap(messages, from, to);
        // shown is swapped only when both indexes fall within it.
        if (Math.max(from, to) < shown.size()) Collections.swap(shown, from, to);
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /** the tab's action: the feed's back button */
    public void handleAction() {
        handleBack();
    }

    /** to the current thread's last message */
    public void handleShortcutAction() {
        // The last row holds the thread's oldest loaded message, since pages come newest first.
        if ((list != null) && (messages.size() > 0)) list.setSelection(messages.size() - 1);
    }

    /** null for an unknown element */
    public String getTitleForElement(AppLog.ElementRef ref) {
        if (ref == null) return null;
        Element e = ElementFactory.find(ref.id, ref.type);
        return (e != null) ? e.getTitle() : null;
    }

    /** The user reads the feed on screen: its unread counts are cleared. */
    public void notifyUserInteraction(String reason) {
        readArgs();
        if ((element == null) || !isResumed()) return;
        // A non-zero stored counter makes this true even when no shown message is unread, so the
        // counter still gets cleared.
        boolean unread = ElementCounters.getUnreadForums(element, true) > 0;
        // with read tracking only messages on screen and below it (older) count as read
        boolean tracking = ElementPermissions.isReadTracking(element);
        int first = (list != null) ? list.getFirstVisiblePosition() : 0, upTo = 0;
        for (int i = 0; i < shown.size(); i++) {
            ForumMessage m = shown.get(i);
            // Read messages are skipped. With tracking on, unread messages above the first visible
            // row are skipped too.
            if (!m.isUnread() || (tracking && (i < first))) continue;
            unread = true;
            // upTo ends as the highest numId among the messages counted as read.
            upTo = Math.max(upTo, m.numId);
            adapter.updateItemState(m, false);
        }
        if (!unread) return;
        AppLog.debug("FRMF", reason + ": read " + Element.refOf(element));
        ElementCounters.set(ElementCounters.unreadForumCounts, element, 0);
        ElementCounters.set(ElementCounters.newForumCounts, element, 0);
        // With tracking, the server gets the highest number counted as read; otherwise 0 is sent.
        ForumRequests.markRead(element.getKey(), tracking ? upTo : 0);
        if (adapter != null) adapter.notifyDataSetChanged();
    }
}
