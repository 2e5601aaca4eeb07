/*
 * Binds a list of MarkItem rows into views inflated from one_mark_row_layout for an Android list.
 * getView inflates a row or reuses a recycled one, caches its child views in a MarkViewHolder
 * built by createHolder, and wraps the two MarkClickListener callbacks into click listeners that
 * capture that row's item. It then hands everything to the static bindMark. bindMark switches
 * every sub-view between a collapsed "more" action state and a full state, coordinates alarm
 * animations through AnimatorRegistry, and on Lollipop or later shifts the visible text blocks
 * vertically using their measured baselines. bindMark and its helpers take all state as parameters
 * instead of reading adapter fields.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnDragListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.animation.AnimatorRegistry;
import app.animation.DrawableUtils;
import app.animation.ScreenUtils;
import app.animation.ViewUtils;
import app.element.ui.AppSettings;
import app.element.ui.ElementMarksController;
import app.animation.AppLog;
import app.model.AvatarLoader;
import model.BizonUser;
import model.Element;
import app.model.IconFactory;
import app.marks.FavoriteStore;
import ru.talvovan.app_288000054413.BaseActivity;
import ru.talvovan.app_288000054413.R;

/**
 * Raw ArrayAdapter whose base list is never filled (super gets only the layout id), so getCount
 * and getItem are overridden to read the marks field directly.
 */
public class MarkListAdapter extends ArrayAdapter {

    /**
     * Callback that receives the MarkItem of the clicked row; getView wraps each instance in an
     * OnClickListener that ignores the clicked View and passes the captured item.
     */
    public static interface MarkClickListener {
        void onMarkSelected(MarkItem item);
    }

    /**
     * Child views looked up once per inflated row by createHolder; a field is null when the layout
     * lacks that id. bindMark null-checks most fields, but favoriteImage, flagImage and alarmImage
     * are used whenever image and imageLayout are present.
     */
    public static final class MarkViewHolder {
        LinearLayout actionLayout;
        TextView actionText;
        ImageView image;
        ImageView favoriteImage;
        ImageView flagImage;
        ImageView alarmImage;
        ImageView reminderImage;
        ImageView alarmAnimationImage;
        LinearLayout reminderLayout;
        HorizontalScrollView elementScrollView;
        TextView dateTopText;
        TextView dateBottomText;
        TextView reminderText;
        TextView titleText;
        TextView elementText;
        RelativeLayout menuButtonLayout;
        ImageView menuButton;
        LinearLayout totalLayout;
        LinearLayout contentLayout;
        RelativeLayout imageLayout;
        LinearLayout bottomLineLayout;
        ImageView bottomLineTop;
        ImageView bottomLineBottom;
        RelativeLayout allTextLayout;
    }

    private final BaseActivity activity;
    /**
     * Held by reference, not copied; backs getCount and getItem and is passed to bindMark so the
     * bottom-line logic can inspect the next row. Must be non-null, since getCount calls size() on
     * it.
     */
    private List<MarkItem> marks;
    /**
     * Wrapped per row in getView and fired from most parts of a row: content, title, element text,
     * dates, reminder and totals.
     */
    private MarkClickListener primaryListener;
    /**
     * Wrapped per row in getView and fired only from the icon and its background layout.
     */
    private MarkClickListener secondaryListener;
    /**
     * Receives the constructor argument named secondaryListener and is forwarded to bindMark as
     * overflowClickListener, so it handles the menu button and its layout.
     */
    private OnClickListener itemClickListener;
    private OnTouchListener touchListener;
    private OnLongClickListener longClickListener;
    private OnDragListener dragListener;
    /**
     * Opaque value passed through unchanged to every AnimatorRegistry.updateTarget call in
     * bindMark.
     */
    private Object extra;
    /**
     * When true the date is shown in dateBottomText, otherwise in dateTopText; the other view is
     * always hidden.
     */
    private boolean dateOnTop;

    /**
     * Parameter names do not match their fields: secondaryListener goes to itemClickListener,
     * primaryListener to primaryListener, and markClickListener to the secondaryListener field.
     */
    public MarkListAdapter(BaseActivity activity,
                           List<MarkItem> marks,
                           OnClickListener secondaryListener,
                           MarkClickListener primaryListener,
                           MarkClickListener markClickListener,
                           OnTouchListener onTouchListener,
                           OnLongClickListener onLongClickListener,
                           OnDragListener onDragListener,
                           Object extra,
                           boolean dateOnTop) {
        // The list is not passed to the base class, so ArrayAdapter's own storage stays empty and
        // only the overrides below see the items.
        super(activity, R.layout.one_mark_row_layout);

        this.activity = activity;
        this.itemClickListener = secondaryListener;
        this.primaryListener = primaryListener;
        this.secondaryListener = markClickListener;
        this.touchListener = onTouchListener;
        this.longClickListener = onLongClickListener;
        this.dragListener = onDragListener;
        this.marks = marks;
        this.extra = extra;
        this.dateOnTop = dateOnTop;
    }

    /**
     * Runtime API check passed into bindMark as its isLollipopOrLater argument.
     */
    private boolean isLollipopOrLater() {
        return AppLog.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP);
    }

    /**
     * Fills one row's holder from mi and does nothing when either is null. Each section
     * null-checks its view, hides it for collapsed items and otherwise sets content and listeners.
     * Touch, drag and long-click listeners are attached only when non-null, so a recycled view
     * keeps any listener it already had. position, count and marks are read only for the bottom
     * divider. The three text blocks' visibility flags are gathered along the way for the baseline
     * step at the end.
     */
    public static void bindMark(Context ctx, MarkItem mi, MarkViewHolder vh, int position, int count,
                         List<MarkItem> marks,
                         OnClickListener primaryListener,
                         OnClickListener secondaryListener,
                         OnTouchListener touchListener,
                         OnDragListener dragListener,
                         OnLongClickListener longClickListener,
                         OnClickListener overflowClickListener,
                         Object extra,
                         boolean dateOnTop,
                         boolean isLollipopOrLater) {
        AppLog.trace("MLAFVFM", "fillViewForMark>");

        if (vh == null || mi == null) return;

        // Runs first and shows the action layout exactly when the item is collapsed, the inverse
        // of contentLayout below.
        bindCollapsedAction(ctx, mi, vh, primaryListener);

        final int color = mi.getColor();
        final boolean isCollapsed = mi.isCollapsed;
        final boolean isFolder = mi.isFolder;
        final LinearLayout contentLayout = vh.contentLayout;

        if (contentLayout != null) {
            if (isCollapsed) {
                contentLayout.setVisibility(View.GONE);
            } else {
                // The tag carries the item. In the expanded state the layout also takes the row
                // color and whichever optional listeners are present.
                contentLayout.setTag(mi);
                contentLayout.setOnClickListener(primaryListener);
                contentLayout.setBackgroundColor(color);
                if (touchListener != null) {
                    contentLayout.setOnTouchListener(touchListener);
                }
                if (dragListener != null) {
                    contentLayout.setOnDragListener(dragListener);
                }
                if (longClickListener != null) {
                    contentLayout.setOnLongClickListener(longClickListener);
                }
                contentLayout.setVisibility(View.VISIBLE);
            }
        }

        // Every child view that gets a long-click listener below uses this wrapper. It always
        // passes contentLayout, not the view actually pressed, so the shared handler sees the same
        // view whichever child was held. contentLayout may be null if the layout lacks it.
        View.OnLongClickListener rowLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (longClickListener != null) {
                    return longClickListener.onLongClick(contentLayout);
                }
                return false;
            }
        };

        // Three ranges are used below. A negative value means no alarm: inactive icon and no
        // reminder. Zero means an alarm is set: active icon and reminder, but no animation. A
        // positive value also starts the animation, and exactly 1 shows the folder clock
        // animation.
        int alarmsCount = mi.getAlarmCount();

        // Stays 0 when the image section is skipped or collapsed. Otherwise it holds the icon
        // square plus 5dp, which the bottom divider uses as its left inset.
        int rlLaySizePx = 0;
        if (vh.image != null && vh.imageLayout != null) {
            if (isCollapsed) {
                vh.image.setVisibility(View.GONE);
                vh.imageLayout.setVisibility(View.GONE);
                vh.favoriteImage.setVisibility(View.GONE);
                vh.flagImage.setVisibility(View.GONE);
                vh.alarmImage.setVisibility(View.GONE);
                // Pivot and rotation are reset only when updateTarget returns 0. The same rule
                // applies at every point below where an alarm animation is stopped.
                if (AnimatorRegistry.updateTarget(111, vh.alarmImage, false,
                        "markInListAlarmImg", extra) == 0) {
                    vh.alarmImage.setPivotX(0);
                    vh.alarmImage.setPivotY(0);
                    vh.alarmImage.setRotation(0);
                }
            } else {
                // Folders get a background chosen by isFolderUp. Other rows clear it so a recycled
                // view does not keep a folder background.
                if (isFolder) {
                    String imgPath = "$user_image;@drawable;vmg_empty_scale=1.0f;";
                    if (mi.isFolderUp) {
                        imgPath += "vmg_mark_folder_up_new";
                    } else {
                        imgPath += "vmg_mark_folder_new";
                    }
                    ViewUtils.setBackgroundDrawable(vh.imageLayout, DrawableUtils.loadDrawable(imgPath));
                } else
                    ViewUtils.setBackgroundDrawable(vh.imageLayout, null);
                vh.imageLayout.setOnClickListener(secondaryListener);

                // This block runs only in the non-collapsed branch, so the condition depends on
                // isFolder alone. Folders show their own icon and hide all three badges.
                if (isFolder || isCollapsed) {
                    vh.image.setImageDrawable(mi.getIcon());
                    vh.favoriteImage.setVisibility(View.GONE);
                    vh.flagImage.setVisibility(View.GONE);
                    vh.alarmImage.setVisibility(View.GONE);
                    if (AnimatorRegistry.updateTarget(111, vh.alarmImage, false,
                            "markInListAlarmImg", extra) == 0) {
                        vh.alarmImage.setPivotX(0);
                        vh.alarmImage.setPivotY(0);
                        vh.alarmImage.setRotation(0);
                    }
                } else {
                    // BizonUser elements get an avatar; any other element, including null, goes
                    // through IconFactory.
                    Element el = mi.element;
                    Drawable rId;
                    if (el != null && el instanceof BizonUser)
                        rId = AvatarLoader.loadAvatar((BizonUser) el, true);
                    else
                        rId = IconFactory.getIcon(el, true);
                    vh.image.setImageDrawable(rId);

                    String path;

                    boolean isFavorite = FavoriteStore.isFavorite(mi.elementType, mi.elementId);

                    // Each badge is sized to a third of the shared icon size using integer
                    // division, e.g. a 48x48 icon gives 16x16 badges and a 50x50 one gives 16x16
                    // as well.
                    final int iconWidthPx = DrawableUtils.getIconSize().width;
                    final int iconHeightPx = DrawableUtils.getIconSize().height;

                    path = String.format("@drawable;vmg_favorites_star%s", isFavorite ? "" : "_standard");
                    vh.favoriteImage.setImageDrawable(DrawableUtils.loadDrawable(path));

                    path = String.format("@drawable;%s", ElementMarksController.getFlagDrawableName(mi.flag, false));
                    vh.flagImage.setImageDrawable(DrawableUtils.loadDrawable(path));


                    // An alarm count of 0 still counts as set and uses the active icon; only a
                    // negative count selects the inactive one.
                    boolean isAlarmSet = alarmsCount >= 0;
                    path = String.format("@drawable;vmg_alarm%s", isAlarmSet ? "" : "_inactive");


                    // The animation starts only when updateTarget reports a value of 0 or more for
                    // the animating state; otherwise the image keeps its current transform.
                    if (alarmsCount > 0) {
                        int oldAni = AnimatorRegistry.updateTarget(111, vh.alarmImage, true,
                                "markInListAlarmImg", extra);
                        if (oldAni >= 0) {
                            BaseActivity.startAlarmAnimation(vh.alarmImage);
                        }
                    } else {
                        int oldAni = AnimatorRegistry.updateTarget(111, vh.alarmImage, false,
                                "markInListAlarmImg", extra);
                        if (oldAni == 0) {
                            vh.alarmImage.setPivotX(0);
                            vh.alarmImage.setPivotY(0);
                            vh.alarmImage.setRotation(0);
                        }
                    }
                    vh.alarmImage.setImageDrawable(DrawableUtils.loadDrawable(path));

                    DrawableUtils.setIconSize(vh.favoriteImage, iconWidthPx / 3, iconHeightPx / 3);
                    vh.favoriteImage.setVisibility(View.VISIBLE);

                    DrawableUtils.setIconSize(vh.flagImage, iconWidthPx / 3, iconHeightPx / 3);
                    vh.flagImage.setVisibility(View.VISIBLE);

                    DrawableUtils.setIconSize(vh.alarmImage, iconWidthPx / 3, iconHeightPx / 3);
                    vh.alarmImage.setVisibility(View.VISIBLE);
                }

                vh.image.setOnClickListener(secondaryListener);

                // Square side that fits the icon's diagonal plus 5dp, e.g. a 30x40 px icon gives
                // 52 plus 5dp.
                rlLaySizePx = fitLayoutToImage(ctx, vh.imageLayout, vh.image);
                rlLaySizePx += ViewUtils.dpToPx(5f, ctx);

                // Long-click and touch are added to both the icon and its background so a press
                // anywhere on the icon area reaches the shared handlers.
                if (longClickListener != null) {
                    vh.imageLayout.setOnLongClickListener(rowLongClickListener);
                    vh.image.setOnLongClickListener(rowLongClickListener);
                }
                if (touchListener != null) {
                    vh.imageLayout.setOnTouchListener(touchListener);
                    vh.image.setOnTouchListener(touchListener);
                }

                vh.image.setVisibility(View.VISIBLE);
                vh.imageLayout.setVisibility(View.VISIBLE);
            }
        }

        // Shown only for expanded folders with exactly one alarm. Non-folders, collapsed rows and
        // other counts stop the animation and hide the view.
        if (vh.alarmAnimationImage != null) {
            if (isCollapsed || !isFolder) {
                if (AnimatorRegistry.updateTarget(111, vh.alarmAnimationImage, false,
                        "markInListAlarm", extra) == 0) {
                    vh.alarmAnimationImage.setPivotX(0);
                    vh.alarmAnimationImage.setPivotY(0);
                    vh.alarmAnimationImage.setRotation(0);
                }
                vh.alarmAnimationImage.setVisibility(View.GONE);
            } else {
                vh.alarmAnimationImage.setOnClickListener(primaryListener);
                if (alarmsCount == 1) {
                    int prevAnimType = AnimatorRegistry.updateTarget(111, vh.alarmAnimationImage, true,
                            "markInListAlarm", extra);
                    if (prevAnimType >= 0) {
                        // The drawable is reloaded and repositioned only for a positive result. A
                        // result of 0 keeps the current drawable and only makes it visible. In
                        // this branch isFolder is true, so %s receives 3f and the spec ends in
                        // scale=3.0f.
                        if (prevAnimType > 0) {
                            final float scale = 2.625f;

                            String path = String.format("@drawable;vmg_clock_color_scale=%sf", isFolder ? 3f : scale);
                            vh.alarmAnimationImage.setImageDrawable(DrawableUtils.loadDrawable(path));
                            // Centers the clock horizontally on vh.image and lines its bottom up
                            // with the icon's bottom, through margins computed in alignBelow.
                            alignBelow(vh.alarmAnimationImage, vh.image);
                        }
                        vh.alarmAnimationImage.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (AnimatorRegistry.updateTarget(111, vh.alarmAnimationImage, false,
                            "markInListAlarm", extra) == 0) {
                        vh.alarmAnimationImage.setPivotX(0);
                        vh.alarmAnimationImage.setPivotY(0);
                        vh.alarmAnimationImage.setRotation(0);
                    }
                    vh.alarmAnimationImage.setVisibility(View.GONE);
                }

                if (longClickListener != null) {
                    vh.alarmAnimationImage.setOnLongClickListener(rowLongClickListener);
                }
                if (touchListener != null) {
                    vh.alarmAnimationImage.setOnTouchListener(touchListener);
                }
            }
        }

        // One scale factor is shared by both date views and the reminder text.
        float textScale = AppSettings.getTextScale();

        // Only one date view is ever visible; folders and collapsed rows show neither.
        if (dateOnTop) {
            if (vh.dateBottomText != null) {
                if (isCollapsed) {
                    vh.dateBottomText.setVisibility(View.GONE);
                } else {
                    vh.dateBottomText.setOnClickListener(primaryListener);
                    if (isFolder) {
                        vh.dateBottomText.setVisibility(View.GONE);
                    } else {
                        ViewUtils.setScaledTextSize(vh.dateBottomText, ctx, textScale);
                        vh.dateBottomText.setText(mi.getDateText());

                        // Both the caller's flag and a fresh SDK check must pass, because
                        // setElegantTextHeight exists only from API 21. The same double guard
                        // repeats for every text view below.
                        if (isLollipopOrLater) {
                            if (AppLog.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                                vh.dateBottomText.setElegantTextHeight(true);
                            }
                        }

                        vh.dateBottomText.setVisibility(View.VISIBLE);
                    }
                }
            }
            if (vh.dateTopText != null) {
                vh.dateTopText.setVisibility(View.GONE);
            }
        } else {
            if (vh.dateTopText != null) {
                if (isCollapsed) {
                    vh.dateTopText.setVisibility(View.GONE);
                } else {
                    vh.dateTopText.setOnClickListener(primaryListener);
                    if (isFolder) {
                        vh.dateTopText.setVisibility(View.GONE);
                    } else {
                        ViewUtils.setScaledTextSize(vh.dateTopText, ctx, textScale);
                        vh.dateTopText.setText(mi.getDateText());

                        if (isLollipopOrLater) {
                            if (AppLog.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                                vh.dateTopText.setElegantTextHeight(true);
                            }
                        }

                        vh.dateTopText.setVisibility(View.VISIBLE);
                    }
                }
            }
            if (vh.dateBottomText != null) {
                vh.dateBottomText.setVisibility(View.GONE);
            }
        }

        // These three flags record which text views end up visible, and that decides how many
        // views the baseline step at the end adjusts.
        boolean nameTextViewIsVisible = false;

        if (vh.titleText != null) {
            if (isCollapsed) {
                vh.titleText.setVisibility(View.GONE);
            } else {
                ViewUtils.applyTheme(vh.titleText, ctx);

                ViewUtils.setTextSizeSp(vh.titleText, AppSettings.getMarkFontSize());
                ViewUtils.setLineSpacing(vh.titleText, AppSettings.getMarkLineSpacing());

                // Folder-up rows use white title text; all other rows use black.
                vh.titleText.setTextColor(mi.isFolderUp ? Color.parseColor("#FFFFFF") :
                        Color.parseColor("#000000"));

                vh.titleText.setTypeface(vh.titleText.getTypeface(), Typeface.BOLD);

                vh.titleText.setSingleLine(true);

                vh.titleText.setEllipsize(TextUtils.TruncateAt.END);

                vh.titleText.setOnClickListener(primaryListener);
                if (longClickListener != null) {
                    vh.titleText.setOnLongClickListener(rowLongClickListener);
                }
                if (touchListener != null) {
                    vh.titleText.setOnTouchListener(touchListener);
                }

                // Target width for the fitted title: the primary text size in pixels plus 10%,
                // e.g. if the size maps to 32px, sizePx is 35.2.
                float sizePx = ViewUtils.spToPx(AppSettings.getPrimaryTextSize(), ctx) * 1.1f;

                vh.titleText.setText(mi.getFittedTitle(sizePx, vh.titleText.getTextSize(), vh.titleText.getPaint()));
                if (isLollipopOrLater) {
                    if (AppLog.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                        vh.titleText.setElegantTextHeight(true);
                    }
                }
                nameTextViewIsVisible = true;
                vh.titleText.setVisibility(View.VISIBLE);
            }
        }

        boolean elementTextViewisVisible = false;

        if (vh.elementText != null) {
            if (isCollapsed) {
                vh.elementText.setVisibility(View.GONE);
            } else {
                vh.elementText.setOnClickListener(primaryListener);
                ViewUtils.applyTheme(vh.elementText, ctx);

                ViewUtils.setTextSizeSp(vh.elementText, AppSettings.getSecondaryTextSize());

                vh.elementText.setTextColor(mi.isFolderUp ? Color.parseColor("#FFFFFF") :
                        Color.parseColor("#767676"));

                vh.elementText.setEllipsize(TextUtils.TruncateAt.END);

                // Text is set only when an element exists, so a recycled row whose item has no
                // element keeps the previous row's text.
                if (mi.element != null) {
                    String text = mi.getElementText();
                    vh.elementText.setText(text);
                }
                vh.elementText.setOnClickListener(primaryListener);
                if (longClickListener != null) {
                    vh.elementText.setOnLongClickListener(rowLongClickListener);
                }
                if (touchListener != null) {
                    vh.elementText.setOnTouchListener(touchListener);
                }
                if (isLollipopOrLater) {
                    if (AppLog.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                        vh.elementText.setElegantTextHeight(true);
                    }
                }
                elementTextViewisVisible = true;
                vh.elementText.setVisibility(View.VISIBLE);
            }
        }

        boolean reminderTextViewIsVisible = false;

        if (vh.reminderLayout != null) {
            if (isCollapsed) {
                vh.reminderLayout.setVisibility(View.GONE);
            } else {
                vh.reminderLayout.setOnClickListener(primaryListener);

                if (isFolder) {
                    vh.reminderLayout.setVisibility(View.GONE);
                } else {
                    // Shown for any count of 0 or more, matching the active alarm icon rule above.
                    boolean showReminder = alarmsCount >= 0;
                    reminderTextViewIsVisible = showReminder;
                    if (showReminder) {
                        if (vh.reminderImage != null) {
                            vh.reminderImage.setImageDrawable(DrawableUtils.loadDrawable("$user_image;@drawable;vmg_empty_scale=2.5f;vmg_clock_color"));
                            if (longClickListener != null) {
                                vh.reminderImage.setOnLongClickListener(rowLongClickListener);
                            }
                            if (touchListener != null) {
                                vh.reminderImage.setOnTouchListener(touchListener);
                            }
                        }
                        if (vh.reminderText != null) {
                            ViewUtils.setScaledTextSize(vh.reminderText, ctx, textScale);
                            vh.reminderText.setText(mi.getReminderText());
                            if (isLollipopOrLater) {
                                if (AppLog.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                                    vh.reminderText.setElegantTextHeight(true);
                                }
                            }
                            if (longClickListener != null) {
                                vh.reminderText.setOnLongClickListener(rowLongClickListener);
                            }
                            if (touchListener != null) {
                                vh.reminderText.setOnTouchListener(touchListener);
                            }
                        }
                    }

                    vh.reminderLayout.setVisibility(reminderTextViewIsVisible ? View.VISIBLE : View.GONE);
                }

                if (longClickListener != null) {
                    vh.reminderLayout.setOnLongClickListener(rowLongClickListener);
                }
                if (touchListener != null) {
                    vh.reminderLayout.setOnTouchListener(touchListener);
                }
            }
        }

        if (vh.menuButton != null) {
            if (isCollapsed) {
                vh.menuButton.setVisibility(View.GONE);
            } else {
                vh.menuButton.setImageDrawable(DrawableUtils.loadDrawable("@drawable;vmg_message_menu"));
                vh.menuButton.setTag(mi);
                vh.menuButton.setOnClickListener(overflowClickListener);
                // False only for folder-up rows. These get INVISIBLE, which keeps the button's
                // space in the row, instead of GONE.
                boolean isMarkEditable = !mi.isFolder || !mi.isFolderUp;

                vh.menuButton.setVisibility(isMarkEditable ? View.VISIBLE : View.INVISIBLE);
            }
        }

        // Left untouched when no overflow listener was given, so its visibility then comes from
        // the layout or earlier binds.
        if (vh.menuButtonLayout != null && overflowClickListener != null) {
            vh.menuButtonLayout.setVisibility(isCollapsed ? View.GONE : View.VISIBLE);
            vh.menuButtonLayout.setTag(mi);
            vh.menuButtonLayout.setOnClickListener(overflowClickListener);
        }

        // Unlike the other sections, this runs for collapsed rows too, so the whole row always
        // takes the item's color and primary listener.
        if (vh.totalLayout != null) {
            ViewUtils.applyTheme(vh.totalLayout, ctx);
            vh.totalLayout.setOnClickListener(primaryListener);
            vh.totalLayout.setBackgroundColor(color);
        }

        // Лейаут с нижней чертой
        if (vh.bottomLineLayout != null) {
            if (isCollapsed) {
                vh.bottomLineLayout.setVisibility(View.GONE);
            } else {
                // Hidden for folder-up rows and for the last row. A folder row keeps its divider
                // only when the next row is also a folder, e.g. a folder at position 2 of 5
                // followed by a plain mark gets INVISIBLE. INVISIBLE keeps the divider's height so
                // row heights stay equal.
                boolean visible = !mi.isFolderUp && position != count - 1;
                if (isFolder && visible) {
                    MarkItem nextMark;
                    if (position < count - 1 && (nextMark = marks.get(position + 1)) != null) {
                        visible = nextMark.isFolder;
                    }
                }
                // rlLaySizePx already includes 5dp, so the divider starts after the icon square
                // plus 10dp, or after 5dp when the image section was skipped.
                int start = rlLaySizePx + ViewUtils.dpToPx(5f, ctx);
                vh.bottomLineLayout.setPadding(start, 0, 0, 0);
                vh.bottomLineLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                if (visible) {
                    if (vh.bottomLineTop != null) {
                        String color1 = isFolder ? "#F3F4F7" : "#DEE5EB";
                        vh.bottomLineTop.setBackgroundColor(Color.parseColor(color1));
                    }
                    if (vh.bottomLineBottom != null) {
                        String color2 = isFolder ? "#F3F4F7" : "#D3D7DD";
                        vh.bottomLineBottom.setBackgroundColor(Color.parseColor(color2));
                    }
                }
            }
        }

        if (vh.elementScrollView != null) {
            vh.elementScrollView.setVisibility(isCollapsed ? View.GONE : View.VISIBLE);
            vh.elementScrollView.setOnClickListener(primaryListener);
        }

        // Пытаемся выровнять по базовой линии текста
        if (isLollipopOrLater) {
            if (AppLog.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                if (vh.allTextLayout != null) {
                    List<TextView> visibleTextViews = new ArrayList<TextView>();
                    if (nameTextViewIsVisible) {
                        visibleTextViews.add(vh.titleText);
                    }
                    if (elementTextViewisVisible) {
                        visibleTextViews.add(vh.elementText);
                    }
                    if (reminderTextViewIsVisible) {
                        visibleTextViews.add(vh.reminderText);
                    }
                    if (visibleTextViews.size() > 0) {
                        int[] space = new int[visibleTextViews.size()];
                        int[] base = new int[visibleTextViews.size()];
                        int spaceSumm = 0;
                        int width = 0;
                        if (ctx instanceof Activity) {
                            width = ScreenUtils.getWindowDisplaySize((Activity) ctx).x;
                        }
                        for (int i = 0; i < visibleTextViews.size(); i++) {
                            TextView tv = visibleTextViews.get(i);
                            tv.measure(
                                    View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                            int height = tv.getMeasuredHeight();
                            base[i] = tv.getBaseline();
                            space[i] = height - base[i];
                            spaceSumm += (height - (2 * space[i]));
                        }

                        // The text block's height is floored at the icon height so short text is
                        // still centered against the icon.
                        vh.allTextLayout.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        int totalH = vh.allTextLayout.getMeasuredHeight();
                        totalH = Math.max(totalH, DrawableUtils.getIconSize().height);

                        // With one view, spaceSumm + 2*space[0] equals its height, so the parent
                        // is shifted by half the leftover space, e.g. totalH 96 and height 40 give
                        // 28.
                        if (visibleTextViews.size() == 1) {
                            float topToBottom = (totalH - (spaceSumm + (2 * space[0])));
                            float trY = topToBottom * 0.5f;
                            TextView tv = visibleTextViews.get(0);
                            ((View) tv.getParent()).setTranslationY(trY);
                        } else if (visibleTextViews.size() == 2) {
                            // Two views: target is three quarters of the combined spaces, floored
                            // at space[0]. The second view's grandparent moves by target minus
                            // that sum, which is zero or negative. E.g. spaces 10 and 8 give
                            // target 13 and a shift of -5. The first view's parent then gets half
                            // the remaining height minus space[0].
                            int target = space[1] + space[0];
                            target *= 3;
                            target /= 4;
                            if (target < space[0])
                                target = space[0];
                            int secondtvMT = target - (space[1] + space[0]);
                            ((View) visibleTextViews.get(1).getParent().getParent()).setTranslationY(secondtvMT);
                            float emptySpace = (totalH - spaceSumm - target);
                            emptySpace *= 0.5f;
                            emptySpace -= space[0] * 1f;
                            ((View) visibleTextViews.get(0).getParent()).setTranslationY(emptySpace);
                        } else if (visibleTextViews.size() == 3) {
                            // Three views: target is three quarters of the larger adjacent pair of
                            // spaces, with no floor. E.g. spaces 10, 8, 6 give pairs 18 and 14,
                            // target 13, and shifts of -5 for the second view and -1 for the
                            // third. These views are assumed to sit two levels below the
                            // container.
                            int target1 = space[0] + space[1];
                            int target2 = space[1] + space[2];
                            int target = Math.max(target2, target1);
                            target *= 3;
                            target /= 4;
                            int secondtvMT = target - (space[0] + space[1]);
                            ((View) visibleTextViews.get(1).getParent().getParent()).setTranslationY(secondtvMT);
                            int thirdtvMT = target - (space[1] + space[2]);
                            ((View) visibleTextViews.get(2).getParent().getParent()).setTranslationY(thirdtvMT);
                            float emptySpace = (totalH - spaceSumm - (2 * target));
                            emptySpace *= 0.5f;
                            emptySpace -= space[0] * 1f;
                            ((View) visibleTextViews.get(0).getParent()).setTranslationY(emptySpace);
                        }
                    }
                }
            }
        }



        AppLog.trace("MLAFVFM", "fillViewForMark<");
    }

    /**
     * Shows actionLayout exactly when mi is collapsed; a null mi counts as not collapsed. Styling
     * is applied to actionText only in the collapsed case. vh must be non-null, which bindMark
     * checks before calling.
     */
    private static void bindCollapsedAction(Context ctx, MarkItem mi, MarkViewHolder vh, OnClickListener primaryListener) {
        boolean isCollapsed = mi != null && mi.isCollapsed;
        if (vh.actionLayout != null) {
            vh.actionLayout.setVisibility(isCollapsed ? View.VISIBLE : View.GONE);
            if (isCollapsed) {
                vh.actionLayout.setTag(mi);
                vh.actionLayout.setOnClickListener(primaryListener);
                vh.actionLayout.setBackgroundColor(mi.getColor());
            }
        }
        if (vh.actionText != null && isCollapsed) {
            ViewUtils.applyTheme(vh.actionText, ctx);

            ViewUtils.setTextSizeSp(vh.actionText, AppSettings.getPrimaryTextSize());

            vh.actionText.setTypeface(vh.actionText.getTypeface(), Typeface.BOLD);

            vh.actionText.setText("Ещё");
            Drawable drawable = DrawableUtils.getDrawable(ctx, R.drawable.create_talvovan_community_btn_more_rounded);
            if (drawable != null) {
                ViewUtils.setBackgroundDrawable(vh.actionText, drawable);
            }

            // Horizontal padding is four times the 5dp vertical padding, i.e. 20dp by 5dp.
            int dp5 = ViewUtils.dpToPx(5f, ctx);
            vh.actionText.setPadding(dp5*4, dp5, dp5*4, dp5);
            vh.actionText.setTextColor(Color.parseColor("#FFFFFF"));
            vh.actionText.setTag(mi);
            vh.actionText.setOnClickListener(primaryListener);
        }
    }

    /**
     * Measures both views and sets v1's margins so it is centered on the anchor's width with its
     * bottom level with the anchor's bottom, e.g. anchor 48x48 and v1 24x24 give margins 12 left
     * and 24 top. v1's layout params must be RelativeLayout.LayoutParams or the cast throws.
     */
    public static void alignBelow(ImageView v1, ImageView anchor) {
        if (v1 != null && anchor != null) {

            anchor.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int topYAbove = anchor.getMeasuredHeight();
            int bottomXofThirdColumn = anchor.getMeasuredWidth();

            v1.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int v1H = v1.getMeasuredHeight();
            int v1W = v1.getMeasuredWidth();

            int d = bottomXofThirdColumn - v1W;
            d = d / 2;

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                    v1.getLayoutParams();
            layoutParams.setMargins(d, topYAbove - v1H, 0, 0);
            v1.setLayoutParams(layoutParams);
        }
    }

    /**
     * Makes layout a square whose side is twice the image's rounded-down half diagonal plus 1, so
     * the side is always even. Returns that side, or 0 if either view is null.
     */
    public static int fitLayoutToImage(Context ctx, RelativeLayout layout, ImageView v1) {
        int result = 0;
        if (layout != null && v1 != null) {
            ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
            v1.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int v1H = v1.getMeasuredHeight();
            int v1W = v1.getMeasuredWidth();
            ViewUtils.dpToPx(5f, ctx);
            // Side of a square that fits the image's diagonal
            result = ((int) (Math.sqrt(v1H * v1H + v1W * v1W) * 0.5d) + 1) * 2;
            layoutParams.height = result;
            layoutParams.width = result;
            layout.setLayoutParams(layoutParams);
        }
        return result;
    }

    /**
     * Returns an empty string for a null element, otherwise the element's name.
     */
    public static String textOf(Element el) {
        if (el == null) {
            return "";
        }
        return el.getName();
    }

    /**
     * Returns null for a null root; otherwise each holder field is whatever findViewById returns,
     * so ids missing from the inflated layout leave null fields.
     */
    public static MarkViewHolder createHolder(View viewRoot) {
        if (viewRoot == null) {
            return null;
        }
        MarkViewHolder holder = new MarkViewHolder();

        holder.actionLayout = (LinearLayout) viewRoot.findViewById(R.id.oneMarkActionTextLayout);
        holder.actionText = (TextView) viewRoot.findViewById(R.id.oneMarkActionTextView);

        holder.dateTopText = (TextView) viewRoot.findViewById(R.id.oneMarkDateModTextTop);
        holder.dateBottomText = (TextView) viewRoot.findViewById(R.id.oneMarkDateModTextBottom);
        holder.reminderText = (TextView) viewRoot.findViewById(R.id.oneMarkReminderText);

        holder.image = (ImageView) viewRoot.findViewById(R.id.oneMarkImageView);
        holder.favoriteImage = (ImageView) viewRoot.findViewById(R.id.oneMarkFavoriteImg);
        holder.flagImage = (ImageView) viewRoot.findViewById(R.id.oneMarkFlagImg);
        holder.alarmImage = (ImageView) viewRoot.findViewById(R.id.oneMarkAlarmImg);
        holder.alarmAnimationImage = (ImageView) viewRoot.findViewById(R.id.oneMarkAlarmAnimationImage);
        holder.reminderImage = (ImageView) viewRoot.findViewById(R.id.oneMarkReminderImg);
        holder.reminderLayout = (LinearLayout) viewRoot.findViewById(R.id.oneMarkReminderLayout);

        holder.titleText = (TextView) viewRoot.findViewById(R.id.oneMarkTextView);
        holder.elementText = (TextView) viewRoot.findViewById(R.id.oneMarkElementTextView);

        holder.menuButtonLayout = (RelativeLayout) viewRoot.findViewById(R.id.oneMarkMenuBtnLayout);
        holder.menuButton = (ImageView) viewRoot.findViewById(R.id.oneMarkMenuBtn);

        holder.totalLayout = (LinearLayout) viewRoot.findViewById(R.id.oneMarkTotalLayout);
        holder.contentLayout = (LinearLayout) viewRoot.findViewById(R.id.oneMarkContentLayout);

        holder.imageLayout = (RelativeLayout) viewRoot.findViewById(R.id.oneMarkImageRelativeLay);

        holder.elementScrollView = (HorizontalScrollView) viewRoot.findViewById(R.id.oneMarkElementScrollView);

        holder.bottomLineLayout = (LinearLayout) viewRoot.findViewById(R.id.oneMarkBottomLineLayout);
        holder.bottomLineTop = (ImageView) viewRoot.findViewById(R.id.oneMarkBottomLineTopColor);
        holder.bottomLineBottom = (ImageView) viewRoot.findViewById(R.id.oneMarkBottomLineBottomColor);

        holder.allTextLayout = (RelativeLayout) viewRoot.findViewById(R.id.oneMarkAllTextParentLayout);

        return holder;
    }

    /**
     * Makes ListView query isEnabled per position; isEnabled is not overridden here.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getCount() {
        return marks.size();
    }

    @Override
    public Object getItem(int position) {
        return marks.get(position);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {
        final MarkListAdapter.MarkViewHolder holder;
        final MarkItem item = (MarkItem) getItem(i);

        if (item == null) {
            return view;
        }
        if (view == null) {
            LayoutInflater layoutinflater = BaseActivity.getInflater(activity);
            view = layoutinflater.inflate(R.layout.one_mark_row_layout, viewgroup, false);
            holder = createHolder(view);
            view.setTag(holder);
        } else {
            holder = (MarkViewHolder) view.getTag();
        }

        // New wrappers are made on every bind and capture this row's item. They read the adapter's
        // listener fields at click time and do nothing when those fields are null.
        OnClickListener primaryListener = new OnClickListener() {
            public void onClick(View v) {
                if (MarkListAdapter.this.primaryListener != null) {
                    MarkListAdapter.this.primaryListener.onMarkSelected(item);
                }
            }
        };
        OnClickListener secondaryListener = new OnClickListener() {
            public void onClick(View v) {
                if (MarkListAdapter.this.secondaryListener != null) {
                    MarkListAdapter.this.secondaryListener.onMarkSelected(item);
                }
            }
        };
        // activity serves as ctx, the current count feeds the divider logic, and itemClickListener
        // becomes the overflow listener for the menu button.
        bindMark(activity, item, holder, i, getCount(),
                marks, primaryListener, secondaryListener, touchListener, dragListener,
                longClickListener, itemClickListener, extra, dateOnTop, isLollipopOrLater());
        return view;
    }
}
