/*
 * Works in one of two modes, chosen in onCreateView by whether the argument resolves to an
 * element. Without one it lists conversations from ChatMessage.loadConversations; with one it
 * shows a paged dialog from ChatMessage.loadDialog plus a composer. refresh runs on every resume
 * and after each accepted send. In dialog mode, new answers go through apply, which rebuilds
 * chatMessages together with the parallel messages ref list, the search hits and the highlight.
 * The scroll state (pendingScroll, the stored offsets and the scrolling flag) is shared with
 * MessageListScroller through beginScroll and endScroll.
 */
package app.talvovan.homepage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import app.adapter.ChatMessage;
import app.adapter.MessageListAdapter;
import app.animation.AppLog;
import app.animation.BundleUtils;
import app.animation.ContextMenu;
import app.core.Account;
import app.core.Elements;
import app.marks.FavoriteStore;
import app.model.Refs;
import model.Element;
import model.ElementFactory;
import ru.talvovan.app_288000054413.BaseActivity;
import ru.talvovan.app_288000054413.R;
import store.UserMessages;

/**
 * The conversation tab of a user's page (OtherUserActivity). Without "bundle_param_element" it is
 * the main menu's messages tab: a list of conversations, a tap opens one.
 */
public class MessagesFragment extends BaseFragment {
    /** Last messages read at a time (scrolling to the top reads as many more) */
    static final int PAGE = 50;
    /**
     * Request code that ties the file picker started by the attach button to its result in
     * onActivityResult.
     */
    private static final int PICK_FILE = 7301;

    /**
     * Cached by getDialogElement. Null means the fragment is in conversations mode.
     */
    private Element element;
    /** The other user's id (from "bundle_param_element"), -1 - none */
    public int userId = -1;
    /** The rows' messages (series, number), oldest first */
    protected final ArrayList<Refs.ElementRef> messages = new ArrayList<>();
    /** Rows of the dialog (or the main menu tab's conversations) */
    final ArrayList<ChatMessage> chatMessages = new ArrayList<>();
    /**
     * Set in onCreateView and nulled in onDestroy. The asynchronous callbacks check it before
     * touching the screen.
     */
    MessageListView listView;
    MessageListAdapter adapter;
    private ArrayAdapter<ChatMessage> conversationsAdapter;
    private final Elements.ElementRef.SearchResult searchResult = new Elements.ElementRef.SearchResult();
    private EditText input;
    private TextView fileNameView;
    private String fileName;
    private byte[] fileData;
    /**
     * How many of the latest messages loadDialog is asked for. It grows by PAGE each time the top
     * is reached: 50, then 100, then 150.
     */
    private int pageCount = PAGE;
    /**
     * False until the first dialog answer is applied or found unchanged. apply uses it to tell the
     * first load apart, and paging waits for it.
     */
    private boolean loaded;
    /**
     * Decremented on each send, so unsent messages get local ids -1, -2, and so on.
     */
    private int localIds;

    // Scrolling (ScrollToBottomTask): the row to scroll to (-1 - the end) and the saved place
    int pendingScroll = -1;
    int storedFirstIndex, storedFirstOffset, storedPosition, storedOffset;
    /**
     * True between beginScroll and endScroll. While it is set, reaching the top loads no new page,
     * so scrolling done by the code does not trigger paging.
     */
    private boolean scrolling;

    /** Knows where to stand for the last row to be at the bottom */
    static class MessageListView extends ListView {
        MessageListView(Context context) {
            super(context);
        }

        /** Top of the last row when it touches the bottom of the list */
        int getYForScrollingToBottom() {
            int last = getCount() - 1;
            if (last < 0 || getWidth() == 0) return 0;
            // A fresh row for the last item is measured at the list's exact width with unbounded
            // height. For example, a 1000px list with 16px bottom padding and a 200px row gives
            // 1000 - 16 - 200 = 784. With no rows, or before layout (width 0), the result is 0.
            View row = getAdapter().getView(last, null, this);
            row.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            return getHeight() - getPaddingBottom() - row.getMeasuredHeight();
        }
    }

    /** From the argument "bundle_param_element" ("type:id") */
    public Element getDialogElement() {
        if (element == null) {
            AppLog.ElementRef ref = Element.parseRef(BundleUtils.getString(getArguments(), "bundle_param_element", ""));
            // While no element resolves, the argument is parsed again on every call. userId
            // changes only once an element is found.
            if ((ref.type > 0) && (ref.id > 0)) element = ElementFactory.get(ref.id, ref.type);
            if (element != null) userId = element.getId();
        }
        return element;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs first so that element and userId are known before the mode is chosen.
        getDialogElement();
        if (getCachedView() == null) {
            View root = inflater.inflate(R.layout.messages_fragment_layout, container, false);
            listView = new MessageListView(inflater.getContext());
            ((ViewGroup) root.findViewById(R.id.messagesFragmentListContainer)).addView(listView);
            View composer = root.findViewById(R.id.oneUserMessagePopupEditTextLayout);
            // No dialog element: the composer is hidden and the list shows conversations.
            if (element == null) {
                composer.setVisibility(View.GONE);
                bindConversations();
            } else {
                bindDialog(root);
            }
            setCachedView(root);
            // Saved offsets are read only when the view is first built. A reused cached view keeps
            // its own adapter and scroll position.
            restoreState(savedInstanceState);
        } else {
            detachView();
        }
        return getCachedView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume reloads, so the list catches up with messages that arrived while it was
        // paused.
        refresh();
    }

    private void bindConversations() {
        conversationsAdapter = new ArrayAdapter<ChatMessage>(getContext(), android.R.layout.simple_list_item_2,
                android.R.id.text1, chatMessages) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                ChatMessage m = getItem(position);
                ((TextView) v.findViewById(android.R.id.text1)).setText(
                        m.unreadCount > 0 ? String.format(Locale.ROOT, "%s (%d)", m.peerName, m.unreadCount) : m.peerName);
                ((TextView) v.findViewById(android.R.id.text2)).setText(previewOf(m));
                return v;
            }
        };
        listView.setAdapter(conversationsAdapter);
        listView.setOnItemClickListener((parent, view, position, id) ->
                BaseActivity.openMessages(getActivity(), chatMessages.get(position).peerId));
    }

    /** Text without markup; a file gives its name */
    static String previewOf(ChatMessage m) {
        String text = m.text;
        int files = text.lastIndexOf("[files_json]");
        // Everything from the last "[files_json]" marker on is cut off, then square-bracket tags
        // such as [b], [/i] or [url=...] are stripped. For example, "[b]Hi[/b][files_json]..."
        // gives "Hi". Text that is empty but had a file marker becomes "Файл".
        String preview = (files >= 0 ? text.substring(0, files) : text).replaceAll("\\[/?[a-z]+(=[^\\]]*)?\\]", "").trim();
        if (preview.length() == 0 && files >= 0) preview = "Файл";
        return (m.outgoing ? "Вы: " : "") + preview;
    }

    private void bindDialog(View root) {
        final BaseActivity activity = getHostActivity();
        // A single ItemMenuClickListener fills all three of the adapter's favorite-menu slots.
        final ItemMenuClickListener favoriteMenu = new ItemMenuClickListener(this, activity);
        final View.OnClickListener menu = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rows carry their ChatMessage as the view tag. Clicks on views without one are
                // ignored.
                if (v != null && v.getTag() instanceof ChatMessage) showMessageMenu(v, (ChatMessage) v.getTag());
            }
        };
        View.OnClickListener quoteClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Elements.ElementTag tag = (Elements.ElementTag) v.getTag();
                // The quote's tag names the quoted message. It is scrolled to only if that message
                // is among the loaded rows.
                int index = tag != null ? findIndex(tag.ownerId, tag.localId) : -1;
                if (index >= 0) scrollTo(index, "quote");
            }
        };
        adapter = new MessageListAdapter(activity, listView, chatMessages, searchResult,
                v -> {
                    menu.onClick(v);
                    // A long click opens the same menu and counts as handled whenever a view is
                    // passed.
                    return v != null;
                }, menu, this::refresh, userId, quoteClick, favoriteMenu, favoriteMenu, favoriteMenu);
        adapter.availableWidth = getWindowSize().x;
        listView.setAdapter(adapter);
        listView.setDivider(null);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                // at the top of what was read: read the next page
                if (loaded && !scrolling && first == 0 && visible < total && total >= pageCount) {
                    pageCount += PAGE;
                    refresh();
                }
            }
        });
        input = root.findViewById(R.id.oneUserMessagePopupEditText);
        fileNameView = root.findViewById(R.id.messagesFragmentFileName);
        root.findViewById(R.id.messagesFragmentSendBtn).setOnClickListener(v -> send());
        root.findViewById(R.id.messagesFragmentAttachBtn).setOnClickListener(v -> {
            // Asks for any openable content type. The chosen item arrives in onActivityResult
            // under PICK_FILE.
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(pick, PICK_FILE);
        });
    }

    private void showMessageMenu(View anchor, final ChatMessage msg) {
        ArrayList<ContextMenu.ContextMenuItem> items = new ArrayList<>();
        final boolean pinned = msg.isPinned();
        // Only messages the server knows (serverIndex >= 0) can be pinned. Local queued messages
        // offer Delete alone.
        if (msg.serverIndex >= 0) {
            items.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty;vmg_favorites_star_standard",
                    pinned ? "Убрать из избранного" : "В избранное", v -> {
                        // Sends the opposite of the current pin state, then redraws.
                        UserMessages.dispatch(123, msg.ownerId, msg.localId, pinned ? 0 : 1);
                        adapter.notifyDataSetChanged();
                    }));
        }
        items.add(new ContextMenu.ContextMenuItem("@drawable;vmg_empty", "Удалить", v -> {
            // When the adapter does not handle the deletion, the row is removed here and the list
            // is rebuilt through apply, which keeps refs and search hits aligned with the rows.
            if (!adapter.onMessageDeleted(msg)) {
                chatMessages.remove(msg);
                apply(new ArrayList<>(chatMessages));
            }
        }));
        BaseActivity host = getHostActivity();
        ContextMenu.show(items, host, anchor, host.getDisplaySize().x / 2, host.getDisplaySize().y / 2,
                host.getMenuMaxWidth(), host.getMenuMaxHeight(), false);
    }

    public void refresh() {
        if (listView == null) return;
        if (element == null) {
            ChatMessage.loadConversations((list, error) -> {
                if (list == null || listView == null) return;
                chatMessages.clear();
                chatMessages.addAll(list);
                conversationsAdapter.notifyDataSetChanged();
            });
            return;
        }
        ChatMessage.loadDialog(userId, pageCount, (list, error) -> {
            // The answer is dropped if the load failed, the fragment was destroyed, or nothing
            // changed.
            if (list == null || listView == null || sameAsShown(list)) return;
            // messages the server has not taken yet stay at the end
            for (ChatMessage m : chatMessages) {
                if (m.serverIndex < 0) list.add(m);
            }
            apply(list);
        });
    }

    /** The answer has the same messages in the same states: nothing to redraw */
    private boolean sameAsShown(ArrayList<ChatMessage> list) {
        if (list.size() != chatMessages.size()) return false;
        for (int i = 0; i < list.size(); i++) {
            ChatMessage a = list.get(i), b = chatMessages.get(i);
            // Compares position by position, so the same messages in a different order still count
            // as a change.
            if (a.ownerId != b.ownerId || a.localId != b.localId || a.status != b.status || a.read != b.read) return false;
        }
        // An unchanged answer still counts as loaded, so paging can start even though apply is
        // skipped.
        loaded = true;
        return true;
    }

    @Override
    public void onDestroy() {
        // answers that come later leave the screen alone
        listView = null;
        super.onDestroy();
    }

    private void apply(ArrayList<ChatMessage> list) {
        // Read before loaded is set, so only the very first apply sees first == true.
        boolean first = !loaded;
        loaded = true;
        // Groups are marked on the new list before it replaces the shown rows.
        ChatMessage.markGroups(list);
        chatMessages.clear();
        chatMessages.addAll(list);
        messages.clear();
        searchResult.clear();
        // The search string and each text are lowercased with Locale.ROOT, so the match ignores
        // case the same way on every device.
        String search = BundleUtils.getString(getArguments(), "messages_start_search_string", "").toLowerCase(Locale.ROOT);
        // The start target from "msg_to_scroll_to_on_start" is used only on the first load.
        Refs.ElementRef target = first ? refOf(BundleUtils.getString(getArguments(), "msg_to_scroll_to_on_start", "")) : null;
        for (ChatMessage m : chatMessages) {
            messages.add(new Refs.ElementRef(m.ownerId, m.localId));
            if (search.length() > 0 && m.text.toLowerCase(Locale.ROOT).contains(search)) {
                searchResult.add(m.ownerId, m.localId);
                // Without an explicit target, the first match becomes the target. Rows are oldest
                // first, so that is the oldest matching message.
                if (first && target == null) target = messages.get(messages.size() - 1);
            }
        }
        // A target missing from the loaded rows gives -1: nothing is highlighted, and a
        // pendingScroll of -1 means scroll to the end.
        int index = target != null ? messages.indexOf(target) : -1;
        if (index >= 0) chatMessages.get(index).highlighted = true;
        adapter.notifyDataSetChanged();
        if (first || index >= 0) {
            // pendingScroll is set before the scroller is posted, so the queued task sees it.
            pendingScroll = index;
            new MessageListScroller(this, false, first ? "first load" : "refresh").post();
        }
    }

    private static Refs.ElementRef refOf(String s) {
        Element.MessageRef ref = Element.parseMessageRef(s);
        // A reference whose series and number are both zero or less yields null.
        return (ref.serId > 0 || ref.numId > 0) ? new Refs.ElementRef(ref.serId, ref.numId) : null;
    }

    /**
     * Sends the text and the chosen file: the message shows at once as queued, then as sent (or
     * rejected) when the server answers.
     */
    void send() {
        final String text = input.getText().toString().trim();
        // Nothing is sent when there is neither text nor a file.
        if (text.length() == 0 && fileData == null) return;
        ChatMessage m = new ChatMessage();
        m.ownerId = m.senderId = Account.currentUserId();
        m.localId = --localIds;
        m.peerId = userId;
        m.outgoing = true;
        m.status = ChatMessage.STATUS_QUEUED;
        // Only the shown copy carries the file name, in italics on a new line. For example, "hi"
        // with "a.pdf" shows as "hi\r\n[i]a.pdf[/i]". The server gets the text and the file
        // separately.
        m.text = fileName != null ? text + (text.length() > 0 ? "\r\n" : "") + "[i]" + fileName + "[/i]" : text;
        m.sendTime = (int) (System.currentTimeMillis() / 1000);
        chatMessages.add(m);
        // The row is added and applied before the network call, so it appears at once. The scroll
        // that follows takes focus.
        apply(new ArrayList<>(chatMessages));
        new MessageListScroller(this, true, "send").post();
        // Any error marks the queued rows as rejected.
        ChatMessage.send(userId, text, fileName, fileData, (sent, error) -> onMessageResult(error == null));
        // The composer is cleared right after the call starts, without waiting for the answer.
        input.setText("");
        setFile(null, null);
    }

    /** Taken: the dialog is read again; else the queued messages are rejected */
    @Override
    public void onMessageResult(boolean success) {
        if (success) {
            // On success every queued row is removed, and refresh brings in the server's copies.
            chatMessages.removeIf(m -> m.isQueued());
            adapter.notifyDataSetChanged();
            refresh();
            return;
        }
        boolean rejected = false;
        // On failure every queued row becomes rejected. It stays in the list, and the adapter is
        // redrawn only if something changed.
        for (ChatMessage m : chatMessages) {
            if (m.isQueued()) {
                m.status = ChatMessage.STATUS_REJECTED;
                rejected = true;
            }
        }
        if (rejected) adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_FILE || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        // The last path segment is the fallback name when the provider gives no display name.
        String name = uri.getLastPathSegment();
        try (Cursor c = getContext().getContentResolver().query(uri, null, null, null, null)) {
            // The display name is used only when the provider has that column.
            if (c != null && c.moveToFirst() && c.getColumnIndex(OpenableColumns.DISPLAY_NAME) >= 0) {
                name = c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            }
        } catch (Exception ignored) {
            // the name stays the last path segment
        }
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // The whole file is read into memory in 8 KB chunks until read stops returning bytes.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            // The choice is replaced only after a full read. A failure keeps the previous file and
            // shows a toast.
            setFile(name, out.toByteArray());
        } catch (Exception e) {
            AppLog.error("MSGF", "file not read: " + e.getMessage());
            Toast.makeText(getContext(), "Файл не прочитан", Toast.LENGTH_SHORT).show();
        }
    }

    private void setFile(String name, byte[] data) {
        fileName = name;
        fileData = data;
        fileNameView.setText(name);
        // A null name hides the label. send uses setFile(null, null) to clear the attachment.
        fileNameView.setVisibility(name != null ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) return false;
        // Copied into the stored fields only; the scroll code uses them later.
        storedFirstIndex = savedInstanceState.getInt("msgs_first_index");
        storedFirstOffset = savedInstanceState.getInt("msgs_first_offset");
        storedPosition = savedInstanceState.getInt("msgs_position");
        storedOffset = savedInstanceState.getInt("msgs_offset");
        return true;
    }

    @Override
    public void saveViewState(Bundle outState) {
        if (outState == null || listView == null) return;
        // Saves the first visible row and its top, and the last visible row and its top. With no
        // children both offsets are 0.
        View top = listView.getChildAt(0);
        outState.putInt("msgs_first_index", listView.getFirstVisiblePosition());
        outState.putInt("msgs_first_offset", top != null ? top.getTop() : 0);
        View bottom = listView.getChildAt(listView.getChildCount() - 1);
        outState.putInt("msgs_position", listView.getLastVisiblePosition());
        outState.putInt("msgs_offset", bottom != null ? bottom.getTop() : 0);
    }

    void beginScroll(String reason) {
        scrolling = true;
        logScroll("begin " + reason);
    }

    /** The saved place is used up */
    void endScroll(String reason) {
        scrolling = false;
        // Zeroed so that the saved place is applied only once.
        storedFirstIndex = storedFirstOffset = storedPosition = storedOffset = 0;
        logScroll("end " + reason);
    }

    void scrollToPosition(int index, int offset, String reason) {
        // A negative index scrolls nowhere and is only logged.
        if (index >= 0) listView.setSelectionFromTop(index, offset);
        logScroll(reason + " -> " + index);
    }

    void logScroll(String what) {
        AppLog.trace("MSGF", what);
    }

    private void scrollTo(int index, String reason) {
        pendingScroll = index;
        new MessageListScroller(this, false, reason).post();
    }

    /** The known element's name, null - unknown */
    public String getTitleForElement(AppLog.ElementRef ref) {
        if (ref == null) return null;
        Element e = ElementFactory.find(ref.id, ref.type);
        return (e != null) ? e.getTitle() : null;
    }

    /** The unread messages are the last getUnreadCount() rows */
    public void scrollToFirstUnread() {
        Element e = getDialogElement();
        if ((listView == null) || (e == null)) return;
        // For example, 120 rows with 5 unread gives row 115. More unread than rows clamps to row
        // 0.
        int pos = messages.size() - e.getUnreadCount();
        listView.setSelection(Math.max(pos, 0));
    }

    /** Row of the message (series, number), -1 - none */
    public int findIndex(int msgSer, int msgNum) {
        // The row index equals the position in messages, which apply keeps parallel to
        // chatMessages.
        return messages.indexOf(new Refs.ElementRef(msgSer, msgNum));
    }

    /** Moves a pinned message by shift rows (-1 up, 1 down); the new order goes to the favorites */
    public void moveMessage(int msgSer, int msgNum, int shift) {
        int from = findIndex(msgSer, msgNum);
        int to = from + shift;
        // An unknown message, or a shift past either end (the first row moved up, for example),
        // changes nothing.
        if ((from < 0) || (to < 0) || (to >= messages.size())) return;
        Refs.ElementRef other = messages.get(to);
        // The favorites are swapped first, then both lists. chatMessages is swapped only when both
        // indexes exist in it.
        FavoriteStore.swapFavorites(FavoriteStore.KIND_USER_MSGS, msgSer, msgNum, other.serId, other.numId);
        Collections.swap(messages, from, to);
        if (from < chatMessages.size() && to < chatMessages.size()) Collections.swap(chatMessages, from, to);
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /** Tab action: to the last message */
    public void handleAction() {
        if ((listView != null) && (messages.size() > 0)) listView.setSelection(messages.size() - 1);
    }

    /** Shortcut (new messages notification): to the first unread */
    public void handleShortcutAction() {
        scrollToFirstUnread();
    }

    /** The user reads the dialog: its messages are marked read (on the server too) */
    public void notifyUserInteraction(String reason) {
        Element e = getDialogElement();
        boolean unread = false;
        for (ChatMessage m : chatMessages) unread |= m.isNew();
        // Acts only while resumed, and only if the element's count or some row shows unread.
        if ((e != null) && isResumed() && (e.getUnreadCount() > 0 || unread)) {
            AppLog.debug("MSGF", reason + ": read " + Element.refOf(e));
            e.setUnreadCount(0);
            // The unread count is cleared locally before the server is told.
            ChatMessage.markRead(userId);
        }
    }
}
