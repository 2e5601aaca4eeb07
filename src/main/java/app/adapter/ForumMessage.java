/*
 * Holds one feed message as parsed fields and draws it into a recycled list row. The feed it
 * belongs to is kept as the string forumKey; forumRef parses it into the (type, id) pair that
 * FavoriteStore needs to check whether the message is favourited. bind fills every part of the
 * holder on each call (name, pin, text with links, image previews, quote and reply bar), so a
 * recycled row never shows the previous message's state. Link and image taps go to the caller's
 * LinkClickListener, not to the system handler, and the reply bar carries the message itself as
 * its tag.
 */
package app.adapter;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashSet;

import app.animation.DrawableUtils;
import app.animation.IniStorage;
import app.animation.ViewUtils;
import app.marks.FavoriteStore;
import app.model.AvatarLoader;
import app.model.Refs;
import app.talvovan.homepage.BaseFragment;
import model.Element;
import model.ElementFactory;
import text.StringUtils;

/**
 * A feed message (of a channel or a user). A message is a pair (series, number); the series is the number of
 * the topic's first message.
 */
public class ForumMessage {
    public static int avatarPaddingLeft = ViewUtils.dpToPx(2, null), avatarPaddingRight = ViewUtils.dpToPx(2, null);

    /** the message's feed, "type:id" */
    public String forumKey;
    /**
     * serId and numId are the message's server pair; getRef wraps them for view tags, and numId 0
     * or less means the server has not numbered it yet.
     */
    public int id, serId, numId;
    /** unix seconds; date is the same in ms */
    public int timestamp;
    public long date;
    /** the message as (series, number), used to find search highlights and the quote */
    public int elementId, objectType;
    /** the material the message is about; -1 for none */
    public int docsElementId = -1, docsObjectType = -1;
    public boolean hasDocs, hasQuote, showDate = true;
    public int authorId, authorType = Element.TYPE_USER, gender;
    public String authorName = "", avatarUrl, subject = "", text = "";
    /** 0 or more: the author has an avatarUrl picture; -1: none */
    public int avatarState = -1;
    /**
     * pending marks a message not yet accepted by the server; it hides the reply bar through
     * isQuotable.
     */
    public boolean important, unread, pending;
    public int replies, edits;
    public final ArrayList<String> images = new ArrayList<>();
    /**
     * It is drawn only when hasQuote is also true.
     */
    public Quote quote;
    /** who reposted the message into this feed; null if not a repost */
    public Reposter reposter;

    public static class Quote {
        public int serId, numId;
        public String authorName = "", text = "";
        public long date;
    }

    public static class Reposter {
        public int id, type = Element.TYPE_USER, gender;
        public String name = "", avatarUrl;

        public Element getElement() {
            // With no id (0 or less), there is no element to open and the result is null.
            return (id > 0) ? ElementFactory.create(type, id, name) : null;
        }
    }

    public static boolean isAvatarsEnabled() {
        return IniStorage.getBoolean("app", "forum_avatars", true, false);
    }

    public Refs.ElementRef getRef() {
        return new Refs.ElementRef(serId, numId);
    }

    public Element getAuthor() {
        // An id of 0 or less gives null, so callers must handle a message without a known author.
        return (authorId > 0) ? ElementFactory.create(authorType, authorId, authorName) : null;
    }

    public boolean isRepost() {
        return reposter != null;
    }

    public boolean hasReposter() {
        return (reposter != null) && (reposter.id > 0);
    }

    public Element getRepostAuthor() {
        return getAuthor();
    }

    /** name for the author's placeholder avatar */
    public String getAvatarName() {
        return authorName;
    }

    /** name for the reposter's placeholder avatar, else fallback */
    public String getAvatarNameFor(String fallback) {
        // A reposter with an empty name also falls back, so the placeholder never gets an empty
        // name from here.
        return ((reposter != null) && (reposter.name.length() > 0)) ? reposter.name : fallback;
    }

    public boolean isImportant() {
        return important;
    }

    public boolean isUnread() {
        return unread;
    }

    public boolean isPending() {
        return pending;
    }

    /** Only a message the server has accepted can be quoted or answered. */
    public boolean isQuotable() {
        return (numId > 0) && !pending;
    }

    /** Marks the message read on screen; true if that changed it and may be notified. */
    public boolean updateState(boolean allowNotification) {
        // An already read message returns false, so calling this again never asks for a second
        // notification.
        if (!unread) return false;
        unread = false;
        return allowNotification;
    }

    /** the message's feed as (type, id) */
    private int[] forumRef() {
        Element.MessageRef r = Element.parseMessageRef(forumKey);
        return new int[]{r.serId, r.numId};
    }

    public boolean isFavorite() {
        int[] f = forumRef();
        // A message counts as favourite in this feed only, keyed by the feed pair and the message
        // pair.
        return FavoriteStore.isFavoriteInFeed(f[0], f[1], serId, numId);
    }

    /** Fills a list row; width is the message text's width in px. */
    public void bind(ForumMessageAdapter.MessageViewHolder h, int width, OnClickListener userClick, OnClickListener quoteClick,
                     OnClickListener menuClick, OnClickListener pinClick, HashSet<String> quoteTags, OnClickListener replyClick,
                     OnLongClickListener replyLongClick, MovementMethod movementMethod,
                     final ForumMessageAdapter.LinkClickListener linkClick, ForumMessageAdapter.ImageUrlListener imageUrls,
                     BaseFragment linkHandler) {
        // A repost shows both names, the author first and then the reposter after an arrow.
        h.senderName.setText(reposter != null ? authorName + " ← " + reposter.name : authorName);
        ViewUtils.applyFont(h.senderName);
        boolean favorite = isFavorite();
        // The pin is always shown and is only dimmed when not favourite; its tag is the message
        // ref so one shared listener can tell which message was tapped.
        h.pinnedImage.setAlpha(favorite ? 1f : 0.3f);
        h.pinnedImage.setTag(getRef());
        h.pinnedImage.setOnClickListener(pinClick);
        h.favoriteImage.setVisibility(favorite ? View.VISIBLE : View.GONE);
        // The menu button and the favourite mark appear only for favourite messages.
        h.menuButton.setVisibility(favorite ? View.VISIBLE : View.GONE);
        h.menuButton.setTag(getRef());
        h.menuButton.setOnClickListener(menuClick);

        SpannableStringBuilder b = new SpannableStringBuilder();
        if (subject.length() > 0) {
            // Only the subject's characters are bold; the newline is added only when a body
            // follows, so a subject-only message has no empty line at the end.
            b.append(subject).setSpan(new StyleSpan(Typeface.BOLD), 0, subject.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (text.length() > 0) b.append('\n');
        }
        b.append(text);
        // Linkify adds URLSpans that would open the URL on their own; the loop below replaces each
        // one with a ClickableSpan over the same range that calls linkClick instead.
        Linkify.addLinks(b, Linkify.WEB_URLS);
        URLSpan[] urls = b.getSpans(0, b.length(), URLSpan.class);
        for (final URLSpan u : urls) {
            b.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (linkClick != null) linkClick.onLinkClicked(u.getURL());
                }
            }, b.getSpanStart(u), b.getSpanEnd(u), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            b.removeSpan(u);
        }
        h.linkImage.setVisibility(urls.length > 0 ? View.VISIBLE : View.GONE);
        h.standardText.setText(b);
        ViewUtils.applyFont(h.standardText);
        if (width > 0) h.standardText.setMaxWidth(width);
        // ClickableSpans react to taps only with a movement method such as LinkMovementMethod;
        // without one, links are drawn but do nothing.
        if (movementMethod != null) h.standardText.setMovementMethod(movementMethod);

        // Previews from the row's previous message are cleared first, because holders are reused.
        h.standardAttachments.removeAllViews();
        for (final String url : images) {
            ImageView iv = new ImageView(h.standardAttachments.getContext());
            // The image is loaded while binding; a null result shows the vmg_empty placeholder,
            // but the tap still reports the URL.
            Drawable d = AvatarLoader.loadUrl(url);
            iv.setImageDrawable(d != null ? d : DrawableUtils.getDrawableByName("vmg_empty"));
            iv.setContentDescription(url);
            iv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (linkClick != null) linkClick.onLinkClicked(url);
                }
            });
            h.standardAttachments.addView(iv, DrawableUtils.getPreviewSize().width, DrawableUtils.getPreviewSize().height);
        }
        h.standardAttachments.setVisibility(images.isEmpty() ? View.GONE : View.VISIBLE);
        // The caller is told about this message's image URLs on every bind, keyed by elementId and
        // objectType.
        if (imageUrls != null) imageUrls.onImageUrlsLoaded(elementId, objectType, images);

        boolean showQuote = hasQuote && (quote != null);
        h.quoteView.setVisibility(showQuote ? View.VISIBLE : View.GONE);
        if (showQuote) {
            h.quoteSenderName.setText(quote.authorName);
            h.quoteTime.setText(StringUtils.formatDate(quote.date, true));
            h.quoteText.setText(quote.text);
        }

        h.answerView.setVisibility(isQuotable() ? View.VISIBLE : View.GONE);
        // With replies above 0 the bar shows the reply count, otherwise a plain reply label.
        h.answerText.setText((replies > 0) ? String.format("Ответы: %d", replies) : "Ответить");
        // The message itself is the tag, so replyClick and replyLongClick can read it from the
        // view.
        h.answerView.setTag(this);
        h.answerView.setOnClickListener(replyClick);
        h.answerView.setOnLongClickListener(replyLongClick);
        h.specialContentLayout.setVisibility(View.GONE);
    }
}
