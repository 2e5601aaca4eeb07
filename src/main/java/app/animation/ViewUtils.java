/*
 * Applies the app's font, text sizes and styles from AppSettings to views, converts dp and sp to
 * pixels, and hides the soft keyboard. Conversions use the display metrics of the given Context,
 * falling back to ContextInstaller's context and then to the system metrics. Text sizes are in sp
 * unless a method name says px. Most public methods forward to a few core ones (setTextSize,
 * applyFont, adjustText, setFontScale), so changing one of those changes every screen that uses
 * its forwarders.
 */
package app.animation;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.InputType;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.CompoundButtonCompat;
import androidx.core.widget.TextViewCompat;

import app.element.ui.AppSettings;
import appbase.ContextInstaller;
import ru.talvovan.app_288000054413.R;

/**
 * Styles views by the app settings (AppSettings): font, text sizes in sp, styles; also dp/sp to
 * pixels and hiding the keyboard. "Scaled" sizes follow the chosen font size (AppSettings.getFontSize()).
 */
public class ViewUtils {

    /** Scales of normal and small text against the chosen font size. */
    public static final float normalTextSize = 1.0f;
    public static final float smallTextSize = 0.75f;

    private static DisplayMetrics metrics(Context ctx) {
        // A null ctx falls back to the installed app context, then to Resources.getSystem(), so
        // the conversions also work from code that holds no context.
        if (ctx == null) ctx = ContextInstaller.getContext();
        return ctx != null ? ctx.getResources().getDisplayMetrics() : Resources.getSystem().getDisplayMetrics();
    }

    // ── Size conversion ─────────────────────────────────────────────────

    public static int dpToPx(float dp, Context ctx) {
        // Rounded to whole pixels. Example: 8dp at density 2.0 gives 16 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics(ctx)));
    }

    public static float pxToDp(int px, Context ctx) {
        // The inverse of dpToPx, without rounding.
        return px / metrics(ctx).density;
    }

    public static float pxToSp(float px, Context ctx) {
        // scaledDensity includes the user's system font scale, so sp conversions follow that
        // setting while dp conversions do not.
        return px / metrics(ctx).scaledDensity;
    }

    public static float spToPx(float sp, Context ctx) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics(ctx));
    }

    public static float toPixels(float sp, Context ctx) {
        return spToPx(sp, ctx);
    }

    /** List text size for the font size: the secondary size, whole sp. */
    public static int adjustTextSize(int fontSize) {
        // Rounded to a whole sp, unlike scaleTextSize, which keeps the fraction.
        return Math.round(fontSize * AppSettings.SECONDARY_RATIO);
    }

    public static int scaleSize(int fontSize) {
        return adjustTextSize(fontSize);
    }

    /** Secondary text size for the font size, sp. */
    public static float scaleTextSize(int fontSize) {
        return fontSize * AppSettings.SECONDARY_RATIO;
    }

    /** Text scale for the font size (16sp is 1.0). */
    public static float getTextScale(int fontSize) {
        return fontSize / AppSettings.BASE_FONT_SIZE;
    }

    // ── Text size ───────────────────────────────────────────────────────

    public static void setTextSize(TextView view, float sp) {
        if (view == null) return;
        // Set in sp, so the system font scale still applies on top of the given size.
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    }

    public static void setTextSizeSp(TextView view, float sp) {
        setTextSize(view, sp);
    }

    public static void setTextSizePx(TextView view, float px) {
        if (view == null) return;
        // Set in px, so the system font scale has no effect.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
    }

    public static int dp(float dp, Context ctx) {
        return dpToPx(dp, ctx);
    }

    public static float sp(float sp, Context ctx) {
        return spToPx(sp, ctx);
    }

    public static void setScaledTextSize(TextView view, float size, boolean inPixels) {
        if (inPixels) setTextSizePx(view, size);
        else setTextSize(view, size);
    }

    /** Lines of the text at width px. */
    public static int countLines(CharSequence text, TextPaint paint, int width) {
        if (text == null || width <= 0) return 0;
        // Null text or a non-positive width returns 0 instead of building a layout; the layout
        // uses the builder's default spacing and alignment.
        return StaticLayout.Builder.obtain(text, 0, text.length(), paint, width).build().getLineCount();
    }

    /** Width of the text's last line (no wrapping by width), px. */
    public static int lastLineWidth(CharSequence text, TextPaint paint) {
        if (text == null) return 0;
        String s = text.toString();
        // lastIndexOf gives -1 with no newline, so +1 measures the whole text; rounding up keeps
        // the width from falling short.
        return (int) Math.ceil(Layout.getDesiredWidth(s.substring(s.lastIndexOf('\n') + 1), paint));
    }

    public static void refresh(TextView view) {
        if (view == null) return;
        // requestLayout lets a changed size be measured again, and invalidate redraws the current
        // content.
        view.requestLayout();
        view.invalidate();
    }

    /** A text size already computed from the font settings (FontSettings), sp. */
    public static void setScaledTextSize(TextView view, float sp) {
        setTextSize(view, sp);
    }

    /** Text size = chosen font size * scale. */
    public static void setScaledTextSize(TextView view, Context ctx, float scale) {
        // Multiplies the user's chosen size, while setFontScale multiplies the fixed base size.
        setTextSize(view, AppSettings.getFontSize() * scale);
    }

    /** Text size = base size (16sp) * scale. */
    public static void setFontScale(TextView view, float scale) {
        setTextSize(view, AppSettings.BASE_FONT_SIZE * scale);
    }

    public static void applyTextScale(TextView view, float scale) {
        setFontScale(view, scale);
    }

    // ── Font ────────────────────────────────────────────────────────────

    public static Typeface getTypeface(Context ctx) {
        return AppSettings.getPrimaryFont();
    }

    public static void applyFont(TextView view) {
        applyFont(view, AppSettings.getPrimaryFont());
    }

    public static void applyFont(View view) {
        // Views that are not TextViews, and null, are skipped silently.
        if (view instanceof TextView) applyFont((TextView) view);
    }

    public static void applyFont(TextView view, Context ctx) {
        applyFont(view, getTypeface(ctx));
    }

    public static void applyFont(TextView view, Typeface font) {
        if (view == null) return;
        view.setTypeface(font);
    }

    public static void setFont(TextView view, Typeface font) {
        applyFont(view, font);
    }

    /** Font of an attached file's name and size. */
    public static void applyAttachmentFont(TextView view, Context ctx) {
        applyFont(view, getTypeface(ctx));
    }

    /** Date row in the feed: bold, grey, centred. */
    public static void applyDateStyle(TextView view, Context ctx) {
        if (view == null) return;
        // Setting the style with the typeface lets the platform make a bold version of a font that
        // has none.
        view.setTypeface(getTypeface(ctx), Typeface.BOLD);
        // A fixed ARGB grey that does not depend on the theme.
        view.setTextColor(0xFF7A869A);
        view.setGravity(Gravity.CENTER);
    }

    /** The app font, keeping the view's style (bold etc.). */
    public static void applyTypeface(TextView view, Context ctx) {
        if (view == null) return;
        Typeface current = view.getTypeface();
        // Keeps the view's current style (bold, italic); a view without a typeface gets NORMAL.
        view.setTypeface(getTypeface(ctx), current != null ? current.getStyle() : Typeface.NORMAL);
    }

    public static void applyTypeface(TextView view) {
        // A null view passes a null context, and the overload then returns early.
        applyTypeface(view, view != null ? view.getContext() : null);
    }

    public static void applyFontWithSize(TextView view, Context ctx, float sp) {
        applyFont(view, ctx);
        setTextSize(view, sp);
    }

    /** Font and size from the settings (the chosen font size). */
    public static void adjustText(TextView view) {
        applyFont(view);
        setTextSize(view, AppSettings.getFontSize());
    }

    // ── Styles ──────────────────────────────────────────────────────────

    /** Caption: app font, bold, the chosen font size. */
    public static void applyCaption(TextView view, Context ctx) {
        if (view == null) return;
        view.setTypeface(getTypeface(ctx), Typeface.BOLD);
        setTextSize(view, AppSettings.getFontSize());
    }

    public static void applyCaptionFont(TextView view, Context ctx) {
        applyCaption(view, ctx);
    }

    /** Counter: white bold text. */
    public static void applyHighlight(TextView view, Context ctx) {
        if (view == null) return;
        view.setTypeface(getTypeface(ctx), Typeface.BOLD);
        // A fixed white that does not depend on the theme.
        view.setTextColor(Color.WHITE);
    }

    public static void setDefaultTextStyle(TextView view, Context ctx) {
        setTextSize(view, AppSettings.getPrimaryTextSize());
    }

    public static void setSmallTextStyle(TextView view, Context ctx) {
        setTextSize(view, AppSettings.getSecondaryTextSize());
    }

    /** Plain text: app font, the chosen size, black. */
    public static void applyTextStyle(TextView view, Context ctx) {
        if (view == null) return;
        applyFont(view, ctx);
        setTextSize(view, AppSettings.getFontSize());
        // Sets font, size and colour together, so a colour set earlier is replaced with black.
        view.setTextColor(Color.BLACK);
    }

    public static void applyTextStyle(TextView view, int textAppearanceRes) {
        if (view == null) return;
        // TextViewCompat picks the right setTextAppearance call for the device's API level.
        TextViewCompat.setTextAppearance(view, textAppearanceRes);
    }

    public static void applyStyle(TextView view, int textAppearanceRes) {
        applyTextStyle(view, textAppearanceRes);
    }

    /** Font and size from the settings for a text view, or every text view inside a group. */
    public static void applyStyle(View view, Context ctx) {
        // Recurses depth-first, so every TextView subclass inside a group (buttons, fields, check
        // boxes) gets the settings font size; other views are left unchanged.
        if (view instanceof TextView) {
            applyFont((TextView) view, ctx);
            setTextSize((TextView) view, AppSettings.getFontSize());
        } else if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) applyStyle(g.getChildAt(i), ctx);
        }
    }

    /** The app font for a text view, or every text view inside a group. */
    public static void applyTheme(View view, Context ctx) {
        if (view instanceof TextView) {
            // Uses applyTypeface, so each view keeps its own bold or italic style, unlike
            // applyStyle.
            applyTypeface((TextView) view, ctx);
        } else if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) applyTheme(g.getChildAt(i), ctx);
        }
    }

    /** The theme's primary colour. */
    public static void applyTextColor(TextView view, Context ctx) {
        if (view == null) return;
        view.setTextColor(DrawableUtils.getColor(ctx, R.color.colorPrimary));
    }

    /** Input field: app font, black text. */
    public static void applyEditStyle(EditText field, Context ctx) {
        if (field == null) return;
        applyFont(field, ctx);
        field.setTextColor(Color.BLACK);
    }

    public static void styleInput(EditText field) {
        adjustText(field);
    }

    /** Menu items in the chosen font size. */
    public static void styleMenu(Menu menu, Context ctx) {
        if (menu == null) return;
        // AbsoluteSizeSpan(int) takes pixels, so the sp size is converted once. Titles are rebuilt
        // from plain strings, so any spans they already had are lost.
        int px = Math.round(spToPx(AppSettings.getFontSize(), ctx));
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            CharSequence title = item.getTitle();
            if (title == null) continue;
            SpannableString s = new SpannableString(title.toString());
            s.setSpan(new AbsoluteSizeSpan(px), 0, s.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            item.setTitle(s);
        }
    }

    /** Icon size in pixels. */
    public static void setIconSize(ImageView view, int width, int height) {
        DrawableUtils.setViewSize(view, width, height);
    }

    /** Hides the keyboard open for the view's window. */
    public static void hideSoftKeyboard(View view) {
        if (view == null) return;
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The system service may be missing; a view not attached to a window has no token to hide
        // the keyboard for.
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // ── Headers and controls ────────────────────────────────────────────
    public static void setSize(ImageView view, int width, int height) {
        setIconSize(view, width, height);
    }

    /** Header text: app font, one line. */
    public static void prepareTextView(TextView view, Context ctx) {
        if (view == null) return;
        applyFont(view, ctx);
        view.setSingleLine(true);
        // Long header text is cut to one line ending in an ellipsis instead of wrapping.
        view.setEllipsize(TextUtils.TruncateAt.END);
    }

    /** The header text is set: lay it out again. */
    public static void finishTextView(TextView view, Context ctx) {
        if (view != null) view.requestLayout();
    }

    /** The app font for a field, button or check box. */
    public static void applyStyle(TextView view) {
        applyFont(view);
    }

    public static void styleCheckBox(CheckBox box, Context ctx) {
        if (box == null) return;
        applyFont(box, ctx);
        setTextSize(box, AppSettings.getFontSize());
    }

    /** Tints the button's check mark in the app colour. */
    public static void styleCompoundButton(CompoundButton button) {
        if (button == null) return;
        // A single colour for every state, so the check mark looks the same whether checked,
        // unchecked or disabled.
        CompoundButtonCompat.setButtonTintList(button, ColorStateList.valueOf(
                DrawableUtils.getColor(button.getContext(), R.color.colorPrimary)));
    }

    public static void styleControl(TextView view) {
        adjustText(view);
    }

    /** Caption: app font and the secondary size. */
    public static void applyCaptionStyle(View view) {
        if (!(view instanceof TextView)) return;
        applyFont((TextView) view);
        setTextSize((TextView) view, AppSettings.getSecondaryTextSize());
    }

    /** Message text: the messages' size and line spacing from the settings. */
    public static void applyMessageTextStyle(TextView view) {
        if (view == null) return;
        applyFont(view);
        setTextSize(view, AppSettings.getMessageFontSize());
        // The line spacing is extra pixels added with a multiplier of 1.0 (see setLineSpacing).
        setLineSpacing(view, AppSettings.getMessageLineSpacing());
    }

    public static void resetTypeface(TextView view, Context ctx) {
        // Goes back to the platform default font, not the app font from the settings.
        if (view != null) view.setTypeface(Typeface.DEFAULT);
    }

    /** Extra line spacing, px. */
    public static void setLineSpacing(TextView view, float extra) {
        if (view != null) view.setLineSpacing(extra, 1.0f);
    }

    public static void styleText(TextView view) {
        adjustText(view);
    }

    // ── Registration and communities ────────────────────────────────────
    public static void prepare(TextView view) {
        applyTypeface(view);
    }

    public static void applyFontScale(TextView view, float scale) {
        setFontScale(view, scale);
    }

    public static void applyScale(TextView view, float scale) {
        setFontScale(view, scale);
    }

    public static void applyTextSize(TextView view, Context ctx, float scale) {
        setFontScale(view, scale);
    }

    public static float calcFontScale(int realFontSize) {
        return getTextScale(realFontSize);
    }

    /** Text scale from the settings' whole scale (0 or less is 1.0). */
    public static float getScale(int scale) {
        // Example: 2 gives 2.0; 0 or -3 gives 1.0.
        return scale > 0 ? scale : 1f;
    }

    public static int scaleFontSize(int fontSize) {
        return scaleSize(fontSize);
    }

    public static void applyDefaultStyle(TextView view) {
        adjustText(view);
    }

    public static void applyTextStyle(TextView view, Context ctx, float sp) {
        applyFontWithSize(view, ctx, sp);
    }

    public static void applyPopupStyle(Menu menu, Context ctx) {
        styleMenu(menu, ctx);
    }

    /** Text size for the screen width (px): the chosen size, at most 1/20 of the width. */
    public static void setTextSize(TextView view, Context ctx, float screenWidth) {
        // The width is turned into dp and divided by 20, capping the settings size. Example: 1080
        // px at density 2.625 is about 411 dp, giving a cap near 20.6; a chosen 18 stays 18 and a
        // chosen 24 becomes about 20.6.
        setTextSize(view, Math.min(AppSettings.getFontSize(), pxToDp(Math.round(screenWidth), ctx) / 20f));
    }

    public static void registerView(TextView view) {
        adjustText(view);
    }

    /** Sets the text; null as empty. */
    public static void setText(TextView view, String text) {
        // A null text becomes an empty string before it reaches the view.
        if (view != null) view.setText(text != null ? text : "");
    }

    // ── Backgrounds and input fields ────────────────────────────────────

    /** The one place screens set a view's background through (null removes it). */
    public static void setBackground(View view, Drawable drawable) {
        if (view == null) return;
        // A null drawable removes the background.
        view.setBackground(drawable);
    }

    public static void setBackgroundDrawable(View view, Drawable drawable) {
        setBackground(view, drawable);
    }

    /** Input field: font from the settings, no keyboard suggestions; keyListener may be null. */
    public static void configureEditText(EditText edit, View.OnKeyListener keyListener) {
        if (edit == null) return;
        adjustText(edit);
        // Replaces any input type set earlier, for example password or multi-line flags from a
        // layout.
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // A null listener leaves any existing key listener in place.
        if (keyListener != null) edit.setOnKeyListener(keyListener);
    }

    public static void setNinePatchBackground(View view, NinePatchDrawable drawable) {
        setBackground(view, drawable);
    }
}
