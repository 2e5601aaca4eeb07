/*
 * Turns a list of ForumMessage items into rows of a ListView. Each row comes from one layout, and
 * its child views are cached in a MessageViewHolder so recycled rows skip the lookups. getView
 * sets the avatar and reposter images, the date header, a nine-patch bubble background chosen by
 * importance and search highlight, unread shading and a quote separator. It adds up their heights
 * into the row's minimum height and hands the holder to ForumMessage.bind with the width left for
 * content. Quote tags that bind leaves on the content view's tag are merged into quoteTags. Image
 * URLs reported back are kept as tag markup per message key for getTagsFor.
 */
package app.adapter;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.method.MovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import app.animation.DebugLog;
import app.animation.DrawableUtils;
import app.animation.ImageOpener;
import app.animation.ViewUtils;
import app.animation.AppLog;
import app.animation.AppLog.ElementRef;
import app.element.ui.AppSettings;
import app.talvovan.homepage.BaseFragment;
import model.Element;
import model.Element.AvatarResult;
import text.StringUtils;
import ru.talvovan.app_288000054413.BaseActivity;
import ru.talvovan.app_288000054413.R;
import ru.talvovan.app_288000054413.utils.FixedLineNumberLayout;
import ru.talvovan.app_288000054413.utils.FlowLayout;
import ru.talvovan.app_288000054413.utils.TextViewWithPostfix;

/**
 * Keeps its own reference to the items list passed in, and getCount and getItem read only that
 * list, so callers change that same list and then call notifyDataSetChanged.
 */
public class ForumMessageAdapter extends ArrayAdapterBase {
	private ArrayList<ForumMessage> items;
	private LayoutInflater inflater;

	/**
	 * Messages matching the current search; isHighlighted checks membership to choose the
	 * highlighted bubble, and calls size() on it, so it must not be null once rows are drawn.
	 */
	private ElementRef.SearchResult searchResults;
	/**
	 * Cached content keyed by element reference; hasCachedContent treats a key as cached only when
	 * its result is non-empty, and a null or empty map means nothing is cached.
	 */
	private HashMap<ElementRef, ElementRef.SearchResult> cacheByKey;

	/**
	 * pendingClickListener is a one-shot callback: setFooterClickListener stores it, and the next
	 * notifyDataSetChanged fires it and clears it.
	 */
	private OnClickListener quoteClickListener, pendingClickListener,
			userClickListener, avatarClickListener, menuClickListener, footerClickListener, imageClickListener, 
			pinClickListener;
	private OnClickListener replyClickListener;
	private OnLongClickListener replyLongClickListener;

	private OnLongClickListener imageLongClickListener;

	private final BaseActivity activity;

	/**
	 * Shared set of quote tag lines: it is passed to every bind call, and getView merges in lines
	 * that bind leaves on the content view's tag.
	 */
	public HashSet<String> quoteTags = new HashSet<>();

	/**
	 * Width taken from listWidth before any avatar is counted: 25 dp minus the avatar's left and
	 * right padding; at density 2 with paddings of 4 px each that is 50 - 4 - 4 = 42 px.
	 */
	private static int userImageSpace = ViewUtils.dpToPx(25, null) - ForumMessage.avatarPaddingLeft - ForumMessage.avatarPaddingRight;

	/**
	 * Запас, добавляемый к минимальной высоте элемента
	 */
	public static int itemBottomPadding = ViewUtils.dpToPx(5, null) * 2;

	private int selectedPosition = -1;

	private MovementMethod movementMethod;
	private BaseFragment linkHandler;
	
	/**
	 * Set by the owner; listWidth must hold the real list width before rows are drawn, since while
	 * it is 0 the width getView computes starts below zero.
	 */
	public ListView listView = null;
	public int listWidth = 0;
	
	public ForumMessageAdapter(BaseActivity activity, 
							   ArrayList<ForumMessage> items, 
							   OnClickListener quoteClickListener, OnClickListener userClickListener, 
							   OnClickListener avatarClickListener, OnClickListener menuClickListener, 
	                           OnClickListener footerClickListener, OnClickListener imageClickListener,
							   OnClickListener pinClickListener, OnLongClickListener imageLongClickListener, 
							   ElementRef.SearchResult searchResults,
	                           HashMap<ElementRef, ElementRef.SearchResult> cacheByKey, 
	                           LoadingStateListener loadingStateListener, OnClickListener replyClickListener, 
							   OnLongClickListener replyLongClickListener, 
	                           MovementMethod movementMethod, BaseFragment linkHandler) {
		super(activity, R.layout.one_forum_msg_layout);
		this.activity = activity;
		this.quoteClickListener = quoteClickListener;
		this.userClickListener = userClickListener;
		this.avatarClickListener = avatarClickListener;
		this.menuClickListener = menuClickListener;
		this.footerClickListener = footerClickListener;
		this.imageClickListener = imageClickListener;
		this.pinClickListener = pinClickListener;
		this.imageLongClickListener = imageLongClickListener;
		this.quoteTags.clear();
		this.items = items;
		this.searchResults = searchResults;
		this.cacheByKey = cacheByKey;
		this.loadingListener = loadingStateListener;
		this.replyClickListener = replyClickListener;
		this.replyLongClickListener = replyLongClickListener;
		this.movementMethod = movementMethod;
		this.linkHandler = linkHandler;
		
		// Inflater used by getView to create new rows when the ListView has no recycled view to
		// offer.
		this.inflater = BaseActivity.getInflater(this.activity);
	}


	/**
	 * One holder per inflated row, stored as the row's tag. Any field can be null if the layout
	 * lacks that id, which is why getView null-checks the views it touches directly.
	 */
	public static final class MessageViewHolder {
		ImageView userImage;
		RelativeLayout reposterLayout;
		ImageView reposterImage;
		ImageView repostIconImage;
		LinearLayout dateLayout;
		LinearLayout mainLayout;
		public LinearLayout actualLayout;
		LinearLayout lastLineLayout;
		ImageView quoteImage;
		TextView date;
		LinearLayout contentTotalView;
		LinearLayout contentTopLine;
		TextView senderName;
		ImageView linkImage;
		ImageView pinnedImage;
		ImageView favoriteImage;
		ImageView menuImage;
		ImageView dummyMenu;
		ImageButton menuButton;
		LinearLayout quoteView;
		ImageView quoteLineImage;
		LinearLayout quoteContent;
		LinearLayout quoteContentTopLine;
		TextView quoteSenderName;
		TextView quoteTime;
		TextView quoteText;
		FlowLayout quoteAttachments;
		FixedLineNumberLayout quoteFiles;
		LinearLayout standardContentLayout;
		TextViewWithPostfix standardText;
		LinearLayout standardClosedMaterialLayout;
		TextView standardClosedMaterialText;
		TextView standardClosedMaterialLink;
		ImageView standardDummyImage;
		LinearLayout standardMoreLayout;
		ImageView standardMoreImage;
		FlowLayout standardAttachments;
		FixedLineNumberLayout standardFiles;
		LinearLayout specialContentLayout;
		ImageView specialTypeDateIcon;
		LinearLayout specialTypeDateLayout;
		TextView specialTypeText;
		TextView specialDateText;
		ImageView specialTitleImage;
		TextView specialTitleText;
		TextViewWithPostfix specialText;
		LinearLayout specialClosedMaterialLayout;
		TextView specialClosedMaterialText;
		TextView specialClosedMaterialLink;
		ImageView specialDummyImage;
		RelativeLayout specialMoreLayout;
		ImageView specialMoreImage;
		LinearLayout specialCommentLayout;
		TextView specialCommentText;
		LinearLayout answerView;
		ImageView answerLineImage;
		LinearLayout answerContent;
		TextView answerText;
	}

	/**
	 * Splits text with StringUtils.Tokenizer and adds each token to the set, stopping at the first
	 * blank token, so tokens after a blank one are dropped. A null set, or null or blank text,
	 * leaves the set untouched. The loop's only exit is a blank token from nextToken.
	 */
	public static void parseLinesInto(HashSet<String> destination, String lines) {
		if (destination == null)
			return;
		if (lines == null)
			return;
		if (lines.trim().length() > 0) {
			StringUtils.Tokenizer t = new StringUtils.Tokenizer(lines);
			while (true) {
				final String line = t.nextToken();
				if (line.trim().length() > 0) {
					destination.add(line);
				} else {
					break;
				}
			}
		}
	}

	/**
	 * Writes each entry followed by CRLF, so {"x"} gives "x\r\n". Order follows HashSet iteration
	 * and is not stable, and a null or empty set gives "".
	 */
	public static String joinLines(HashSet<String> source) {
		final StringBuilder b = new StringBuilder();
		if ((source == null) || (source.size() <= 0))
			return b.toString();
		final Iterator<String> i = source.iterator();
		while (i.hasNext()) {
			final String s = i.next();
			b.append(String.format("%s\r\n", s));
		}
		return b.toString();
	}

	/**
	 * Returning false makes the ListView ask isEnabled for each position instead of treating every
	 * row as clickable.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Raised by logNextBind and zeroed by logBindReset; hasPendingBinds reports whether it is
	 * above zero, and getView never changes it.
	 */
	private int pendingBindCount = 0;

	/**
	 * Logs the new count with the reason, writing "(null)" when no reason is given, e.g. "bu->3 >
	 * scroll".
	 */
	public void logNextBind(String reason) {
		pendingBindCount++;
		AppLog.log("fadapter", String.format("bu->%d > %s", pendingBindCount, StringUtils.orDefault(reason, "(null)")));
	}

	public void logBindReset(String reason) {
		pendingBindCount = 0;
		AppLog.log("fadapter", String.format("du->0 > %s", StringUtils.orDefault(reason, "(null)")));
	}

	/** Разметка со ссылками на картинки сообщения, по ключу сообщения */
	private HashMap<ElementRef, String> imageTagsByKey = new HashMap<>();

	/**
	 * Returns the markup that imageUrlHandler stored for this message. It is null for a null key,
	 * or when no URLs were reported or the last report was empty, since that removes the entry.
	 */
	public String getTagsFor(ElementRef er) {
		if (er == null)
			return null;
		return imageTagsByKey.get(er);
	}

	/**
	 * Only null items and an empty result set short-circuit; otherwise the item's element id and
	 * object type are looked up in searchResults.
	 */
	public boolean isHighlighted(ForumMessage i) {
		if (i == null)
			return false;
		if (searchResults.size() == 0)
			return false;
		return searchResults.contains(i.elementId, i.objectType);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions outside the list are logged and give null instead of throwing, and getView
		// turns that null into an early return.
		if ((position >= 0) && (position < items.size())) {
			return items.get(position);
		} else {
			DebugLog.warn("OFMA", String.format("getItem !!! pos=%d size=%d", position, items.size()));
			return null;
		}
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		final ForumMessage item = (ForumMessage) getItem(position);
		// With no item the given view is returned unchanged, possibly null. Only out-of-range
		// positions are logged; a null element inside the range returns silently.
		if (item == null) {
			if ((position >= 0) && (position < items.size())) {
			} else {
				DebugLog.warn("OFMA", String.format("getItem=null !!! pos=%d size=%d", position, items.size()));
			}
			return view;
		}
		MessageViewHolder holder;
		if (view == null) {
			// Inflates with the parent for layout params but without attaching, since the ListView
			// adds the row itself.
			view = inflater.inflate(R.layout.one_forum_msg_layout, viewGroup, false);
			holder = new MessageViewHolder();
			holder.userImage = (ImageView) view.findViewById(R.id.oneForumMsgUserImage);
			holder.reposterLayout = (RelativeLayout) view.findViewById(R.id.oneForumMsgReposterLayout);
			holder.reposterImage = (ImageView) view.findViewById(R.id.oneForumMsgReposterImage);
			holder.repostIconImage = (ImageView) view.findViewById(R.id.oneForumMsgRepostIconImage);
			holder.dateLayout = (LinearLayout) view.findViewById(R.id.oneForumMsgDateLayout);
			holder.mainLayout = (LinearLayout) view.findViewById(R.id.oneForumMsgMainLayout);
			holder.actualLayout = (LinearLayout) view.findViewById(R.id.oneForumMsgActualLayout);
			holder.lastLineLayout = (LinearLayout) view.findViewById(R.id.oneForumMsgLastLineLayout);
			holder.quoteImage = (ImageView) view.findViewById(R.id.oneForumMsgQuoteImg);
			holder.date = (TextView) view.findViewById(R.id.oneForumMsgDate);
			holder.contentTotalView = (LinearLayout) view.findViewById(R.id.oneForumMsgContentTotalView);
			holder.contentTopLine = (LinearLayout) view.findViewById(R.id.oneForumMsgContentTopLine);
			holder.senderName = (TextView) view.findViewById(R.id.oneForumMsgContentSenderName);
			holder.linkImage = (ImageView) view.findViewById(R.id.oneForumMsgContentImgTalvovanLink);
			holder.pinnedImage = (ImageView) view.findViewById(R.id.oneForumMsgContentImgPinned);
			holder.favoriteImage = (ImageView) view.findViewById(R.id.oneForumMsgContentImgFavorite);
			holder.menuImage = (ImageView) view.findViewById(R.id.oneForumMsgContentMenuImg);
			holder.dummyMenu = (ImageView) view.findViewById(R.id.oneForumMsgDummyMenu);
			holder.menuButton = (ImageButton) view.findViewById(R.id.oneForumMsgContentMenuBtn);
			holder.quoteView = (LinearLayout) view.findViewById(R.id.oneForumMsgContentQuoteView);
			holder.quoteLineImage = (ImageView) view.findViewById(R.id.oneForumMsgContentQuoteLineImg);
			holder.quoteContent = (LinearLayout) view.findViewById(R.id.oneForumMsgContentQuoteContent);
			holder.quoteContentTopLine = (LinearLayout) view.findViewById(R.id.oneForumMsgContentQuoteContentTopLine);
			holder.quoteSenderName = (TextView) view.findViewById(R.id.oneForumMsgContentQuoteSenderName);
			holder.quoteTime = (TextView) view.findViewById(R.id.oneForumMsgContentQuoteTimeValue);
			holder.quoteText = (TextView) view.findViewById(R.id.oneForumMsgContentQuoteTextValue);
			holder.quoteAttachments = (FlowLayout) view.findViewById(R.id.oneForumMsgContentQuoteAttachments);
			holder.quoteFiles = (FixedLineNumberLayout) view.findViewById(R.id.oneForumMsgContentQuoteFiles);
			holder.standardContentLayout = (LinearLayout) view.findViewById(R.id.oneForumMsgStandardContentLayout);
			holder.standardText = (TextViewWithPostfix) view.findViewById(R.id.oneForumMsgStandardContentTextView);
			holder.standardClosedMaterialLayout = (LinearLayout) view.findViewById(R.id.oneForumMsgStandardContentClosedMaterialLay);
			holder.standardClosedMaterialText = (TextView) view.findViewById(R.id.oneForumMsgStandardContentClosedMaterialText);
			holder.standardClosedMaterialLink = (TextView) view.findViewById(R.id.oneForumMsgStandardContentClosedMaterialLink);
			holder.standardDummyImage = (ImageView) view.findViewById(R.id.oneForumMsgStandardContentDummyImgView);
			holder.standardMoreLayout = (LinearLayout) view.findViewById(R.id.oneForumMsgStandardContentMoreLay);
			holder.standardMoreImage = (ImageView) view.findViewById(R.id.oneForumMsgStandardContentMsgMoreImg);
			holder.standardAttachments = (FlowLayout) view.findViewById(R.id.oneForumMsgStandardContentAttachmentsLayout);
			holder.standardFiles = (FixedLineNumberLayout) view.findViewById(R.id.oneForumMsgStandardContentFilesLayout);
			holder.specialContentLayout = (LinearLayout) view.findViewById(R.id.oneForumMsgSpecialContentLayout);
			holder.specialTypeDateLayout = (LinearLayout) view.findViewById(R.id.oneForumMsgSpecialContentTypeDateLayout);
			holder.specialTypeDateIcon = (ImageView) view.findViewById(R.id.oneForumMsgSpecialContentTypeDateIcon);
			holder.specialTypeText = (TextView) view.findViewById(R.id.oneForumMsgSpecialContentTypeText);
			holder.specialDateText = (TextView) view.findViewById(R.id.oneForumMsgSpecialContentDateText);
			holder.specialTitleImage = (ImageView) view.findViewById(R.id.oneForumMsgSpecialContentTitleImage);
			holder.specialTitleText = (TextView) view.findViewById(R.id.oneForumMsgSpecialContentTitleText);
			holder.specialText = (TextViewWithPostfix) view.findViewById(R.id.oneForumMsgSpecialContentTextView);
			holder.specialClosedMaterialLayout = (LinearLayout) view.findViewById(R.id.oneForumMsgSpecialContentClosedMaterialLay);
			holder.specialClosedMaterialText = (TextView) view.findViewById(R.id.oneForumMsgSpecialContentClosedMaterialText);
			holder.specialClosedMaterialLink = (TextView) view.findViewById(R.id.oneForumMsgSpecialContentClosedMaterialLink);
			holder.specialDummyImage = (ImageView) view.findViewById(R.id.oneForumMsgSpecialContentDummyImgView);
			holder.specialMoreLayout = (RelativeLayout) view.findViewById(R.id.oneForumMsgSpecialContentMoreLay);
			holder.specialMoreImage = (ImageView) view.findViewById(R.id.oneForumMsgSpecialContentMsgMoreImg);
			holder.specialCommentLayout = (LinearLayout) view.findViewById(R.id.oneForumMsgSpecialContentCommentLay);
			holder.specialCommentText = (TextView) view.findViewById(R.id.oneForumMsgSpecialContentCommentText);
			holder.answerView = (LinearLayout) view.findViewById(R.id.oneForumMsgContentAnswerView);
			holder.answerLineImage = (ImageView) view.findViewById(R.id.oneForumMsgContentAnswerLineImg);
			holder.answerContent = (LinearLayout) view.findViewById(R.id.oneForumMsgContentAnswerContent);
			holder.answerText = (TextView) view.findViewById(R.id.oneForumMsgContentAnswerTextValue);

			// The holder rides on the view, so the recycled branch below can fetch it without any
			// findViewById calls.
			view.setTag(holder);
		} else {
			holder = (MessageViewHolder) view.getTag();
		}

		// availWidth starts as list width minus userImageSpace, then loses the avatar width and
		// the bubble padding before it is passed to bind.
		int viewHeight = 0, availWidth = listWidth - userImageSpace;

		// Recomputed on every bind and stored on the item, so these flags always reflect
		// cacheByKey at the moment the row is drawn.
		final boolean hasDocs = hasCachedContent(item.docsElementId, item.docsObjectType), hasQuote = hasCachedContent(item.elementId, item.objectType);
		
		item.hasDocs = hasDocs;
		item.hasQuote = hasQuote;

		ImageView avaImg = holder.userImage;
		View msgTitle = holder.senderName;
		RelativeLayout repostLay = holder.reposterLayout;
		ImageView repostImg = holder.reposterImage, repostTypeImg = holder.repostIconImage;
		
		// With avatars off, the avatar is hidden and adds no height or width. The reposter views
		// are hidden only when all three exist.
		if (!ForumMessage.isAvatarsEnabled()) {
			if (avaImg != null)
				avaImg.setVisibility(View.GONE);
			if ((repostLay != null) && ((repostImg != null) && (repostTypeImg != null))) {
				repostLay.setVisibility(View.GONE);
				repostImg.setVisibility(View.GONE);
				repostTypeImg.setVisibility(View.GONE);
			}
		} else {
			Element el;
			if (item.isRepost()) {
				el = item.getRepostAuthor();
				Drawable d;
				// With avatarState >= 0 and a known element, the avatar is loaded from the item's
				// URL under the name from getAvatarName. Otherwise the element's own avatar
				// drawable is used. A null load result leaves d null.
				if ((item.avatarState >= 0) && (el != null)) {
					final String rel = item.getAvatarName();
					final AvatarResult r = Element.loadAvatar(item.avatarUrl, true, true, null, item.avatarUrl, rel, new ElementRef(el.getElementId(), el.getObjectType()));
					d = (r == null) ? null : r.drawable;
				} else {
					AppLog.trace(el);
					d = Element.getAvatarDrawable(el);
				}
				// The element goes on the avatar's tag for the click listener. A null element
				// shows the "empty_source" drawable, and the avatar's width and height are taken
				// off the width and added to the row height.
				if (avaImg != null) {
					Drawable dEmpty = DrawableUtils.getDrawableByName("empty_source");
					avaImg.setTag(el);
					if (el == null)
						d = dEmpty;
					availWidth = availWidth - DrawableUtils.getAvatarSize().width;
					viewHeight += DrawableUtils.getAvatarSize().height;
					avaImg.setImageDrawable(d);
					if (imageClickListener != null)
						avaImg.setOnClickListener(imageClickListener);
				}
				// The reposter area is set up only when the item has a reposter and all three
				// views exist. Each view gets the same click and long-click listeners and the
				// reposter as tag, so taps anywhere in it reach one handler.
				if (item.hasReposter() && (repostLay != null) && ((repostImg != null) && (repostTypeImg != null))) {
					if (imageLongClickListener != null) {
						repostLay.setOnLongClickListener(imageLongClickListener);
						repostImg.setOnLongClickListener(imageLongClickListener);
						repostTypeImg.setOnLongClickListener(imageLongClickListener);
					}
					if (imageClickListener != null) {
						repostLay.setOnClickListener(imageClickListener);
						repostImg.setOnClickListener(imageClickListener);
						repostTypeImg.setOnClickListener(imageClickListener);
					}
					Element del = item.reposter.getElement();
					Drawable dd;
					if ((item.avatarState >= 0) && (del != null)) {
						// Gender 2 maps to "female", 1 to "male", and anything else to an empty
						// string before the avatar name is built.
						final String sex = item.getAvatarNameFor(item.reposter.gender == 2 ? "female" : ((item.reposter.gender == 1) ? "male" : ""));
						final AvatarResult r = Element.loadAvatar(item.reposter.avatarUrl, true, true, null, item.reposter.avatarUrl, sex, new ElementRef(del.getElementId(), del.getObjectType()));
						dd = (r == null) ? null : r.drawable;
					} else {
						AppLog.trace(del);
						dd = Element.getAvatarDrawable(del);
					}
					Drawable dEmpty = DrawableUtils.getDrawableByName("empty_source");
					if (del == null)
						dd = dEmpty;
					repostLay.setTag(item.reposter);
					repostImg.setTag(item.reposter);
					repostTypeImg.setTag(item.reposter);
					// The reposter image is 75% of the avatar size and the repost icon half of
					// that, truncated by the int casts. For an 80x80 avatar: rW = rH = 60, riW =
					// riH = 30, left margin ((80 - 60) - 15) / 2 = 2 and top margin 60 - 30 = 30,
					// which puts the icon over the lower half of the image. The row height grows
					// by 60.
					int iW = DrawableUtils.getAvatarSize().width, iH = DrawableUtils.getAvatarSize().height, rW = (int) (iW * 0.75f), rH = (int) (iH * 0.75f);
					DrawableUtils.setViewSize(repostImg, rW, rH);
					repostImg.setImageDrawable(dd);
					int riH = rH / 2, riW = rW / 2;
					RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					p.height = riH;
					p.width = riW;
					p.setMargins(((iW - rW) - (riW / 2)) / 2, rH - riH, 0, 0);
					repostTypeImg.setLayoutParams(p);
					viewHeight += rH;
				}
			} else {
				// Same avatar logic as the repost branch, but for the message's own author.
				el = item.getAuthor();
				Drawable d;
				if ((item.avatarState >= 0) && (el != null)) {
					final String rel = item.getAvatarName();
					final AvatarResult r = Element.loadAvatar(item.avatarUrl, true, true, null, item.avatarUrl, rel, new ElementRef(el.getElementId(), el.getObjectType()));
					d = (r == null) ? null : r.drawable;
				} else {
					AppLog.trace(el);
					d = Element.getAvatarDrawable(el);
				}
				if (avaImg != null) {
					Drawable dEmpty = DrawableUtils.getDrawableByName("empty_source");
					if (el != null) {
						avaImg.setTag(el);
					} else {
						d = dEmpty;
					}
					availWidth = availWidth - DrawableUtils.getAvatarSize().width;
					viewHeight += DrawableUtils.getAvatarSize().height;
					avaImg.setImageDrawable(d);
					if (imageClickListener != null)
						avaImg.setOnClickListener(imageClickListener);
				}
			}
			// The sender name gets the same element and imageClickListener as the avatar, so
			// tapping the name acts like tapping the picture.
			if (msgTitle != null) {
				msgTitle.setTag(el);
				msgTitle.setOnClickListener(imageClickListener);
			}
			// Set after both branches, so a recycled row that last showed a repost hides the
			// reposter area again.
			if (repostLay != null)
				repostLay.setVisibility(item.hasReposter() ? View.VISIBLE : View.GONE);
		}

		LinearLayout dateLay = holder.dateLayout;
		TextView date = holder.date;
		if ((dateLay != null) && (date != null)) {
			// Date styling is reapplied on every bind because the TextView may come from a
			// recycled row.
			if (item.showDate) {
				ViewUtils.prepareTextView(date, null);
				ViewUtils.setTextSize(date, AppSettings.getFontSize());
				date.setTextColor(Color.parseColor("#FFFFFF"));
				date.setText(StringUtils.formatDate(item.date, true));
				ViewUtils.finishTextView(date, null);
				date.setVisibility(View.VISIBLE);
			}
			dateLay.setVisibility(item.showDate ? View.VISIBLE : View.GONE);
		}
		LinearLayout mainView = holder.actualLayout;
		if (mainView != null) {
			// Clears the old background first, then picks the bubble: highlighted or plain, and
			// the important variants take precedence over both.
			ViewUtils.setBackground(mainView, null);
			final boolean hl = isHighlighted(item);
			int bkg = hl ? R.drawable.search_incoming1 : R.mipmap.incoming;
			if (item.isImportant()) {
				bkg = hl ? R.drawable.search_incoming_forum_important : R.mipmap.incoming_forum_important;
			}
			// The cast requires every chosen resource to be a nine-patch; any other drawable type
			// throws ClassCastException here.
			NinePatchDrawable ninePatchDrawable = (NinePatchDrawable) DrawableUtils.getDrawable(activity, bkg);
			ViewUtils.setBackground(mainView, ninePatchDrawable);
			// Padding is read once per drawable id and cached in the static maps: the sum of left
			// and right padding, and half the left padding. If getPadding returns false nothing is
			// cached, so the next bind tries again and this bind uses zero.
			Integer padding = paddingSumById.get(bkg);
			if (padding == null) {
				Rect r = new Rect();
				if (ninePatchDrawable.getPadding(r)) {
					padding = Math.abs(r.left) + Math.abs(r.right);
					paddingSumById.put(bkg, padding);
					leftPaddingById.put(bkg, Math.abs(r.left) / 2);
				}
			}
			final boolean h_p = padding != null;
			Integer left_padding = leftPaddingById.get(bkg);
			final boolean h_lp = left_padding != null;
			// A negative left margin of half the left padding pulls the bubble left. This needs
			// the view's layout params to be LinearLayout.LayoutParams.
			if (h_lp) {
				LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) mainView.getLayoutParams();
				p.setMargins(-left_padding, p.topMargin, p.rightMargin, p.bottomMargin);
				mainView.setLayoutParams(p);
			}
			// With listWidth 720, userImageSpace 42 and an 80 px avatar, availWidth is 598. With
			// left and right padding of 20 and 16 (sum 36, half-left 10), aw = 598 - 36 + 10 =
			// 572.
			final int globalRightPadding = h_p ? padding : 0, globalLeftPadding = h_lp ? left_padding : 0, aw = (availWidth - globalRightPadding) + globalLeftPadding;
			AppLog.log("TEST_MARGIN", String.format("aw=%d", aw));

			// Both handlers are created once per adapter on first use and then shared by every
			// row's bind.
			if (linkClickHandler == null)
				linkClickHandler = new LinkClickListener() {
					@Override
					public void onLinkClicked(String url) {
						ImageOpener.open(url, activity, null, -1, -1, false);
					}
				};
			if (imageUrlHandler == null) {
				// Negative ids are ignored. For URLs a and b the stored markup is
				// <img_url_0>a</img_url_0><img_url_1>b</img_url_1><img_count>2</img_count>, and a
				// null or empty list removes the entry.
				imageUrlHandler = new ImageUrlListener() {
					@Override
					public void onImageUrlsLoaded(int el, int ot, ArrayList<String> imageUrls) {
						if ((el >= 0) && (ot >= 0)) {
							final ElementRef er = new ElementRef(el, ot);
							if ((imageUrls != null) && (imageUrls.size() != 0)) {
								final StringBuilder b = new StringBuilder();
								for (int i = 0; i < imageUrls.size(); i++) {
									final String tag = String.format("img_url_%d", i);
									b.append(String.format("<%s>%s</%s>", tag, imageUrls.get(i), tag));
								}
								b.append(String.format("<%s>%d</%s>", "img_count", imageUrls.size(), "img_count"));
								imageTagsByKey.put(er, b.toString());
							} else {
								imageTagsByKey.remove(er);
							}
						}
					}
				};
			}

			// Runs after the background and width are settled because it needs aw. quoteTags is
			// passed in so the item can read the collected tags.
			item.bind(holder, aw, userClickListener, avatarClickListener, menuClickListener, pinClickListener, quoteTags, replyClickListener, replyLongClickListener,
					movementMethod, linkClickHandler, imageUrlHandler, linkHandler);
			// A String that bind leaves on the content view's tag is merged into quoteTags, then
			// cleared so the same text is not merged again when the row is recycled.
			View tView = holder.contentTotalView;
			if (tView != null) {
				final Object tTag = tView.getTag();
				if ((tTag != null) && (tTag instanceof String)) {
					parseLinesInto(quoteTags, (String) tTag);
					tView.setTag(null);
				}
			}
		}
		View lastLay = holder.mainLayout;
		if (lastLay != null) {
			// In plain mode, or for read and non-pending items, the background is transparent;
			// otherwise a fixed tint marks the row.
			if (AppLog.isPlainMode() || (!item.isUnread() && !item.isPending())) {
				lastLay.setBackgroundColor(Color.TRANSPARENT);
			} else {
				lastLay.setBackgroundColor(Color.parseColor("#E9FCEB"));
			}
		}
		// The quote image is tagged with the item and wired to avatarClickListener. It is shown
		// only for quotable messages that are not reposts.
		ImageView sep = holder.quoteImage;
		if (sep != null) {
			sep.setTag(item);
			sep.setOnClickListener(avatarClickListener);
			boolean visibleSeparator = item.isQuotable() && !item.isRepost();
			sep.setVisibility(visibleSeparator ? View.VISIBLE : View.GONE);
			if (visibleSeparator) {
				// The height is measured on the first visible separator and cached in
				// separatorHeight for every later row.
				if (separatorHeight < 0) {
					sep.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					separatorHeight = sep.getMeasuredHeight();
				}
				viewHeight += separatorHeight;
			}
		}
		// Example: avatar 80 + reposter 60 + separator 24 + itemBottomPadding 20 (5 dp twice at
		// density 2) gives a minimum height of 184.
		if (lastLay != null)
			lastLay.setMinimumHeight(viewHeight + itemBottomPadding);
		return view;
	}

	/**
	 * Keyed by drawable resource id and static, so every adapter instance shares and fills the
	 * same cache.
	 */
	public static HashMap<Integer, Integer> paddingSumById = new HashMap<>();
	public static HashMap<Integer, Integer> leftPaddingById = new HashMap<>();

	/**
	 * Looks up a fresh ElementRef built from the two ids, so ElementRef's equality and hashing
	 * decide matches. A null or empty map, a missing key or an empty result all give false.
	 */
	private boolean hasCachedContent(int el, int ot) {
		if ((cacheByKey == null) || (cacheByKey.size() == 0))
			return false;
		final ElementRef.SearchResult sr = cacheByKey.get(new ElementRef(el, ot));
		if ((sr != null) && (sr.size() != 0)) {
			return true;
		}
		return false;
	}

	public boolean hasPendingBinds() {
		return pendingBindCount > 0;
	}

	/**
	 * Stores the listener as the one-shot callback that the next notifyDataSetChanged fires with a
	 * null view.
	 */
	public void setFooterClickListener(OnClickListener listener) {
		this.pendingClickListener = listener;
	}

	private LoadingStateListener loadingListener;
	private LinkClickListener linkClickHandler = null;
	private ImageUrlListener imageUrlHandler = null;

	/**
	 * -1 means the quote separator has not been measured yet.
	 */
	private int separatorHeight = -1;

	/**
	 * Обновить состояние
	 * @param item -- сообщение
	 * @param allowNotification -- допустимо отправлять уведомление об изменении
	 */
	public void updateItemState(ForumMessage item, boolean allowNotification) {
		// Plain mode skips state updates entirely, before the null check.
		if (AppLog.isPlainMode())
			return;
		if (item == null)
			return;
		// The listener hears only when updateState reports a change, and the value it receives is
		// the item's isImportant().
		if (item.updateState(allowNotification)) {
			notifyLoadingChanged(item.isImportant());
		}
	}

	/**
	 * Called back with an element id, object type and URL list; the getView implementation turns
	 * these into per-message tag markup.
	 */
	public interface ImageUrlListener {
		void onImageUrlsLoaded(int el, int ot, ArrayList<String> imageUrls);
	}

	/**
	 * Implemented in getView to open the clicked URL through ImageOpener.
	 */
	public interface LinkClickListener {
		void onLinkClicked(String intent);
	}

	/**
	 * Receives the flag passed on by notifyLoadingChanged from updateItemState.
	 */
	public interface LoadingStateListener {
		void onLoadingChanged(boolean loading);
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// The field is cleared before the call, so a listener that registers itself again through
		// setFooterClickListener stays queued for the next refresh instead of being wiped.
		if (pendingClickListener != null) {
			final OnClickListener h = pendingClickListener;
			pendingClickListener = null;
			h.onClick(null);
		}
	}

	/**
	 * Does nothing when no loading listener was passed to the constructor.
	 */
	private void notifyLoadingChanged(boolean loading) {
		if (loadingListener != null) {
			loadingListener.onLoadingChanged(loading);
		}
	}
}
