package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import app.animation.ActionDispatcher;
import app.animation.AnalyticsNames;
import app.animation.AnimatorRegistry;
import app.animation.AppLog;
import app.animation.DrawableUtils;
import app.animation.ImageOpener;
import app.animation.JsonUtils;
import app.animation.LinkMovement;
import app.animation.ServerConfig;
import app.animation.UrlBuilder;
import app.animation.ViewUtils;
import app.core.Account;
import app.core.Elements;
import app.data.Database;
import app.element.ui.AppSettings;
import app.marks.FavoriteStore;
import store.UserMessages;
import app.model.AvatarLoader;
import app.model.ChatUser;
import model.Element;
import model.ElementFactory;
import strings.AttachmentKeyBuilder;
import text.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.app_288000054413.BaseActivity;
import ru.talvovan.app_288000054413.R;
import ru.talvovan.app_288000054413.utils.FixedLineNumberLayout;
import ru.talvovan.app_288000054413.utils.FlowLayout;
import ru.talvovan.app_288000054413.utils.TextViewWithPostfix;

/**
 * Keeps its own messages list instead of relying on the base adapter's storage, so getCount,
 * getItem and getItemId read only that list; changes the owner makes to it appear after
 * notifyDataSetChanged.
 */
public class MessageListAdapter extends ArrayAdapterBase
{
    /**
     * Mutable box for the Spannable whose selection was set around a touched link; every row's
     * link handler and clearSelection share this one instance, so only one selection is tracked at
     * a time.
     */
    public static final class SelectionHolder {
        Spannable selection;
    }

    /**
     * Static, so it is shared by every adapter instance: it is measured once from the first
     * collapsible row's more-arrow image and reused afterwards, with -1 meaning not yet measured.
     */
    public static int maxImageHeight = -1;

    private final BaseActivity activity;
    private List<ChatMessage> messages;
    /**
     * Search result set; isInFilter asks it whether a message matched, and the answer selects the
     * search-mode bubble drawables.
     */
    private Elements.ElementRef.SearchResult messageFilter;
    /**
     * Called with the row's context-menu image as its view argument, so the handler can read the
     * message from that image's tag.
     */
    private View.OnLongClickListener onMessageLongClick;
    private View.OnClickListener menuClickListener;
    /**
     * Invoked by onMessageDeleted only after a delete succeeds.
     */
    private MessageActionCallback refreshCallback;
    private ListView listView;
    private View.OnClickListener senderClickListener;
    private View.OnClickListener favoriteClickListener;
    private View.OnClickListener reminderClickListener;
    private View.OnClickListener extraClickListener;
    /**
     * Created once in the constructor and never replaced, so the link handlers built in getView
     * always see the same holder.
     */
    private SelectionHolder selectionHolder;
    
    /**
     * One-shot listener: notifyDataSetChanged runs it once with a null view and then drops it.
     */
    public View.OnClickListener pendingDataSetListener;
    
    private int lastWidth = -1;
    private float lastHeight = -1;
    /**
     * Status icon width and height in pixels, computed lazily the first time a message needs a
     * status icon and reused for every row; -1 means not computed yet.
     */
    private int iconWidth = -1;
    private int iconHeight = -1;
    /**
     * Pixel width budget for a row, set by the owner; getView reads it once per bind and subtracts
     * contentMargin, the bubble padding and a border from it.
     */
    public int availableWidth = 0;

    /**
     * Maps a message reference to the tagged URL string built by storeImageUrls; read through
     * getImageUrls.
     */
    private HashMap<Elements.ElementRef, String> imageUrlsByMessage = new HashMap<Elements.ElementRef, String>();

    /**
     * Horizontal pixel margins: an outgoing row is padded on its left by outgoingMargin and an
     * incoming row on its right by incomingMargin, pushing bubbles toward their side.
     */
    public int outgoingMargin = 0;
    public int incomingMargin = 0;
    /**
     * Extra bottom padding given only to the last row of the list.
     */
    public int bottomPadding = 0;
    /**
     * Pixels removed from availableWidth before the bubble width is computed; set in the
     * constructor to the margin plus 15dp.
     */
    public int contentMargin = 0;

    /**
     * Message text size in pixels, converted once from the sp value in the settings.
     */
    public float textSize = 0;

    /**
     * Passed to ActionDispatcher when a long message is expanded or collapsed.
     */
    public int peerId = 0;
    /**
     * Background-colour spans to strip again, keyed by the text that holds them; clearHighlights
     * removes each one and empties the map.
     */
    private HashMap<Spannable, BackgroundColorSpan> highlightSpans = new HashMap<Spannable, BackgroundColorSpan>();
    /**
     * Nesting counter for pauseUpdates and resumePauseDepth; isPaused reports true while it is
     * positive.
     */
    private int pauseDepth = 0;

    /**
     * Only stores its arguments and derives pixel sizes; no views are created until getView runs.
     */
    public MessageListAdapter(
            BaseActivity activity, ListView listView, List<ChatMessage> objects, Elements.ElementRef.SearchResult messageFilter,
            View.OnLongClickListener onMessageLongClick, View.OnClickListener menuClickListener, MessageActionCallback refreshCb,
            int peerId, View.OnClickListener senderClickListener, View.OnClickListener extraClickListener,
            View.OnClickListener favoriteClickListener, View.OnClickListener reminderClickListener)
    {
        super(activity, R.layout.one_message_layout);
        this.activity = activity;
        this.messages = objects;
        this.messageFilter = messageFilter;
        this.onMessageLongClick = onMessageLongClick;
        this.menuClickListener = menuClickListener;
        this.refreshCallback = refreshCb;
        this.peerId = peerId;
        this.listView = listView;
        this.senderClickListener = senderClickListener;
        this.favoriteClickListener = favoriteClickListener;
        this.reminderClickListener = reminderClickListener;
        this.extraClickListener = extraClickListener;

        // Both margins are 50dp; at a density of 2.0 that is 100 px each, and contentMargin
        // becomes 100 + 30 = 130 px.
        this.incomingMargin = this.outgoingMargin = ViewUtils.dp(50f, activity);
        this.bottomPadding = ViewUtils.dp(5f, activity);
        this.contentMargin = outgoingMargin + ViewUtils.dp(15f, activity);

        // Uses the message text size setting rather than the general one, so this value can differ
        // from the size set through AppSettings.textSize in getView.
        this.textSize = ViewUtils.sp(AppSettings.messageTextSize(), activity);
        selectionHolder = new SelectionHolder();
    }

    /**
     * Picks one of eight bubble drawables from three choices: incoming or outgoing, first in its
     * group or not, and search mode or not. A null message yields 0. getView casts the result to
     * NinePatchDrawable, so every one of these resources has to decode to a nine-patch.
     */
    private int getBackgroundRes(ChatMessage msg, boolean searchMode) {
        int res = 0;
        if(msg == null) {
            res = 0;
        } else if(msg.outgoing == false) {
            if(msg.firstInGroup) {
                res = searchMode ? R.drawable.search_incoming1 : R.mipmap.incoming;
            } else {
                res = searchMode ? R.drawable.search_incoming2 : R.mipmap.incoming2;
            }
        } else {
            if(msg.firstInGroup) {
                res = searchMode ? R.drawable.search_outcoming1 : R.mipmap.outcoming;
            } else {
                res = searchMode ? R.drawable.search_outcoming2 : R.mipmap.outcoming2;
            }
        }
        return res;
    }

    /**
     * Returns 11dp for a message that starts a group and 2dp otherwise, the same for both
     * directions; a null message gives 0. getView uses this as the top padding of the mark column
     * so the icons line up with the bubble's top edge.
     */
    private int getTopPaddingDp(ChatMessage msg) {
        int p = 0;
        if(msg == null) {
            p = 0;
        } else if(msg.outgoing == false) {
            p = msg.firstInGroup ? 11 : 2;
        } else {
            p = msg.firstInGroup ? 11 : 2;
        }
        return p;
    }

    /**
     * Builds the tag that the quote's click targets carry for senderClickListener, combining the
     * quoted message's ids with the quote time; a null reference gives a null tag.
     */
    private static Elements.ElementTag makeQuoteTag(Elements.ElementRef ref, int time) {
        return ref == null ? null : new Elements.ElementTag(ref.ownerId, ref.localId, time);
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return (Object)messages.get(position);
    }

    /**
     * Combines ownerId and localId into one id, which hasStableIds promises stays fixed for a
     * message; a null item or one that is not a ChatMessage maps to 0.
     */
    @Override
    public long getItemId(int position) {
        Object item = getItem(position);
        if(item != null) {
            if(item instanceof ChatMessage) {
                ChatMessage msg = (ChatMessage)item;
                return Elements.combinedId(msg.ownerId, msg.localId);
            }
        }
        return 0;
    }

    /**
     * Caches the child views of one_message_layout so a recycled row skips findViewById; getView
     * stores it as the row view's tag and reads it back for convert views.
     */
    public static final class MessageViewHolder
    {
        TextView dateText; //msgDate
        TextViewWithPostfix messageText; //msgText
        LinearLayout mainLayout; //messageMainLayout
        public RelativeLayout totalLayout; //messageTotalLayout
        LinearLayout contentLayout; //messageContentMainLayout
        RelativeLayout attachmentsLayout; //messageFileAttachmentsRelativeLayout
        FixedLineNumberLayout attachmentsPanel; //messageFileAttachmentsPanel
        LinearLayout dateLayout; //messageDateLayout
        LinearLayout textLayout; //messageTextLayout
        LinearLayout moreLayout; //messageMoreImgLayout
        LinearLayout infoBgLayout; //messageInfoBgLayout
        ImageView moreImg; //messageMoreImg
        ImageView dummyMenuImg; //msgDummyMenuImg
        LinearLayout contextMenuLayout; //msgContextMenuImgLayout
        ImageView contextMenuImg; //msgContextMenuImg
        LinearLayout timeStatusLayout; //messageFileAttachmentsMsgTimeStatus
        TextView timeText; //messageFileAttachmentsMsgTimeTextView
        ImageView statusImg; //messageFileAttachmentsMsgStatusImg

        LinearLayout authorLayout; //messageOriginalAuthorLayout
        ImageView authorImg; //messageOriginalAuthorImg
        TextView authorName; //messageOriginalAuthorName
        TextView authorSendDate; //messageOriginalSendDate

        LinearLayout quoteView; //messageContentQuoteView
        LinearLayout quoteTopLine; //messageContentQuoteContentTopLine
        TextView quoteSenderName; //messageContentQuoteSenderName
        TextView quoteTime; //messageContentQuoteTimeValue
        TextView quoteTextView; //messageContentQuoteTextValue

        LinearLayout favoriteLeftLayout; //msgFavoriteImgLeftLayout
        ImageView favoriteLeftImg; //msgFavoriteImgLeft
        LinearLayout flagLeftLayout; //msgMarkFlagImgLeftLayout
        ImageView flagLeftImg; //msgMarkFlagImgLeft
        LinearLayout reminderLeftLayout; //msgMarkReminderImgLeftLayout
        ImageView reminderLeftImg; //msgMarkReminderImgLeft

        LinearLayout favoriteRightLayout; //msgFavoriteImgRightLayout
        ImageView favoriteRightImg; //msgFavoriteImgRight
        LinearLayout flagRightLayout; //msgMarkFlagImgRightLayout
        ImageView flagRightImg; //msgMarkFlagImgRight
        LinearLayout reminderRightLayout; //msgMarkReminderImgRightLayout
        ImageView reminderRightImg; //msgMarkReminderImgRight

        /**
         * Both start at -1 when the holder is created.
         */
        int cachedWidth;
        int cachedHeight;
        FlowLayout markLeftLayout; //messageMsgDummyLeftLayout
        RelativeLayout msgTotalLayout; //messageMsgTotalLayout
        FlowLayout markRightLayout; //messageMsgDummyRightLayout
        LinearLayout markLeftTotalLayout; //messageMsgDummyLeftTotalLayout
        LinearLayout markRightTotalLayout; //messageMsgDummyRightTotalLayout
    }

    /**
     * Builds a single attachment row showing an icon chosen from the file name, the name itself,
     * and the size in parentheses only when the size is positive. A click prefers infoUrl, which
     * opens through ImageOpener; when infoUrl is empty it falls back to fileUrl, opened as an
     * external view intent; with both empty a click does nothing. A long press on any of the four
     * views goes to longClickListener. A null attachment returns null, and getView skips adding a
     * view in that case.
     */
    public static View createAttachmentView(
            final BaseActivity activity, final ChatMessage.Attachment attachment,
            View.OnLongClickListener longClickListener, boolean moveIcon)
    {
        if(attachment == null) {
            return null;
        }

        View result = BaseActivity.getInflater(activity).inflate(R.layout.file_attachment_in_list_layout, null);

        ImageView extensionImg = (ImageView)result.findViewById(R.id.fileAttachmentInListExtensionImg);
        TextView fileNameText = (TextView)result.findViewById(R.id.fileAttachmentInListFileNameText);
        TextView fileSizeText = (TextView)result.findViewById(R.id.fileAttachmentInListFileSizeText);

        // The icon name comes from FileIcons.iconFor on the file name and is wrapped in a drawable
        // id with a 1.5 scale.
        String scaledUrl = String.format("$user_image;@drawable;vmg_empty_scale=1.5f;%s", FileIcons.iconFor(attachment.fileName));
        Drawable dr = DrawableUtils.fromId(scaledUrl);
        extensionImg.setImageDrawable(dr);

        int fileSizeWidth = 0;
        if(attachment.fileSize > 0) {
            ViewUtils.applyAttachmentFont(fileSizeText, activity);
            ViewUtils.setTextSize(fileSizeText, AppSettings.smallTextSize());
            fileSizeText.setText(String.format("(%s)", StringUtils.formatFileSize(attachment.fileSize)));
            fileSizeText.setTextColor(Color.parseColor("#000000"));
            // The size label is measured so its width can be reserved as right padding on the
            // name; with no size the padding stays 0.
            fileSizeText.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            fileSizeWidth = fileSizeText.getMeasuredWidth();
        } else {
            fileSizeText.setText("");
        }

        fileNameText.setPadding(0, 0, fileSizeWidth, 0);
        ViewUtils.applyAttachmentFont(fileNameText, activity);
        ViewUtils.setTextSize(fileNameText, AppSettings.textSize());
        fileNameText.setTextColor(Color.parseColor("#000000"));
        fileNameText.setText(attachment.fileName);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // infoUrl wins whenever it is non-empty, even if a fileUrl is also present.
                if(attachment.infoUrl != null && attachment.infoUrl.length() > 0) {
                    String url = UrlBuilder.build(attachment.infoUrl);
                    ImageOpener.open(url, activity, null, -1, -1, false);
                } else if(attachment.fileUrl != null && attachment.fileUrl.length() > 0) {
                    // The file URL is made absolute and given the session before being handed to
                    // another app through startActivitySafe.
                    String url = Elements.sessionUrl(ServerConfig.fullUrl(attachment.fileUrl));
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    BaseActivity.startActivitySafe(activity, intent, "msglist:file_click");
                }
            }
        };

        fileNameText.setOnClickListener(listener);
        result.setOnClickListener(listener);

        extensionImg.setOnLongClickListener(longClickListener);
        fileNameText.setOnLongClickListener(longClickListener);
        result.setOnLongClickListener(longClickListener);
        fileSizeText.setOnLongClickListener(longClickListener);

        return result;
    }

    /**
     * Sets layout params on an author or similar layout and returns the width later code should
     * treat as used. When usedWidth is positive and smaller than availableWidth, the layout gets
     * exactly usedWidth and that value is returned; otherwise the width is WRAP_CONTENT and
     * availableWidth is returned unchanged. For example, available 600 and used 250 give a 250 px
     * layout and return 250, while used 700 gives WRAP_CONTENT and returns 600. A null layout just
     * returns availableWidth.
     */
    private int fitLayoutWidth(LinearLayout layout, int availableWidth, int usedWidth)
    {
        if(layout != null) {
            int width = LinearLayout.LayoutParams.WRAP_CONTENT;
            int height = layout.getVisibility() == View.GONE
                    ? 0
                    : LinearLayout.LayoutParams.MATCH_PARENT;
            if(usedWidth > 0 && usedWidth < availableWidth) {
                width = usedWidth;
                availableWidth = usedWidth;
            }

            // MATCH_PARENT is -1, so both branches of the height choice fall into this check and
            // the height always ends up as WRAP_CONTENT.
            if(height <= 0) {
                height = LinearLayout.LayoutParams.WRAP_CONTENT;
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
            layout.setLayoutParams(params);
        }

        return availableWidth;
    }

    /**
     * Same width rule as fitLayoutWidth, applied to the attachments wrapper with the panel's
     * visibility driving the height branch, and nothing returned. getView calls it with -1, -1 to
     * reset the wrapper to WRAP_CONTENT, after adding attachments, after the time row fits beside
     * the last attachment, and again from the panel's measure callback.
     */
    private void applyAttachmentWidth(RelativeLayout layout, FixedLineNumberLayout panel, int availableWidth, int usedWidth)
    {
        if(panel != null && layout != null) {
            int width = LinearLayout.LayoutParams.WRAP_CONTENT;
            int height = panel.getVisibility() == View.GONE
                    ? 0
                    : LinearLayout.LayoutParams.MATCH_PARENT;
            if(usedWidth > 0 && usedWidth < availableWidth) {
                width = usedWidth;
            }

            if(height <= 0) {
                height = LinearLayout.LayoutParams.WRAP_CONTENT;
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
            layout.setLayoutParams(params);
        }
    }

    /**
     * A status icon is needed for a queued or rejected message, or for an outgoing message whose
     * sender is not the current account user; everything else, including null, returns false.
     */
    public static boolean needsStatusIcon(ChatMessage msg) {
        if(msg == null)
            return false;

        if(msg.isQueued())
            return true;

        if(msg.isRejected()) {
            return true;
        }

        if(msg.outgoing && msg.senderId != Account.currentUserId()) {
            return true;
        }

        return false;
    }

    /**
     * Stores one string per message listing its inline image URLs, or removes the entry when the
     * list is null or empty. Two URLs a and b become
     * "<img_url_0>a</img_url_0><img_url_1>b</img_url_1><img_count>2</img_count>". The key is a
     * fresh ElementRef, so later lookups depend on ElementRef equality.
     */
    private void storeImageUrls(ChatMessage msg, ArrayList<String> imageList) {
        if(msg == null)
            return;

        Elements.ElementRef ref = new Elements.ElementRef(msg.ownerId, msg.localId);
        if(imageList == null || imageList.size() == 0) {
            imageUrlsByMessage.remove(ref);
        } else {
            StringBuilder builder = new StringBuilder();
            for(int i = 0; i < imageList.size(); ++i) {
                String tag = String.format("img_url_%d", i);
                builder.append(String.format("<%s>%s</%s>", tag, imageList.get(i), tag));
            }
            builder.append(String.format("<%s>%d</%s>", "img_count", imageList.size(), "img_count"));
            imageUrlsByMessage.put(ref, builder.toString());
        }
    }

    /**
     * Runs on every bind because a recycled row still holds the previous message's attachment
     * views; the panel is emptied and hidden, and the wrapper width is reset to WRAP_CONTENT.
     */
    private void clearAttachments(RelativeLayout relativeLayout, FixedLineNumberLayout panel) {
        if(panel != null) {
            panel.removeAllViews();
            panel.setVisibility(View.GONE);

            applyAttachmentWidth(relativeLayout, panel, -1, -1);
        }
    }

    private void notifyRefreshCallback() {
        if(refreshCallback != null) {
            refreshCallback.onAction();
        }
    }

    /**
     * Binds one message into a row: it creates or reuses the views, places the bubble and mark
     * column, works out the content width, parses and caches the text, fills the quote, postfix,
     * collapse button, author line and attachments, and finally positions the time row. Every view
     * property that can vary between messages is set on every path, since the row may have shown a
     * different message before.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ChatMessage msg = (ChatMessage) getItem(position);
        // A null message returns the convert view unchanged, which may itself be null.
        if(msg == null) {
            return convertView;
        }

        // Only the last position gets bottomPadding, so the end of the list has some space below
        // it.
        boolean addBottomPadding = (position == getCount() - 1);
        final BaseActivity activity = this.activity;
        // availableWidth is read once so the whole bind works from one width even if the field
        // changes meanwhile.
        final int availableWidth = this.availableWidth;

        View v = convertView;
        // A fresh holder is filled only for a newly inflated view; for a convert view it is
        // replaced by the one stored in the tag.
        MessageViewHolder holder = new MessageViewHolder();
        if (v == null) {
            v = BaseActivity.getInflater(activity).inflate(R.layout.one_message_layout, null);

            TextViewWithPostfix msgText = (TextViewWithPostfix)v.findViewById(R.id.msgText);
            TextView msgDateText = (TextView)v.findViewById(R.id.msgDate);
            LinearLayout messageMainLayout = (LinearLayout)v.findViewById(R.id.messageMainLayout);
            LinearLayout messageTextLayout = (LinearLayout)v.findViewById(R.id.messageTextLayout);
            LinearLayout messageDateLayout = (LinearLayout)v.findViewById(R.id.messageDateLayout);
            RelativeLayout messageTotalLayout = (RelativeLayout)v.findViewById(R.id.messageTotalLayout);
            LinearLayout messageContentMainLayout = (LinearLayout)v.findViewById(R.id.messageContentMainLayout);
            RelativeLayout messageFileAttachmentsRelativeLayout = (RelativeLayout)v.findViewById(R.id.messageFileAttachmentsRelativeLayout);
            FixedLineNumberLayout messageFileAttachmentsPanel = (FixedLineNumberLayout)v.findViewById(R.id.messageFileAttachmentsPanel);
            LinearLayout messageInfoBgLayout = (LinearLayout)v.findViewById(R.id.messageInfoBgLayout);
            LinearLayout messageMoreImgLayout = (LinearLayout)v.findViewById(R.id.messageMoreImgLayout);
            ImageView messageMoreImg = (ImageView)v.findViewById(R.id.messageMoreImg);
            ImageView msgDummyMenuImg = (ImageView)v.findViewById(R.id.msgDummyMenuImg);
            LinearLayout msgContextMenuImgLayout = (LinearLayout)v.findViewById(R.id.msgContextMenuImgLayout);
            ImageView msgContextMenuImg = (ImageView)v.findViewById(R.id.msgContextMenuImg);
            LinearLayout messageFileAttachmentsMsgTimeStatus
                    = (LinearLayout)v.findViewById(R.id.messageFileAttachmentsMsgTimeStatus);
            TextView messageFileAttachmentsMsgTimeTextView = (TextView)v.findViewById(R.id.messageFileAttachmentsMsgTimeTextView);
            ImageView messageFileAttachmentsMsgStatusImg = (ImageView)v.findViewById(R.id.messageFileAttachmentsMsgStatusImg);

            LinearLayout messageOriginalAuthorLayout = (LinearLayout)v.findViewById(R.id.messageOriginalAuthorLayout);
            ImageView messageOriginalAuthorImg = (ImageView)v.findViewById(R.id.messageOriginalAuthorImg);
            TextView messageOriginalAuthorName = (TextView)v.findViewById(R.id.messageOriginalAuthorName);
            TextView messageOriginalSendDate = (TextView)v.findViewById(R.id.messageOriginalSendDate);

            LinearLayout messageContentQuoteView = (LinearLayout)v.findViewById(R.id.messageContentQuoteView);
            LinearLayout messageContentQuoteContentTopLine = (LinearLayout)v.findViewById(R.id.messageContentQuoteContentTopLine);
            TextView messageContentQuoteSenderName = (TextView)v.findViewById(R.id.messageContentQuoteSenderName);
            TextView messageContentQuoteTimeValue = (TextView)v.findViewById(R.id.messageContentQuoteTimeValue);
            TextView messageContentQuoteTextValue = (TextView)v.findViewById(R.id.messageContentQuoteTextValue);

            LinearLayout msgFavoriteImgLeftLayout = (LinearLayout)v.findViewById(R.id.msgFavoriteImgLeftLayout);
            ImageView msgFavoriteImgLeft = (ImageView)v.findViewById(R.id.msgFavoriteImgLeft);
            LinearLayout msgMarkFlagImgLeftLayout = (LinearLayout)v.findViewById(R.id.msgMarkFlagImgLeftLayout);
            ImageView msgMarkFlagImgLeft = (ImageView)v.findViewById(R.id.msgMarkFlagImgLeft);
            LinearLayout msgMarkReminderImgLeftLayout = (LinearLayout)v.findViewById(R.id.msgMarkReminderImgLeftLayout);
            ImageView msgMarkReminderImgLeft = (ImageView)v.findViewById(R.id.msgMarkReminderImgLeft);

            LinearLayout msgFavoriteImgRightLayout = (LinearLayout)v.findViewById(R.id.msgFavoriteImgRightLayout);
            ImageView msgFavoriteImgRight = (ImageView)v.findViewById(R.id.msgFavoriteImgRight);
            LinearLayout msgMarkFlagImgRightLayout = (LinearLayout)v.findViewById(R.id.msgMarkFlagImgRightLayout);
            ImageView msgMarkFlagImgRight = (ImageView)v.findViewById(R.id.msgMarkFlagImgRight);
            LinearLayout msgMarkReminderImgRightLayout = (LinearLayout)v.findViewById(R.id.msgMarkReminderImgRightLayout);
            ImageView msgMarkReminderImgRight = (ImageView)v.findViewById(R.id.msgMarkReminderImgRight);

            FlowLayout messageMsgDummyLeftLayout = (FlowLayout)v.findViewById(R.id.messageMsgDummyLeftLayout);
            RelativeLayout messageMsgTotalLayout = (RelativeLayout)v.findViewById(R.id.messageMsgTotalLayout);
            FlowLayout messageMsgDummyRightLayout = (FlowLayout) v.findViewById(R.id.messageMsgDummyRightLayout);

            LinearLayout messageMsgDummyLeftTotalLayout = (LinearLayout)v.findViewById(R.id.messageMsgDummyLeftTotalLayout);
            LinearLayout messageMsgDummyRightTotalLayout = (LinearLayout)v.findViewById(R.id.messageMsgDummyRightTotalLayout);

            holder.dateText = msgDateText;
            holder.messageText = msgText;
            holder.mainLayout = messageMainLayout;
            holder.totalLayout = messageTotalLayout;
            holder.contentLayout = messageContentMainLayout;
            holder.attachmentsLayout = messageFileAttachmentsRelativeLayout;
            holder.attachmentsPanel = messageFileAttachmentsPanel;
            holder.dateLayout = messageDateLayout;
            holder.textLayout = messageTextLayout;
            holder.infoBgLayout = messageInfoBgLayout;
            holder.moreLayout = messageMoreImgLayout;
            holder.moreImg = messageMoreImg;
            holder.dummyMenuImg = msgDummyMenuImg;
            holder.contextMenuLayout = msgContextMenuImgLayout;
            holder.contextMenuImg = msgContextMenuImg;
            holder.timeStatusLayout = messageFileAttachmentsMsgTimeStatus;
            holder.timeText = messageFileAttachmentsMsgTimeTextView;
            holder.statusImg = messageFileAttachmentsMsgStatusImg;
            holder.authorLayout = messageOriginalAuthorLayout;
            holder.authorImg = messageOriginalAuthorImg;
            holder.authorName = messageOriginalAuthorName;
            holder.authorSendDate = messageOriginalSendDate;
            holder.quoteView = messageContentQuoteView;
            holder.quoteTopLine = messageContentQuoteContentTopLine;
            holder.quoteSenderName = messageContentQuoteSenderName;
            holder.quoteTime = messageContentQuoteTimeValue;
            holder.quoteTextView = messageContentQuoteTextValue;
            holder.favoriteLeftLayout = msgFavoriteImgLeftLayout;
            holder.favoriteLeftImg = msgFavoriteImgLeft;
            holder.flagLeftLayout = msgMarkFlagImgLeftLayout;
            holder.flagLeftImg = msgMarkFlagImgLeft;
            holder.reminderLeftLayout = msgMarkReminderImgLeftLayout;
            holder.reminderLeftImg = msgMarkReminderImgLeft;
            holder.favoriteRightLayout = msgFavoriteImgRightLayout;
            holder.favoriteRightImg = msgFavoriteImgRight;
            holder.flagRightLayout = msgMarkFlagImgRightLayout;
            holder.flagRightImg = msgMarkFlagImgRight;
            holder.reminderRightLayout = msgMarkReminderImgRightLayout;
            holder.reminderRightImg = msgMarkReminderImgRight;

            holder.cachedWidth = -1;
            holder.cachedHeight = -1;

            holder.msgTotalLayout = messageMsgTotalLayout;
            holder.markLeftLayout = messageMsgDummyLeftLayout;
            holder.markRightLayout = messageMsgDummyRightLayout;

            holder.markLeftTotalLayout = messageMsgDummyLeftTotalLayout;
            holder.markRightTotalLayout = messageMsgDummyRightTotalLayout;

            // The holder is stored as the tag so later binds of this recycled view can find it.
            v.setTag(holder);
        } else {
            holder = (MessageViewHolder) v.getTag();
        }

        int bottom = addBottomPadding ? bottomPadding : 0;
        int left, right;
        // Outgoing messages align right with the margin on their left and use the left mark
        // column; incoming messages align left with the margin on their right and use the right
        // mark column.
        if(msg.outgoing) {
            left = outgoingMargin;
            holder.mainLayout.setGravity(Gravity.RIGHT);
            holder.infoBgLayout.setGravity(Gravity.RIGHT);
            right = 0;
        } else {
            right = incomingMargin;
            holder.mainLayout.setGravity(Gravity.LEFT);
            holder.infoBgLayout.setGravity(Gravity.LEFT);
            left = 0;
        }
        holder.markLeftTotalLayout.setVisibility(msg.outgoing ? View.VISIBLE : View.GONE);
        // The visible mark column gets the same top offset as the bubble (11dp or 2dp), so its
        // icons line up with it.
        holder.markLeftTotalLayout.setPadding(0, ViewUtils.dp(getTopPaddingDp(msg), activity), 0, 0);

        holder.markRightTotalLayout.setVisibility(msg.outgoing ? View.GONE : View.VISIBLE);
        holder.markRightTotalLayout.setPadding(0, ViewUtils.dp(getTopPaddingDp(msg), activity), 0, 0);

        holder.markLeftLayout.setOneLineMode(true);
        holder.markRightLayout.setOneLineMode(true);

        holder.totalLayout.setPadding(left, 0, right, bottom);

        // Bubble width starts at availableWidth minus contentMargin; for example 720 - 130 = 590
        // px at a density of 2.0.
        int msgWidth = availableWidth;
        msgWidth -= contentMargin;

        // Colour, font, size and line spacing are reapplied on every bind because a recycled text
        // view keeps whatever the previous message set.
        holder.messageText.setTextColor(Color.parseColor("#000000"));
        ViewUtils.applyFont(holder.messageText, activity);
        ViewUtils.setTextSize(holder.messageText, AppSettings.textSize());
        ViewUtils.setScaledTextSize(holder.messageText, textSize, true);
        ViewUtils.setLineSpacing(holder.messageText, AppSettings.getMessageLineSpacing());

        // Both the menu image and its layout are tagged with the message, so the one shared
        // menuClickListener can tell which message was tapped.
        if(holder.contextMenuImg != null && holder.contextMenuLayout != null) {
            holder.contextMenuImg.setTag(msg);
            holder.contextMenuImg.setBackground(null);
            Drawable drawable = DrawableUtils.fromId("@drawable;vmg_message_menu");
            holder.contextMenuImg.setImageDrawable(drawable);

            holder.contextMenuLayout.setTag(msg);
            if (menuClickListener != null) {
                holder.contextMenuImg.setOnClickListener(menuClickListener);
                holder.contextMenuLayout.setOnClickListener(menuClickListener);

                RelativeLayout.LayoutParams params
                        = (RelativeLayout.LayoutParams) holder.contextMenuLayout.getLayoutParams();
                if (params == null) {
                    // When the layout has no RelativeLayout params yet, the margins are left as
                    // they are and only a warning is logged.
                    AppLog.warn("MENUPARAMS", "params null!");
                } else {
                    // Outgoing rows get a 3.5dp right margin and an 8.75dp top margin when first
                    // in group, otherwise 1dp. Incoming rows use incomingMargin minus 6dp, plus
                    // 1dp when not first in group, with an 11dp top margin when first. At a
                    // density of 2.0 an incoming follow-up row gets 100 - 12 + 2 = 90 px.
                    float topMarginDp = 1.0f;
                    int rightMargin = 0;
                    if(msg.outgoing) {
                        rightMargin = ViewUtils.dp(3.5f, activity);
                        if(msg.firstInGroup) {
                            topMarginDp = 8.75f;
                        }
                    } else {
                        rightMargin = incomingMargin - ViewUtils.dp(6f, activity);
                        if(msg.firstInGroup) {
                            topMarginDp = 11f;
                        } else {
                            rightMargin += ViewUtils.dp(1f, activity);
                        }
                    }

                    params.setMargins(0, ViewUtils.dp(topMarginDp, activity), rightMargin, 0);
                    holder.contextMenuLayout.setLayoutParams(params);
                }
            }
        }

        if (holder.dummyMenuImg != null) {
            holder.dummyMenuImg.setTag(msg);
        }

        // A long press on the text area is forwarded to onMessageLongClick with the context-menu
        // image as its view, so it reaches the same message tag as the menu; it returns false when
        // either one is missing.
        final ImageView msgContextMenuImg = holder.contextMenuImg;
        View.OnLongClickListener listener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if(msgContextMenuImg != null) {
                    if (onMessageLongClick != null) {
                        return onMessageLongClick.onLongClick(msgContextMenuImg);
                    }
                }
                return false;
            }
        };

        holder.textLayout.setOnLongClickListener(listener);

        // Any touch on the text area removes the highlight spans and returns false, so the touch
        // still reaches the normal handlers.
        holder.textLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                clearHighlights();
                return false;
            }
        });

        // The bubble drawable depends on whether the message is in the current search result.
        int bgResId = getBackgroundRes(msg, isInFilter(msg));
        NinePatchDrawable bg = ((NinePatchDrawable)DrawableUtils.getCompat(activity, bgResId));

        ViewUtils.setBackground(holder.textLayout, bg);
        Rect r = new Rect();
        int border = ViewUtils.dp(7f, activity);
        int maxWidth = 0;
        // When the nine-patch reports padding, that padding comes off the width and maxWidth loses
        // the border once here and again below. With 590 px, 20 px padding on each side and a 14
        // px border, msgWidth ends at 536 and maxWidth at 522. Without padding both end at 576.
        if (bg.getPadding(r)) {
            msgWidth = msgWidth - Math.abs(r.left) - Math.abs(r.right);
            maxWidth = msgWidth - border;
        } else {
            maxWidth = msgWidth;
        }

        msgWidth -= border;
        maxWidth -= border;
        // The stored width is read back later by the attachment measure callback and by the
        // author-line fitting.
        msg.setContentWidth(msgWidth);

        // Defaults are the grey flag (0) and no reminder (-1); they remain when the mark lookup is
        // skipped or fails.
        int markFlag = 0;
        int markReminder = -1;

        // When this check returns false, the favorite lookup is skipped entirely and, further
        // down, both mark columns are hidden.
        boolean usedHasMark = UserMessages.hasMark(123, msg.ownerId, msg.localId);
        boolean isMarked = false;
        // Any exception from the lookup is logged and leaves isMarked false and the defaults in
        // place, so a bad entry never breaks the bind.
        try {
            final FavoriteStore.MarkInfo info = !usedHasMark ? null
                    : FavoriteStore.findMark(new FavoriteStore.MarkSource(msg.ownerId, msg.localId, "msgs_with_user"));
            if (info != null && info.loaded && info.marked && info.ref != null) {
                isMarked = true;

                // The flag colour index is read from Element.markTypes, and a missing entry falls
                // back to 0, the grey flag.
                Integer markTypeObj = Element.markTypes.get(info.ref);
                if(markTypeObj != null) {
                    markFlag = markTypeObj;
                } else {
                    markFlag = 0;
                }

                // 1: reminder time has passed, 0: still ahead, -1: no reminder
                Integer time = Element.reminderTimes.get(info.ref);
                // With a stored time of 1000 and a current time of 2000 seconds the reminder has
                // passed, so the value is 1; a time of 0 or no entry gives -1.
                markReminder = time != null
                        ? (time > 0
                            ? (time > (System.currentTimeMillis() / 1000)
                                ? 0
                                : 1)
                            : -1)
                        : -1;

                // The larger of the time-based value and the store's reminder state wins; for
                // example a future time (0) combined with a state of 1 yields 1.
                markReminder = Math.max(markReminder, FavoriteStore.reminderState(info.ref.ownerId, info.ref.localId));
            }

        } catch (Exception e) {
            AppLog.error(e);
            AppLog.warn("MLA", "markFavoriteInfo");
        }

        // Every mark slot starts null, and only the column matching the message direction gets
        // filled below; the null slots are what cause the other column to be hidden and its
        // animation reset.
        ImageView markLeftFlagImg = null;
        LinearLayout markLeftFlagLayout = null;
        ImageView markLeftReminderImg = null;
        LinearLayout markLeftReminderLayout = null;
        ImageView markLeftFavoriteImg = null;
        LinearLayout markLeftFavoriteLayout = null;
        FlowLayout dummy = null;

        ImageView markRightFlagImg = null;
        LinearLayout markRightFlagLayout = null;
        ImageView markRightReminderImg = null;
        LinearLayout markRightReminderLayout = null;
        ImageView markRightFavoriteImg = null;
        LinearLayout markRightFavoriteLayout = null;

        if(usedHasMark) {
            // An unmarked message hides its flag and reminder but still shows the favorite icon in
            // its column.
            if (msg.outgoing) {
                dummy = holder.markLeftLayout;

                if (isMarked) {
                    markLeftFlagImg = holder.flagLeftImg;
                    markLeftFlagLayout = holder.flagLeftLayout;

                    markLeftReminderImg = holder.reminderLeftImg;
                    markLeftReminderLayout = holder.reminderLeftLayout;
                } else {
                    holder.flagLeftLayout.setVisibility(View.GONE);
                    holder.reminderLeftLayout.setVisibility(View.GONE);
                }

                markLeftFavoriteImg = holder.favoriteLeftImg;
                markLeftFavoriteLayout = holder.favoriteLeftLayout;
            } else {
                dummy = holder.markRightLayout;

                if (isMarked) {
                    markRightFlagImg = holder.flagRightImg;
                    markRightFlagLayout = holder.flagRightLayout;

                    markRightReminderImg = holder.reminderRightImg;
                    markRightReminderLayout = holder.reminderRightLayout;
                } else {
                    holder.flagRightLayout.setVisibility(View.GONE);
                    holder.reminderRightLayout.setVisibility(View.GONE);
                }

                markRightFavoriteImg = holder.favoriteRightImg;
                markRightFavoriteLayout = holder.favoriteRightLayout;
            }

            if(dummy != null) {
                // The mark column's flow layout wraps its icons over at most three lines.
                int maxLinesCount = 3;
                dummy.setMaxLinesCount(maxLinesCount);
            }
        }

        // The column not chosen is hidden; when the mark check failed, dummy is null and both
        // columns are hidden.
        if(!holder.markLeftLayout.equals(dummy)) {
            holder.markLeftLayout.setVisibility(View.GONE);
        }

        if(!holder.markRightLayout.equals(dummy)) {
            holder.markRightLayout.setVisibility(View.GONE);
        }

        // Reminder images not in use for this message stop animating and lose any rotation,
        // because a recycled row may still be spinning from an earlier reminder.
        if(!holder.reminderLeftImg.equals(markLeftReminderImg)) {
            AnimatorRegistry.setAnimated(111,
                    holder.reminderLeftImg, false, "user_msgs_fav_reminder", activity);
            holder.reminderLeftImg.setPivotX(0);
            holder.reminderLeftImg.setPivotY(0);
            holder.reminderLeftImg.setRotation(0);
        }

        if(!holder.reminderRightImg.equals(markRightReminderImg)) {
            AnimatorRegistry.setAnimated(111,
                    holder.reminderRightImg, false, "user_msgs_fav_reminder", activity);
            holder.reminderRightImg.setPivotX(0);
            holder.reminderRightImg.setPivotY(0);
            holder.reminderRightImg.setRotation(0);
        }

        // The chosen column is shown with its own nine-patch background behind the icons.
        if(dummy != null) {
            dummy.setVisibility(View.VISIBLE);
            NinePatchDrawable dummyBg
                    = (NinePatchDrawable) DrawableUtils.getCompat(activity, R.mipmap.bg_mark_params);
            ViewUtils.setBackground(dummy, dummyBg);
        }

        ViewUtils.dp(5f, activity);
        // Flag colours follow markFlag as listed in the comment in the right-hand branch; any
        // value outside 1 to 5 stays grey.
        if(markLeftFlagLayout != null && markLeftFlagImg != null) {
            String fileId = "vmg_atton_gray";
            switch(markFlag) {
                case 1: fileId = "vmg_atton_blue"; break;
                case 2: fileId = "vmg_atton_black"; break;
                case 3: fileId = "vmg_atton_yellow"; break;
                case 4: fileId = "vmg_atton_red"; break;
                case 5: fileId = "vmg_atton_green"; break;
            }

            String flagImgUrl = String.format("$user_image;@drawable;vmg_empty_scale=4f;%s", fileId);
            Drawable sourceDrawable = DrawableUtils.fromId(flagImgUrl);
            // The cached drawable is copied and mutated so changes made through this row do not
            // touch the shared instance.
            Drawable flagDrawable = sourceDrawable.getConstantState().newDrawable().mutate();

            markLeftFlagImg.setImageDrawable(flagDrawable);
            ViewUtils.setBackground(markLeftFlagImg, null);
            markLeftFlagImg.setVisibility(View.VISIBLE);
            markLeftFlagImg.setTag(msg);
            // Flag taps reach favoriteClickListener with the message as the tag of both the image
            // and its layout.
            markLeftFlagImg.setOnClickListener(favoriteClickListener);
            markLeftFlagLayout.setVisibility(View.VISIBLE);
            markLeftFlagLayout.setTag(msg);
            markLeftFlagLayout.setOnClickListener(favoriteClickListener);
        }

        if(markLeftReminderLayout != null && markLeftReminderImg != null) {
            markLeftReminderLayout.setTag(msg);
            markLeftReminderImg.setTag(msg);

            // The alarm animates only after the reminder time has passed (1); a pending reminder
            // (0) shows the active alarm without animation, and -1 shows the inactive alarm.
            boolean isReminderIsActive = (markReminder > 0);

            String url = String.format("$user_image;@drawable;vmg_empty_scale=4f;%s",
                    markReminder >= 0 ? "vmg_alarm" : "vmg_alarm_inactive");
            Drawable drawable = DrawableUtils.fromId(url);
            Drawable mDrawable = drawable.getConstantState().newDrawable().mutate();
            markLeftReminderImg.setImageDrawable(mDrawable);
            ViewUtils.setBackground(markLeftReminderImg, null);

            if(isReminderIsActive) {
                AnimatorRegistry.setAnimated(111,
                        markLeftReminderImg, true, "user_msgs_fav_reminder", activity);
            } else {
                AnimatorRegistry.setAnimated(111,
                        markLeftReminderImg, false, "user_msgs_fav_reminder", activity);

                markLeftReminderImg.setPivotX(0);
                markLeftReminderImg.setPivotY(0);
                markLeftReminderImg.setRotation(0);
            }

            markLeftReminderImg.setVisibility(View.VISIBLE);
            markLeftReminderImg.setOnClickListener(reminderClickListener);
            markLeftReminderLayout.setVisibility(View.VISIBLE);
            markLeftReminderLayout.setOnClickListener(reminderClickListener);
        }

        // The favorite icon keeps its drawable from the layout, loses any background, and routes
        // taps to extraClickListener.
        if(markLeftFavoriteLayout != null && markLeftFavoriteImg != null) {
            markLeftFavoriteImg.setVisibility(View.VISIBLE);
            markLeftFavoriteLayout.setVisibility(View.VISIBLE);


            ViewUtils.setBackground(markLeftFavoriteImg, null);
            markLeftFavoriteImg.setTag(msg);
            markLeftFavoriteImg.setOnClickListener(extraClickListener);
            markLeftFavoriteLayout.setTag(msg);
            markLeftFavoriteLayout.setOnClickListener(extraClickListener);
        }

        // Mirror of the left-column flag, reminder and favorite handling above, used for incoming
        // messages.
        if(markRightFlagLayout != null && markRightFlagImg != null) {
            String fileId = "vmg_atton_gray";
            switch(markFlag) {
                case 1: fileId = "vmg_atton_blue"; break;
                case 2: fileId = "vmg_atton_black"; break;
                case 3: fileId = "vmg_atton_yellow"; break;
                case 4: fileId = "vmg_atton_red"; break;
                case 5: fileId = "vmg_atton_green"; break;
            }

            // 1 - blue, 2 - black, 3 - yellow, 4 - red, 5 - green
            String flagImgUrl = String.format("$user_image;@drawable;vmg_empty_scale=4f;%s", fileId);
            Drawable sourceDrawable = DrawableUtils.fromId(flagImgUrl);
            Drawable flagDrawable = sourceDrawable.getConstantState().newDrawable().mutate();

            markRightFlagImg.setImageDrawable(flagDrawable);
            ViewUtils.setBackground(markRightFlagImg, null);
            markRightFlagImg.setVisibility(View.VISIBLE);
            markRightFlagImg.setTag(msg);
            markRightFlagImg.setOnClickListener(favoriteClickListener);
            markRightFlagLayout.setVisibility(View.VISIBLE);
            markRightFlagLayout.setTag(msg);
            markRightFlagLayout.setOnClickListener(favoriteClickListener);
        }

        if(markRightReminderLayout != null && markRightReminderImg != null) {
            markRightReminderLayout.setTag(msg);
            markRightReminderImg.setTag(msg);

            boolean isReminderIsActive = (markReminder > 0);

            String reminderUrl = String.format("$user_image;@drawable;vmg_empty_scale=4f;%s",
                    markReminder >= 0 ? "vmg_alarm" : "vmg_alarm_inactive");
            Drawable drawable = DrawableUtils.fromId(reminderUrl);
            Drawable mDrawable = drawable.getConstantState().newDrawable().mutate();
            markRightReminderImg.setImageDrawable(mDrawable);
            ViewUtils.setBackground(markRightReminderImg, null);

            if(isReminderIsActive) {
                AnimatorRegistry.setAnimated(111,
                        markRightReminderImg, true, "user_msgs_fav_reminder", activity);
            } else {
                AnimatorRegistry.setAnimated(111,
                        markRightReminderImg, false, "user_msgs_fav_reminder", activity);

                markRightReminderImg.setPivotX(0);
                markRightReminderImg.setPivotY(0);
                markRightReminderImg.setRotation(0);
            }

            markRightReminderImg.setVisibility(View.VISIBLE);
            markRightReminderImg.setOnClickListener(reminderClickListener);
            markRightReminderLayout.setVisibility(View.VISIBLE);
            markRightReminderLayout.setOnClickListener(reminderClickListener);
        }

        if(markRightFavoriteLayout != null && markRightFavoriteImg != null) {
            markRightFavoriteImg.setVisibility(View.VISIBLE);
            markRightFavoriteLayout.setVisibility(View.VISIBLE);

            ViewUtils.setBackground(markRightFavoriteImg, null);
            markRightFavoriteImg.setTag(msg);
            markRightFavoriteImg.setOnClickListener(extraClickListener);
            markRightFavoriteLayout.setTag(msg);
            markRightFavoriteLayout.setOnClickListener(extraClickListener);
        }


        // Gives the attachment panel 2dp of vertical padding between its entries.
        int verticalPadding = ViewUtils.dp(2f, activity);
        holder.attachmentsPanel.setPAD_V(verticalPadding);

        if (holder.attachmentsLayout != null && holder.attachmentsPanel != null) {
            final RelativeLayout attachLayout = holder.attachmentsLayout;
            final FixedLineNumberLayout attachPanel = holder.attachmentsPanel;
            final ChatMessage attachItem = msg;
            // After the panel measures itself, the wrapper width is recomputed from the message's
            // contentWidth and minContentWidth as they are at that moment, so the values set later
            // in this bind (minContentWidth at the end) are the ones used.
            attachPanel.setMeasuredListener(new FixedLineNumberLayout.OnMeasuredListener() {
                @Override
                public void onMeasured(View view) {
                    if(view != null && view == attachPanel) {
                        applyAttachmentWidth(attachLayout, attachPanel, attachItem.contentWidth, attachItem.minContentWidth);
                    }
                }
            });
        }

        // Cached parse results on the message; a null formattedText means the raw text has to be
        // parsed again.
        SpannableStringBuilder cachedFormattedText = msg.formattedText;
        SpannableStringBuilder cachedQuoteText = msg.quoteText;
        Element cachedQuoteSender = msg.quoteSender;
        Elements.ElementRef cachedQuoteTag = msg.quoteRef;
        int cachedQuoteTime = msg.quoteTime;
        if(cachedFormattedText == null) {
            String origText = msg.text;
            String messageText = origText;
            ArrayList<String> imageList = new ArrayList<String>();
            HashSet<String> linkList = new HashSet<String>();

            // A blocked message gets a styled notice line in BB-code in front of its text before
            // formatting.
            if(msg.isBlocked()) {
                messageText = "[i][u][size=70%][color=#a00000]Заблокировано сервером[/color][/size][/u][/i]\r\n"
                        + messageText;
            }

            // Only the first "[quote " block is taken, and only when no quote is cached. For "hi
            // [quote date=100]text[/quote] bye" the params are "date=100", the body is "text" and
            // the message text becomes "hi  bye". A block without a closing tag or without its "]"
            // is left in the text.
            if(cachedQuoteText == null) {
                int startIdx = messageText.indexOf("[quote ");
                if (startIdx >= 0) {
                    int endIdx = messageText.indexOf("[/quote]", startIdx);
                    if (endIdx > 0) {
                        int firstEndIdx = messageText.indexOf("]", startIdx);
                        if (firstEndIdx < endIdx) {
                            String quoteBody = messageText.substring(firstEndIdx + 1, endIdx);
                            String quoteParams = messageText.substring(startIdx + "[quote ".length(), firstEndIdx);
                            String withoutQuoteText = messageText.substring(0, startIdx) + messageText.substring(endIdx + "[/quote]".length());
                            messageText = withoutQuoteText;

                            // Quote parameters: msgid, sender and date separated by ';'
                            quoteParams = StringUtils.unescape(quoteParams);
                            StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(quoteParams);
                            while(!tokenizer.isEmpty()) {
                                String token = tokenizer.next(";");
                                if(token.length() > 0) {
                                    // A quoted message id is kept only when both of its parts are
                                    // non-negative, and a sender only when its owner id is
                                    // positive; a date that fails to parse becomes -1, which hides
                                    // the quote date.
                                    if(token.startsWith("msgid=")) {
                                        String refStr = token.replace("msgid=", "");
                                        Elements.ElementRef ref = StringUtils.parseRef(refStr);
                                        if(ref.ownerId >= 0 && ref.localId >= 0) {
                                            cachedQuoteTag = ref;
                                        }
                                    }
                                    else if(token.startsWith("sender=")) {
                                        String refStr = token.replace("sender=", "");
                                        Elements.ElementRef ref = StringUtils.parseRef(refStr);
                                        if(ref.ownerId > 0 && ref.localId >= 0) {
                                            cachedQuoteSender = ElementFactory.create(ref.localId, ref.ownerId);
                                        }
                                    } else if(token.startsWith("date=")) {
                                        String timeStr = token.replace("date=", "");
                                        int time = StringUtils.parseInt(timeStr, -1);
                                        cachedQuoteTime = time;
                                    }
                                }
                            }

                            // A quote body ending in a files_json block keeps the text before the
                            // block, adds a line break when that text is non-empty, then an italic
                            // label in singular or plural form according to the file count; the
                            // JSON itself is dropped.
                            if(quoteBody.endsWith("[/files_json]")) {
                                int attachmentsStartIdx = quoteBody.lastIndexOf("[files_json]");
                                if(attachmentsStartIdx >= 0) {
                                    String remainingText = quoteBody.substring(0, attachmentsStartIdx);
                                    if(attachmentsStartIdx > 0) {
                                        remainingText += "\r\n";
                                    }

                                    String json = quoteBody.substring(attachmentsStartIdx + "[files_json]".length(),
                                            quoteBody.length() - "[/files_json]".length()).trim();
                                    JSONObject jsonObject = JsonUtils.parse(json);
                                    JSONArray filesArray = (jsonObject != null)
                                            ? JsonUtils.getArray(jsonObject, "files", null) : null;
                                    if(filesArray != null && filesArray.length() > 0) {
                                        remainingText += (filesArray.length() == 1) ? "[i]Файл[/i]" : "[i]Файлы[/i]";
                                    }

                                    quoteBody = remainingText;
                                }
                            }

                            // The quote is formatted with the quote view's own text size and
                            // paint, half of maxWidth as its size limits, and no image list, so
                            // images inside a quote are not collected.
                            float quoteFontSize = holder.quoteTextView.getTextSize();
                            CharSequence processed = StringUtils.formatBbCode(quoteBody, quoteFontSize,
                                    linkList, maxWidth / 2, maxWidth / 2, null, null, -1, holder.quoteTextView.getPaint(), true);
                            cachedQuoteText = (processed instanceof SpannableStringBuilder)
                                    ? (SpannableStringBuilder)processed
                                    : new SpannableStringBuilder(processed);

                            // linkList is shared with the main text below, so any link found here
                            // (or later) stops the quote from being cached and it is parsed again
                            // on the next bind.
                            if(linkList.size() > 0) {
                                msg.quoteText = null;
                                msg.quoteTime = -1;
                                msg.quoteSender = null;
                                msg.quoteRef = null;
                            } else {
                                msg.quoteText = cachedQuoteText;
                                msg.quoteTime = cachedQuoteTime;
                                msg.quoteSender = cachedQuoteSender;
                                msg.quoteRef = cachedQuoteTag;
                            }
                        }
                    }
                }
            }

            ArrayList<ChatMessage.Attachment> loadedAttachments = null;
            // A trailing files_json block becomes attachments. An entry is kept only when it has a
            // file name and at least one of file_url or file_info_url; the first entry that throws
            // stops the loop, keeping the ones already read.
            if(messageText.endsWith("[/files_json]")) {
                int attachmentsStartIdx = messageText.lastIndexOf("[files_json]");
                if(attachmentsStartIdx >= 0) {
                    String json = messageText.substring(attachmentsStartIdx + "[files_json]".length(),
                            messageText.length() - "[/files_json]".length()).trim();

                    JSONObject jsonObject = JsonUtils.parse(json);
                    JSONArray filesArray = (jsonObject != null)
                            ? JsonUtils.getArray(jsonObject, "files", null) : null;
                    if(filesArray != null) {
                        loadedAttachments = null;
                        for(int i = 0; i < filesArray.length(); ++i) {
                            try {
                                JSONObject attachObject = filesArray.getJSONObject(i);
                                if (attachObject != null) {
                                    String file_ext = JsonUtils.getString(attachObject, "file_ext", "");
                                    int file_size = JsonUtils.getInt(attachObject, "file_size", 0);
                                    String file_url = JsonUtils.getString(attachObject, "file_url", "");
                                    String file_info_url = JsonUtils.getString(attachObject, "file_info_url", "");
                                    String file_name = JsonUtils.getString(attachObject, "file_name", "");
                                    String file_delete = JsonUtils.getString(attachObject, "file_delete", "");
                                    if (file_url.length() > 0 || file_info_url.length() > 0) {
                                        if (file_name.length() > 0) {
                                            ChatMessage.Attachment attachment = new ChatMessage.Attachment();
                                            attachment.fileName = file_name;
                                            attachment.fileUrl = file_url;
                                            attachment.infoUrl = file_info_url;
                                            attachment.fileSize = file_size;
                                            attachment.extension = file_ext;
                                            attachment.deleteUrl = file_delete;
                                            if (loadedAttachments == null) {
                                                loadedAttachments = new ArrayList<ChatMessage.Attachment>();
                                            }
                                            loadedAttachments.add(attachment);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                break;
                            }
                        }
                    }

                    // A block at index 0 marks the message as attachments only and empties its
                    // text; otherwise the text before the block remains, so
                    // "see[files_json]...[/files_json]" leaves "see".
                    if(attachmentsStartIdx == 0) {
                        msg.attachmentsOnly = true;
                        messageText = "";
                    } else if(attachmentsStartIdx > 0) {
                        msg.attachmentsOnly = false;
                        messageText = String.format("%s", messageText.substring(0, attachmentsStartIdx));
                    }
                }
            }

            // The prefix built from the message ids is passed to the formatter along with
            // imageList, which collects the inline image URLs it finds.
            String imagePrefix = AttachmentKeyBuilder.build(null,
                    msg.ownerId, msg.localId);

            float fontSize = holder.messageText.getTextSize();
            CharSequence processedFormattedText = StringUtils.formatBbCode(messageText, fontSize,
                    linkList, maxWidth / 2, maxWidth / 2, imageList, imagePrefix, -1, holder.messageText.getPaint(), true);

            cachedFormattedText = processedFormattedText instanceof SpannableStringBuilder
                    ? (SpannableStringBuilder)processedFormattedText
                    : new SpannableStringBuilder(processedFormattedText);

            // The image list and attachment list are copied onto the message only when they are
            // non-empty.
            msg.hasImages = imageList.size() > 0;
            if(imageList.size() > 0) {
                msg.imageUrls = new ArrayList<String>();
                msg.imageUrls.addAll(imageList);
            }

            final boolean hasAttachments = (loadedAttachments != null && loadedAttachments.size() > 0);
            if(hasAttachments) {
                msg.attachments = new ArrayList<ChatMessage.Attachment>();
                msg.attachments.addAll(loadedAttachments);
            }

            // The tagged URL string is rebuilt or removed on every parse, so getImageUrls matches
            // the latest formatting.
            storeImageUrls(msg, imageList);

            // When any link was found, all text and quote caches are cleared so the next bind
            // formats again; otherwise only formattedText is stored, the quote having been stored
            // earlier.
            msg.pendingLinkCount = linkList.size();
            if(linkList.size() > 0) {
                msg.formattedText = null;
                msg.quoteText = null;
                msg.quoteTime = -1;
                msg.quoteSender = null;
                msg.quoteRef = null;
            } else {
                msg.formattedText = cachedFormattedText;
            }
        }

        // Uses the local quote text, so a quote parsed during this bind is shown even when it was
        // not cached.
        final boolean hasQuote = (cachedQuoteText != null && cachedQuoteText.length() > 0);
        final boolean hasQuoteSender = (cachedQuoteSender != null);

        Drawable iconDrawable = null;
        if(holder.quoteView != null) {
            if (hasQuote) {
                // Quote text is 0.9 times the general text size and the quote date 0.9 times the
                // small text size.
                float sizeMultiplier = 0.9f;
                float quoteFontSize = AppSettings.textSize() * sizeMultiplier;

                float sizeMultiplier2 = 0.9f;
                float quoteDateFontSize = AppSettings.smallTextSize() * sizeMultiplier2;

                int textColor = ChatTheme.quoteTextColor;

                if (holder.quoteTextView != null) {
                    ViewUtils.applyFont(holder.quoteTextView, (Context) null);
                    ViewUtils.setTextSize(holder.quoteTextView, quoteFontSize);
                    holder.quoteTextView.setLinkTextColor(Color.parseColor("#002880"));
                    holder.quoteTextView.setTextColor(textColor);
                    holder.quoteTextView.setText(cachedQuoteText);
                }

                if (holder.quoteSenderName != null && hasQuoteSender) {
                    ViewUtils.applyFont(holder.quoteSenderName, (Context) null);
                    holder.quoteSenderName.setTypeface(holder.quoteSenderName.getTypeface(), Typeface.BOLD);
                    ViewUtils.setTextSize(holder.quoteSenderName, quoteFontSize);
                    Elements.requireNonNull(cachedQuoteSender);
                    holder.quoteSenderName.setText(cachedQuoteSender.displayName());
                    holder.quoteSenderName.setTextColor(textColor);

                    // With a sender and a listener, the sender name and the top line carry the
                    // quote tag and open through senderClickListener; otherwise their tags and
                    // listeners are cleared so a recycled row cannot open a previous quote.
                    if (senderClickListener != null) {
                        if (holder.quoteTopLine != null) {
                            holder.quoteTopLine.setTag(makeQuoteTag(cachedQuoteTag, cachedQuoteTime));
                            holder.quoteTopLine.setOnClickListener(senderClickListener);
                        }

                        holder.quoteSenderName.setTag(makeQuoteTag(cachedQuoteTag, cachedQuoteTime));
                        holder.quoteSenderName.setOnClickListener(senderClickListener);
                    } else {
                        if (holder.quoteTopLine != null) {
                            holder.quoteTopLine.setTag(null);
                            holder.quoteTopLine.setOnClickListener(null);
                        }

                        holder.quoteSenderName.setTag(null);
                        holder.quoteSenderName.setOnClickListener(null);
                    }
                } else if (holder.quoteSenderName != null) {
                    holder.quoteSenderName.setText("");
                    holder.quoteSenderName.setTag(null);
                    holder.quoteSenderName.setOnClickListener(null);
                    if (holder.quoteTopLine != null) {
                        holder.quoteTopLine.setTag(null);
                        holder.quoteTopLine.setOnClickListener(null);
                    }
                }

                // The quote date appears only for a positive time and is formatted against the
                // message's own send time; it is clickable only when a sender is known.
                if (holder.quoteTime != null && cachedQuoteTime > 0) {
                    ViewUtils.applyFont(holder.quoteTime, (Context) null);
                    ViewUtils.setTextSize(holder.quoteTime, quoteDateFontSize);
                    holder.quoteTime.setTextColor(textColor);
                    final String dateStr = StringUtils.formatQuoteDate(msg.sendTime, cachedQuoteTime);
                    holder.quoteTime.setText(dateStr);

                    if (hasQuoteSender) {
                        holder.quoteTime.setTag(makeQuoteTag(cachedQuoteTag, cachedQuoteTime));
                        holder.quoteTime.setOnClickListener(senderClickListener);
                    } else {
                        holder.quoteTime.setTag(null);
                        holder.quoteTime.setOnClickListener(null);
                    }
                } else if (holder.quoteTime != null) {
                    holder.quoteTime.setText("");
                    holder.quoteTime.setTag(null);
                    holder.quoteTime.setOnClickListener(null);
                }
            }

            // The quote box and its text are tagged and clickable only while a quote is shown;
            // otherwise both are cleared for the same recycling reason.
            if (hasQuote) {
                holder.quoteView.setTag(makeQuoteTag(cachedQuoteTag, cachedQuoteTime));
                if (holder.quoteTextView != null) {
                    holder.quoteTextView.setTag(makeQuoteTag(cachedQuoteTag, cachedQuoteTime));
                }
            } else {
                if (holder.quoteTextView != null) {
                    holder.quoteTextView.setTag(null);
                }

                holder.quoteView.setTag(null);
            }

            if (hasQuote) {
                holder.quoteView.setOnClickListener(senderClickListener);

                if (holder.quoteTextView != null) {
                    holder.quoteTextView.setOnClickListener(senderClickListener);
                }
            } else {
                holder.quoteView.setOnClickListener(null);

                if (holder.quoteTextView != null) {
                    holder.quoteTextView.setOnClickListener(null);
                }
            }

            holder.quoteView.setVisibility(hasQuote ? View.VISIBLE : View.GONE);
        }

        holder.messageText.setText(cachedFormattedText);
        ViewUtils.refresh(holder.messageText);

        // The postfix is two spaces and the time, plus one trailing space when a status icon
        // follows.
        String txt = "  " + msg.formatTime(false);
        boolean needsStatusIcon = needsStatusIcon(msg);
        if(needsStatusIcon)
            txt += " ";

        SpannableStringBuilder postfix = new SpannableStringBuilder(txt);

        final int postfixFontSize = (int)ViewUtils.sp(AppSettings.smallTextSize(), activity);
        // The size span is EXCLUSIVE_INCLUSIVE, so text inserted at the end of the postfix picks
        // up the same small size.
        postfix.setSpan(new AbsoluteSizeSpan(postfixFontSize),
                0, txt.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        boolean isPending = false;
        Drawable statusIcon = null;
        if (needsStatusIcon) {
            // Icon sizes are computed once and shared through the fields by every later row.
            if(iconWidth < 0) {
                iconWidth = (int) DrawableUtils.iconSize(0.2f, true);
            }
            if(iconHeight < 0) {
                iconHeight = (int) DrawableUtils.iconSize(0.2f, false);
            }

            // The status icon is copied, mutated and given the shared bounds, so each row has its
            // own drawable.
            statusIcon = DrawableUtils.fromId(msg.statusImage());
            if(statusIcon != null) {
                statusIcon = statusIcon.getConstantState().newDrawable().mutate();
                statusIcon.setBounds(0, 0, iconWidth, iconHeight);
            }

            // A rejected message is never pending; a queued one, or one with no server index that
            // is not blocked, gets the sending icon and counts as pending.
            if(msg.isRejected()) {
                isPending = false;
            } else if(msg.isQueued() || (msg.serverIndex < 0 && !msg.isBlocked())) {
                iconDrawable = DrawableUtils.fromId("@drawable;vmg_status_message_sending");
                if(iconDrawable != null) {
                    iconDrawable = iconDrawable.getConstantState().newDrawable().mutate();
                    iconDrawable.setBounds(0, 0, iconWidth, iconHeight);
                }

                isPending = true;
            }
        }

        // Attachments-only messages count as having attachments even without entries in the list.
        final boolean hasAttachments = msg.attachmentsOnly || (msg.attachments != null && msg.attachments.size() > 0);
        final boolean hasBgImages = (msg.imageUrls != null && msg.imageUrls.size() > 0);

        boolean collapsable = false;
        int linesCount = msg.lineCount;
        // Line count is measured only while collapsed and only once, with lineCount < 0 meaning
        // unknown. A single-line message with no attachments or images also records its last line
        // width; with them it stores -1.
        if(!msg.expanded) {
            if(linesCount < 0) {
                linesCount = ViewUtils.countLines(cachedFormattedText, holder.messageText.getPaint(), msgWidth);
                msg.lineCount = linesCount;
                if (linesCount == 1) {
                    if(hasAttachments || hasBgImages) {
                        msg.lastLineWidth = -1;
                    } else {
                        int lastLineWidth = ViewUtils.lastLineWidth(cachedFormattedText, holder.messageText.getPaint());
                        msg.lastLineWidth = lastLineWidth;
                    }
                }
            }

            // Fifteen or more lines make the message collapsible, and the flag on the message
            // stays set once it has been set.
            collapsable = linesCount >= 15;
            if (collapsable) {
                msg.collapsible = true;
            }
        }

        final int oneLineBorder = ViewUtils.dp(5f, activity);
        // A single line that still fits with 5dp more room gets that extra right padding; with
        // msgWidth 536, a 500 px line and a 10 px step, 510 <= 536, so the border grows from 14 to
        // 24 px.
        if(linesCount == 1) {
            if(msg.lastLineWidth > 0) {
                if (msg.lastLineWidth + oneLineBorder <= msgWidth) {
                    border += oneLineBorder;
                }
            }
        }

        if (holder.contentLayout != null) {
            holder.contentLayout.setPadding(0, 0, border, 0);
        }

        // showFull forces the whole text for this bind even when the message is long enough to
        // collapse.
        if (msg.showFull) {
            collapsable = false;
        }

        // A collapsed message shows at most ten lines; otherwise the limits are lifted.
        if(collapsable) {
            holder.messageText.setMinLines(1);
            holder.messageText.setMaxLines(10);
        } else {
            holder.messageText.setMinLines(0);
            holder.messageText.setMaxLines(Integer.MAX_VALUE);
        }

        int moreBtnSize = 0;
        if (holder.moreLayout != null) {
            final ChatMessage moreItem = msg;
            // The more button shows for every collapsible message, expanded or not.
            holder.moreLayout.setVisibility(msg.collapsible ? View.VISIBLE : View.GONE);
            if (holder.moreImg != null && msg.collapsible) {
                final int moreBtnPadding = ViewUtils.dp(2f, activity);
                if (maxImageHeight < 0) {
                    holder.moreImg.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    maxImageHeight = holder.moreImg.getMeasuredHeight();
                }

                LinearLayout.LayoutParams moreParams
                        = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                // The negative top margin equal to the arrow height pulls the button up over the
                // bottom of the text, and its height plus padding is passed to the text view as
                // moreBtnSize.
                moreParams.setMargins(0, -maxImageHeight, 0, 0);
                holder.moreLayout.setLayoutParams(moreParams);
                holder.moreLayout.setPadding(holder.moreLayout.getPaddingLeft(),
                        moreBtnPadding,
                        holder.moreLayout.getPaddingRight(), holder.moreLayout.getPaddingBottom());

                moreBtnSize += maxImageHeight;
                moreBtnSize += moreBtnPadding;

                // The arrow points one way (0 degrees) while collapsed and is turned 180 degrees
                // while expanded.
                holder.moreImg.setRotation(collapsable ? 0f : 180f);
            }

            final TextView bodyRef = holder.messageText;
            final ImageView moreArrow = holder.moreImg;
            // Taps on a message that is not collapsible are ignored. Otherwise the tap flips
            // expanded, sets the line limits for the new state, clears showFull, turns the arrow
            // and reports the change through ActionDispatcher with peerId and the message.
            holder.moreLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(view != null) {
                        if(!moreItem.collapsible) {
                            return;
                        }

                        final boolean wasExpanded = moreItem.expanded;
                        if (bodyRef != null) {
                            if (wasExpanded) {
                                bodyRef.setMinLines(1);
                                bodyRef.setMaxLines(10);
                            } else {
                                bodyRef.setMinLines(0);
                                bodyRef.setMaxLines(Integer.MAX_VALUE);
                            }
                        }

                        boolean newState = !wasExpanded;
                        moreItem.expanded = newState;
                        moreItem.showFull = false;
                        if(moreArrow != null) {
                            moreArrow.setRotation(newState ? 180f : 0f);
                        }

                        ActionDispatcher.dispatch(142, 2, peerId, moreItem);
                    }
                }
            });
        }

        // Time and status go into the text postfix unless the message has attachments
        final boolean allowToUseDateTime = !hasAttachments;

        holder.messageText.setSelected(false);

        // An attachments-only message hides its text view; its time then appears in the separate
        // time row.
        holder.messageText.setVisibility(msg.attachmentsOnly ? View.GONE : View.VISIBLE);
        // The postfix is reset before the new values are set and applied after them, so every bind
        // starts from a reset postfix.
        holder.messageText.resetPostfix();
        holder.messageText.setMaxAvailableWidth(msgWidth);
        holder.messageText.setCorrespondingMsgItem(msg);

        holder.messageText.setMoreBtnSize(moreBtnSize);

        // Text-only messages carry the time and status inside the text postfix; messages with
        // attachments hide the postfix and use the time row further down.
        if(allowToUseDateTime) {
            holder.messageText.setPostfixTextSize(postfixFontSize);
            holder.messageText.setPostfixTextColor("#ACB5DD");
            holder.messageText.setPostfixText(postfix);
            holder.messageText.setStatusIcons(statusIcon, iconWidth, iconHeight, iconDrawable, isPending);
        } else {
            holder.messageText.hidePostfix();
        }

        holder.messageText.applyPostfix();

        if(holder.messageText.getLayout() != null) {
            AppLog.warn("FIRSTLINE", "lay not null");
        }

        holder.messageText.setLinksClickable(true);

        // Any earlier link selection is dropped before the new link handler is installed.
        clearSelection();
        final View.OnLongClickListener menuLongClick = listener;
        // The handler maps the touch to a text offset: the view-relative point minus the total
        // padding plus the scroll gives layout coordinates, the y value picks the line and the x
        // value the character offset on it.
        holder.messageText.setMovementMethod(LinkMovement.create(activity, new LinkMovement.LinkClickListener() {
            @Override
            public void onLinkTouch(LinkMovement.LinkTouch linkTouch, boolean success) {
                if (linkTouch != null) {
                    final float rawX = linkTouch.rawX;
                    final float rawY = linkTouch.rawY;

                    Rect rect = new Rect();
                    linkTouch.view.getGlobalVisibleRect(rect);

                    final int x = (int)rawX;
                    final int y = (int)rawY;

                    final int rx = (int)linkTouch.x;
                    final int ry = (int)linkTouch.y;
                    final int lx = rx - linkTouch.view.getTotalPaddingLeft();
                    final int ly = ry - linkTouch.view.getTotalPaddingTop();
                    final float x2 = linkTouch.x - linkTouch.view.getTotalPaddingLeft() * 1.0f;
                    final int abs_x = lx + linkTouch.view.getScrollX();
                    final int abs_y = ly + linkTouch.view.getScrollY();
                    final float abs_x2 = x2 + linkTouch.view.getScrollX() * 1.f;

                    final Layout lay = linkTouch.view.getLayout();
                    final int line = lay.getLineForVertical(abs_y);
                    final int off = lay.getOffsetForHorizontal(line, abs_x2);

                    final boolean last = false;
                    URLSpan[] urlSpans = linkTouch.text.getSpans(off, off, URLSpan.class);
                    // A touch on plain text clears any selection, and when success is true it
                    // opens the message menu through the long-click listener with a null view.
                    if(urlSpans.length == 0) {
                        if (selectionHolder != null && selectionHolder.selection != null) {
                            Selection.setSelection(selectionHolder.selection, 0, 0);
                            selectionHolder.selection = null;
                        }

                        if(success) {
                            if (menuLongClick != null) {
                                menuLongClick.onLongClick(null);
                            }
                        }
                    } else {
                        // A span qualifies when it starts at or before the offset and ends at or
                        // after it. With several spans at that offset, the touch x must also lie
                        // between the span's start and end positions; when the end position is 0
                        // or lies before the start, any x from the start onward is accepted.
                        URLSpan currentLinkSpan = null;
                        URLSpan[] linkSpans = urlSpans;
                        final boolean multipleLinks = (linkSpans.length > 1);
                        for(int i = 0; i < linkSpans.length; ++i) {
                            URLSpan linkSpan = linkSpans[i];
                            int linkStartPosition = linkTouch.text.getSpanStart(linkSpan);
                            if (linkStartPosition <= off) {
                                int linkEndPosition = linkTouch.text.getSpanEnd(linkSpan);
                                if (!(linkEndPosition < off)) {
                                    // With several links at the offset, check the touch lies within this one
                                    boolean checkTextPosition = multipleLinks;
                                    if (checkTextPosition) {
                                        double x_position = lay.getPrimaryHorizontal(linkStartPosition);
                                        double x_position2 = lay.getPrimaryHorizontal(linkEndPosition);
                                        if (x_position2 <= 0 || x_position2 < x_position) {
                                            if(abs_x >= x_position) {
                                                checkTextPosition = false;
                                            }
                                        } else {
                                            if (abs_x >= x_position && abs_x < x_position2) {
                                                checkTextPosition = false;
                                            }
                                        }
                                    }

                                    if (!checkTextPosition) {
                                        currentLinkSpan = linkSpan;
                                        break;
                                    }
                                }
                            }
                        }
                        String mimoUrlStr = null;
                        if(currentLinkSpan != null) {
                            mimoUrlStr = currentLinkSpan.getURL();
                            // Link URLs that do not start with the fixed in-app prefix and are not
                            // excluded by AnalyticsNames are wrapped by Database.wrapUrl before
                            // being opened.
                            if (mimoUrlStr != null && !mimoUrlStr.startsWith("TalvovanAppUrlPrefix")
                                    && !AnalyticsNames.isExcluded(mimoUrlStr)) {
                                mimoUrlStr = Database.wrapUrl(mimoUrlStr);
                            }
                        }

                        if (selectionHolder != null && selectionHolder.selection != null) {
                            Selection.setSelection(selectionHolder.selection, 0, 0);
                            selectionHolder.selection = null;
                        }
                        // When success is false the URL opens at the touch point; otherwise the
                        // last span returned by getSpans is selected, remembered in the selection
                        // holder and opened with a menu.
                        if(!success) {
                            ImageOpener.open(mimoUrlStr, activity, linkTouch.view, x, y, last);
                        } else {
                            int selectionStart = linkTouch.text.getSpanStart(linkSpans[linkSpans.length - 1]);
                            int selectionEnd = linkTouch.text.getSpanEnd(linkSpans[linkSpans.length - 1]);

                            Selection.setSelection(linkTouch.text, selectionStart, selectionEnd);
                            selectionHolder.selection = linkTouch.text;

                            ImageOpener.openWithMenu(mimoUrlStr, activity, linkTouch.view, x, y);
                        }
                    }
                }
            }
        }));

        holder.messageText.setFocusable(true);
        holder.messageText.setLinkTextColor(Color.parseColor("#002880"));

        // The date header is filled only when showDate is set and hidden otherwise.
        if(msg.showDate) {
            ViewUtils.applyFont(holder.dateText, activity);

            float dateFontSize = AppSettings.getMessageDateFontSize();
            ViewUtils.setTextSize(holder.dateText, dateFontSize);
            holder.dateText.setText(msg.formatTime(true));
            ViewUtils.applyDateStyle(holder.dateText, activity);
            holder.dateText.setVisibility(View.VISIBLE);
        }
        holder.dateLayout.setVisibility(msg.showDate ? View.VISIBLE : View.GONE);

        // New, pinned or highlighted messages get a pale green row background unless they were
        // rejected; every other row is reset to transparent.
        if((!msg.isRejected() &&
                (msg.isNew() || msg.isPinned() || msg.isHighlighted()))) {
            holder.mainLayout.setBackgroundColor(Color.parseColor("#E9FCEB"));
        } else {
            holder.mainLayout.setBackgroundColor(0);
        }

        if (holder.infoBgLayout != null) {
            holder.infoBgLayout.setBackgroundColor(0);
        }

        int originalAuthorWidth = 0;

        // A forwarded message shows the original author's avatar, name and send date. The measured
        // width of that line is fitted to contentWidth, and the value that comes back becomes the
        // starting minimum width: a 250 px line in a 536 px bubble gives 250, while one wider than
        // the bubble gives 536.
        if(holder.authorLayout != null && holder.authorImg != null && holder.authorName != null && holder.authorSendDate != null) {
            final boolean isForwarded = msg.isForwarded();
            holder.authorLayout.setVisibility(isForwarded ? View.VISIBLE : View.GONE);
            if (isForwarded) {
                Elements.requireNonNull(msg.originalAuthor);
                Drawable avatar = AvatarLoader.load((ChatUser) msg.originalAuthor, true);
                holder.authorImg.setImageDrawable(avatar);
                holder.authorImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BaseActivity.openProfile(activity, msg.originalAuthor);
                    }
                });

                ViewUtils.applyFont(holder.authorName, activity);
                ViewUtils.setTextSize(holder.authorName, AppSettings.authorTextSize());
                holder.authorName.setText(msg.originalAuthor.displayName());


                ViewUtils.applyFont(holder.authorSendDate, activity);
                float sendDateFontSize = AppSettings.smallTextSize();
                ViewUtils.setTextSize(holder.authorSendDate, sendDateFontSize);
                String sendDateStr = StringUtils.formatDate(msg.originalSendDate, false, false);
                holder.authorSendDate.setText(sendDateStr);

                holder.authorLayout.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                int originalAuthorMeasuredWidth = holder.authorLayout.getMeasuredWidth();
                originalAuthorWidth = fitLayoutWidth(holder.authorLayout, msg.contentWidth, originalAuthorMeasuredWidth);
            }
        }

        clearAttachments(holder.attachmentsLayout, holder.attachmentsPanel);

        int attachmentsWidth = -1;
        int lastAttachmentWidth = 0;
        if(msg.attachments != null && msg.attachments.size() > 0) {
            int maxWidthLayout = -1;
            int attachmentIdx = 0;
            for(int i = 0; i < msg.attachments.size(); ++i) {
                final ChatMessage.Attachment attach = msg.attachments.get(i);
                if(attach != null) {
                    // A long press on any attachment clicks the context-menu image, so the message
                    // menu opens as it does from the text.
                    View attachView = createAttachmentView(activity, attach,
                            new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View view) {
                                    if(msgContextMenuImg != null) {
                                        msgContextMenuImg.performClick();
                                        return true;
                                    }

                                    return false;
                                }
                            }, attachmentIdx > 0);

                    if(attachView != null) {
                        attachView.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                        // Tracks the widest attachment and the width of the last one; the last
                        // one's width is used below to decide whether the time row fits beside it.
                        lastAttachmentWidth = attachView.getMeasuredWidth();
                        if(lastAttachmentWidth > maxWidthLayout) {
                            maxWidthLayout = lastAttachmentWidth;
                        }
                        holder.attachmentsPanel.addView(attachView);
                        ++attachmentIdx;
                    }
                }
            }

            // The minimum content width becomes the larger of the author line and the widest
            // attachment.
            if(maxWidthLayout > originalAuthorWidth) {
                originalAuthorWidth = maxWidthLayout;
            }

            if (attachmentIdx > 0) {
                holder.attachmentsPanel.setVisibility(View.VISIBLE);
                applyAttachmentWidth(holder.attachmentsLayout, holder.attachmentsPanel, msgWidth, originalAuthorWidth);
            }
            attachmentsWidth = maxWidthLayout;
        }
        // Stored even when there are no attachments, so the measure callback never uses a value
        // left from an older bind.
        msg.minContentWidth = originalAuthorWidth;

        // The separate time row appears only for messages with attachments, and it reuses the
        // postfix text and colour.
        holder.timeStatusLayout.setVisibility(allowToUseDateTime ? View.GONE : View.VISIBLE);
        if(!allowToUseDateTime) {
            holder.timeText.setTypeface(holder.messageText.getTypeface());
            holder.timeText.setText(postfix);

            holder.timeText.setTextColor(Color.parseColor("#ACB5DD"));

            // The status image is hidden when there is neither a status icon nor a pending sending
            // icon.
            if(statusIcon == null && (iconDrawable == null || !isPending)) {
                holder.statusImg.setVisibility(View.GONE);
            } else {
                DrawableUtils.setImageSize(holder.statusImg, iconWidth, iconHeight);
                if(isPending) {
                    holder.statusImg.setImageDrawable(iconDrawable);

                    // A pending message spins the sending icon; otherwise the animation stops,
                    // rotation resets and the status icon is shown.
                    AnimatorRegistry.setAnimated(555,
                            holder.statusImg, true, "msg.getstatus", activity);
                } else {
                    AnimatorRegistry.setAnimated(555,
                            holder.statusImg, false, "msg.getstatus", activity);
                    holder.statusImg.setPivotX(0);
                    holder.statusImg.setPivotY(0);
                    holder.statusImg.setRotation(0);

                    holder.statusImg.setImageDrawable(statusIcon);
                }
                holder.statusImg.setVisibility(View.VISIBLE);
            }

            // Measure specs built from 0 and mode 0 are UNSPECIFIED, so the row reports its
            // natural size.
            holder.timeStatusLayout.measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0));
            int measuredWidth = holder.timeStatusLayout.getMeasuredWidth();
            int measuredHeight = holder.timeStatusLayout.getMeasuredHeight();

            // Pull the time/status line up next to the last attachment when it fits there
            int shiftY;
            // The time row is pulled up beside the last attachment when it fits there. When
            // attachments fill the width, a 400 px last attachment plus a 120 px row in 536 px
            // fits; with one displayed line, the combined width also raises minContentWidth;
            // otherwise the free room beside the last attachment, within the smaller of msgWidth
            // and the widest attachment, is compared.
            if (attachmentsWidth >= msgWidth) {
                if (lastAttachmentWidth + measuredWidth > msgWidth) {
                    shiftY = 0;
                } else {
                    shiftY = -measuredHeight;
                }
                measuredWidth = 0;
            } else if(msg.displayedLineCount() == 1) {
                final int sumLineWidths = lastAttachmentWidth + measuredWidth;
                if (sumLineWidths < msgWidth) {
                    shiftY = -measuredHeight;
                    if (sumLineWidths > msg.minContentWidth) {
                        msg.minContentWidth = sumLineWidths;
                    }
                } else {
                    shiftY = 0;
                    measuredWidth = 0;
                }
            } else {
                if (Math.min(msgWidth, attachmentsWidth) - lastAttachmentWidth < measuredWidth) {
                    shiftY = 0;
                } else {
                    shiftY = -measuredHeight;
                }
                measuredWidth = 0;
            }

            // Only the single-line case that fits keeps a positive width, and in that case the
            // wrapper is widened to the new minimum.
            if(measuredWidth > 0) {
                applyAttachmentWidth(holder.attachmentsLayout, holder.attachmentsPanel, msgWidth, msg.minContentWidth);
            }

            RelativeLayout.LayoutParams fileAttachmentsDateStatusStubParams
                    = (RelativeLayout.LayoutParams)holder.timeStatusLayout.getLayoutParams();

            if (fileAttachmentsDateStatusStubParams != null) {
                fileAttachmentsDateStatusStubParams.setMargins(0, shiftY, 0, 0);
                holder.timeStatusLayout.setLayoutParams(fileAttachmentsDateStatusStubParams);
            }
        }

        // Layout is requested once after all the margin and parameter changes above.
        holder.totalLayout.requestLayout();

        clearHighlights();
        return v;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Pause calls nest; unpaired calls are not checked, so an extra resume leaves the depth
     * negative and one more pause then still reports not paused.
     */
    public void pauseUpdates() {
        ++pauseDepth;
    }

    public void resumePauseDepth() {
        --pauseDepth;
    }

    public void resetPauseDepth() {
        pauseDepth = 0;
    }

    /**
     * Returns the tagged URL string built by storeImageUrls, or null for a null reference or a
     * message with no stored images.
     */
    public String getImageUrls(Elements.ElementRef ref) {
        if(ref == null)
            return null;

        return imageUrlsByMessage.get(ref);
    }

    public interface MessageActionCallback {
        public void onAction();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        // The listener is cleared before it runs, so it fires once, and a listener set from inside
        // the callback survives until the next notify.
        if(pendingDataSetListener != null) {
            View.OnClickListener listener = pendingDataSetListener;
            pendingDataSetListener = null;
            listener.onClick(null);
        }
    }

    /**
     * Removes every recorded highlight span from its text and empties the map; it runs on each
     * bind and on any touch of a text area.
     */
    public void clearHighlights()
    {
        if(highlightSpans != null) {
            for (Map.Entry<Spannable, BackgroundColorSpan> entry : highlightSpans.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    entry.getKey().removeSpan(entry.getValue());
                }
            }

            highlightSpans.clear();
        }
    }

    public void clearSelection() {
        // Resets the remembered selection to an empty range at 0 and forgets it.
        if(selectionHolder != null && selectionHolder.selection != null) {
            Selection.setSelection(selectionHolder.selection, 0, 0);
            selectionHolder.selection = null;
        }
    }

    /**
     * A null message or an empty search result is never in the filter, so normal bubbles are used.
     */
    public boolean isInFilter(ChatMessage msg) {
        if(msg == null) {
            return false;
        }

        if(messageFilter.size() == 0) {
            return false;
        }

        return messageFilter.contains(msg.ownerId, msg.localId);
    }

    public boolean isPaused() {
        return (pauseDepth > 0);
    }

    /**
     * Replaces any listener still waiting; only the last one set runs on the next notify.
     */
    public void setDataSetChangedListener(View.OnClickListener listener) {
        pendingDataSetListener = listener;
    }

    /**
     * Deletion is delegated to the message itself; the refresh callback runs only when that delete
     * reports success, and a null message returns false.
     */
    public boolean onMessageDeleted(final ChatMessage msg) {
        if(msg == null)
            return false;

        if(msg.delete()) {
            notifyRefreshCallback();
            return true;
        }

        return false;
    }
}
