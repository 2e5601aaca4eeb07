package app.animation;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import app.element.ui.AppSettings;
import appbase.ContextInstaller;

/**
 * Оформление view по настройкам приложения (AppSettings): шрифт, размеры текста в sp, стили,
 * а также пересчет dp/sp в пиксели и скрытие клавиатуры.
 * <br>Размеры "scaled" считаются от выбранного размера шрифта (AppSettings.getFontSize()).
 */
public class ViewUtils {

    /** Масштаб обычного текста относительно выбранного размера шрифта */
    public static final float normalTextSize = 1.0f;
    /** Масштаб мелкого текста относительно выбранного размера шрифта */
    public static final float smallTextSize = 0.75f;

    private static DisplayMetrics metrics(Context ctx) {
        if (ctx == null) ctx = ContextInstaller.getContext();
        return ctx != null ? ctx.getResources().getDisplayMetrics() : Resources.getSystem().getDisplayMetrics();
    }

    // ---------- пересчет размеров ----------

    public static int dpToPx(float dp, Context ctx) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics(ctx)));
    }

    /** То же, что dpToPx (короткое имя, которым пользуется BlacklistAdapter) */
    public static int p(float dp, Context ctx) {
        return dpToPx(dp, ctx);
    }

    public static float pxToDp(int px, Context ctx) {
        return px / metrics(ctx).density;
    }

    public static float pxToSp(float px, Context ctx) {
        return px / metrics(ctx).scaledDensity;
    }

    public static float spToPx(float sp, Context ctx) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics(ctx));
    }

    public static float toPixels(float sp, Context ctx) {
        return spToPx(sp, ctx);
    }

    /** Размер текста списков по размеру шрифта: второстепенный размер, целые sp */
    public static int adjustTextSize(int fontSize) {
        return Math.round(fontSize * AppSettings.SECONDARY_RATIO);
    }

    public static int scaleSize(int fontSize) {
        return adjustTextSize(fontSize);
    }

    /** Размер второстепенного текста по размеру шрифта, sp */
    public static float scaleTextSize(int fontSize) {
        return fontSize * AppSettings.SECONDARY_RATIO;
    }

    /** Масштаб текста для размера шрифта (16sp - 1.0) */
    public static float getTextScale(int fontSize) {
        return fontSize / AppSettings.BASE_FONT_SIZE;
    }

    // ---------- размер текста ----------

    public static void setTextSize(TextView view, float sp) {
        if (view == null) return;
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    }

    public static void setTextSizeSp(TextView view, float sp) {
        setTextSize(view, sp);
    }

    public static void setTextSizePx(TextView view, float px) {
        if (view == null) return;
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
    }

    /** dp в пикселях (то же, что dpToPx) */
    public static int dp(float dp, Context ctx) {
        return dpToPx(dp, ctx);
    }

    /** sp в пикселях (то же, что spToPx) */
    public static float sp(float sp, Context ctx) {
        return spToPx(sp, ctx);
    }

    /** Размер текста: px (inPixels) или sp */
    public static void setScaledTextSize(TextView view, float size, boolean inPixels) {
        if (inPixels) setTextSizePx(view, size);
        else setTextSize(view, size);
    }

    /** Строк в тексте при ширине width, px */
    public static int countLines(CharSequence text, TextPaint paint, int width) {
        if (text == null || width <= 0) return 0;
        return StaticLayout.Builder.obtain(text, 0, text.length(), paint, width).build().getLineCount();
    }

    /** Ширина последней строки текста (без переносов по ширине), px */
    public static int lastLineWidth(CharSequence text, TextPaint paint) {
        if (text == null) return 0;
        String s = text.toString();
        return (int) Math.ceil(Layout.getDesiredWidth(s.substring(s.lastIndexOf('\n') + 1), paint));
    }

    /** Перерисовать view с новым текстом */
    public static void refresh(TextView view) {
        if (view == null) return;
        view.requestLayout();
        view.invalidate();
    }

    /** Размер текста, уже рассчитанный от настроек шрифта (FontSettings), sp */
    public static void setScaledTextSize(TextView view, float sp) {
        setTextSize(view, sp);
    }

    /** Размер текста = выбранный размер шрифта * scale */
    public static void setScaledTextSize(TextView view, Context ctx, float scale) {
        setTextSize(view, AppSettings.getFontSize() * scale);
    }

    /** Размер текста = базовый размер (16sp) * scale */
    public static void setFontScale(TextView view, float scale) {
        setTextSize(view, AppSettings.BASE_FONT_SIZE * scale);
    }

    public static void applyTextScale(TextView view, float scale) {
        setFontScale(view, scale);
    }

    // ---------- шрифт ----------

    /** Шрифт основного текста приложения */
    public static Typeface getTypeface(Context ctx) {
        return AppSettings.getPrimaryFont();
    }

    public static void applyFont(TextView view) {
        applyFont(view, AppSettings.getPrimaryFont());
    }

    /** Шрифт приложения, если view - текстовое */
    public static void applyFont(View view) {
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

    /** Шрифт имени и размера вложенного файла */
    public static void applyAttachmentFont(TextView view, Context ctx) {
        applyFont(view, getTypeface(ctx));
    }

    /** Строка даты в ленте: жирная, серая, по центру */
    public static void applyDateStyle(TextView view, Context ctx) {
        if (view == null) return;
        view.setTypeface(getTypeface(ctx), Typeface.BOLD);
        view.setTextColor(0xFF7A869A);
        view.setGravity(android.view.Gravity.CENTER);
    }

    /** Шрифт приложения с сохранением начертания (жирный и т.п.) view */
    public static void applyTypeface(TextView view, Context ctx) {
        if (view == null) return;
        Typeface current = view.getTypeface();
        view.setTypeface(getTypeface(ctx), current != null ? current.getStyle() : Typeface.NORMAL);
    }

    public static void applyTypeface(TextView view) {
        applyTypeface(view, view != null ? view.getContext() : null);
    }

    /** Шрифт приложения и размер (sp) */
    public static void applyFontWithSize(TextView view, Context ctx, float sp) {
        applyFont(view, ctx);
        setTextSize(view, sp);
    }

    /** Шрифт и размер по настройкам (размер - выбранный размер шрифта) */
    public static void adjustText(TextView view) {
        applyFont(view);
        setTextSize(view, AppSettings.getFontSize());
    }

    /** То же, что applyFontWithSize (короткое имя, которым пользуется BlacklistAdapter) */
    public static void x(TextView view, Context ctx, float sp) {
        applyFontWithSize(view, ctx, sp);
    }

    // ---------- стили ----------

    /** Заголовок: шрифт приложения, жирный, выбранный размер шрифта */
    public static void applyCaption(TextView view, Context ctx) {
        if (view == null) return;
        view.setTypeface(getTypeface(ctx), Typeface.BOLD);
        setTextSize(view, AppSettings.getFontSize());
    }

    public static void applyCaptionFont(TextView view, Context ctx) {
        applyCaption(view, ctx);
    }

    /** Счетчик: белый жирный текст */
    public static void applyHighlight(TextView view, Context ctx) {
        if (view == null) return;
        view.setTypeface(getTypeface(ctx), Typeface.BOLD);
        view.setTextColor(Color.WHITE);
    }

    /** Основной текст строки: размер основного текста */
    public static void setDefaultTextStyle(TextView view, Context ctx) {
        setTextSize(view, AppSettings.getPrimaryTextSize());
    }

    /** Второстепенный текст строки: размер второстепенного текста */
    public static void setSmallTextStyle(TextView view, Context ctx) {
        setTextSize(view, AppSettings.getSecondaryTextSize());
    }

    /** Обычный текст: шрифт приложения, выбранный размер, черный цвет */
    public static void applyTextStyle(TextView view, Context ctx) {
        if (view == null) return;
        applyFont(view, ctx);
        setTextSize(view, AppSettings.getFontSize());
        view.setTextColor(Color.BLACK);
    }

    /** Стиль текста из ресурса TextAppearance */
    public static void applyTextStyle(TextView view, int textAppearanceRes) {
        if (view == null) return;
        TextViewCompat.setTextAppearance(view, textAppearanceRes);
    }

    public static void applyStyle(TextView view, int textAppearanceRes) {
        applyTextStyle(view, textAppearanceRes);
    }

    /** Текстовые view (и все текстовые view внутри группы): шрифт и размер по настройкам */
    public static void applyStyle(View view, Context ctx) {
        if (view instanceof TextView) {
            applyFont((TextView) view, ctx);
            setTextSize((TextView) view, AppSettings.getFontSize());
        } else if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) applyStyle(g.getChildAt(i), ctx);
        }
    }

    /** Шрифт приложения для view и всех текстовых view внутри группы */
    public static void applyTheme(View view, Context ctx) {
        if (view instanceof TextView) {
            applyTypeface((TextView) view, ctx);
        } else if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) applyTheme(g.getChildAt(i), ctx);
        }
    }

    /** Цвет текста приложения (основной цвет темы) */
    public static void applyTextColor(TextView view, Context ctx) {
        if (view == null) return;
        view.setTextColor(DrawableUtils.getColor(ctx, ru.talvovan.app_288000054413.R.color.colorPrimary));
    }

    /** Поле ввода: шрифт приложения, черный текст */
    public static void applyEditStyle(EditText field, Context ctx) {
        if (field == null) return;
        applyFont(field, ctx);
        field.setTextColor(Color.BLACK);
    }

    /** Поле ввода: шрифт и размер по настройкам */
    public static void styleInput(EditText field) {
        adjustText(field);
    }

    /** Пункты меню: выбранный размер шрифта */
    public static void styleMenu(Menu menu, Context ctx) {
        if (menu == null) return;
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

    /** Размер иконки в пикселях */
    public static void setIconSize(ImageView view, int width, int height) {
        DrawableUtils.setViewSize(view, width, height);
    }

    /** Скрыть клавиатуру, открытую для окна view */
    public static void hideSoftKeyboard(View view) {
        if (view == null) return;
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // ---- members used by OtherUserActivity / OneElementActivity / ElementTabsController (CLUSTER-A) ----
    /** Задать размер ImageView (в пикселях) */
    public static void setSize(ImageView view, int width, int height) {
        setIconSize(view, width, height);
    }

    /** Текст заголовка: шрифт приложения, одна строка */
    public static void prepareTextView(TextView view, Context ctx) {
        if (view == null) return;
        applyFont(view, ctx);
        view.setSingleLine(true);
        view.setEllipsize(android.text.TextUtils.TruncateAt.END);
    }

    /** Текст заголовка готов: перерисовать с новым текстом */
    public static void finishTextView(TextView view, Context ctx) {
        if (view != null) view.requestLayout();
    }

    /** Шрифт приложения для поля, кнопки или флажка */
    public static void applyStyle(TextView view) {
        applyFont(view);
    }

    /** Флажок: шрифт и размер по настройкам */
    public static void styleCheckBox(android.widget.CheckBox box, Context ctx) {
        if (box == null) return;
        applyFont(box, ctx);
        setTextSize(box, AppSettings.getFontSize());
    }

    /** Кнопка-переключатель: отметка цветом приложения */
    public static void styleCompoundButton(android.widget.CompoundButton button) {
        if (button == null) return;
        androidx.core.widget.CompoundButtonCompat.setButtonTintList(button, android.content.res.ColorStateList.valueOf(
                DrawableUtils.getColor(button.getContext(), ru.talvovan.app_288000054413.R.color.colorPrimary)));
    }

    /** Кнопка или поле: шрифт и размер по настройкам */
    public static void styleControl(TextView view) {
        adjustText(view);
    }

    /** Подпись: шрифт и второстепенный размер */
    public static void applyCaptionStyle(View view) {
        if (!(view instanceof TextView)) return;
        applyFont((TextView) view);
        setTextSize((TextView) view, AppSettings.getSecondaryTextSize());
    }

    /** Текст сообщения: размер и межстрочный интервал сообщений из настроек */
    public static void applyMessageTextStyle(TextView view) {
        if (view == null) return;
        applyFont(view);
        setTextSize(view, AppSettings.getMessageFontSize());
        setLineSpacing(view, AppSettings.getMessageLineSpacing());
    }

    /** Шрифт по умолчанию (системный) */
    public static void resetTypeface(TextView view, Context ctx) {
        if (view != null) view.setTypeface(Typeface.DEFAULT);
    }

    /** Добавочный межстрочный интервал, px */
    public static void setLineSpacing(TextView view, float extra) {
        if (view != null) view.setLineSpacing(extra, 1.0f);
    }

    /** Текст: шрифт и размер по настройкам */
    public static void styleText(TextView view) {
        adjustText(view);
    }

    // ---- регистрация, сообщества ----
    /** Текст перед оформлением: шрифт приложения с его начертанием */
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

    /** Масштаб текста для размера шрифта realFontSize, sp */
    public static float calcFontScale(int realFontSize) {
        return getTextScale(realFontSize);
    }

    /** Масштаб текста из целого масштаба настроек (0 и меньше - 1.0) */
    public static float getScale(int scale) {
        return scale > 0 ? scale : 1f;
    }

    public static int scaleFontSize(int fontSize) {
        return scaleSize(fontSize);
    }

    /** Обычный текст: шрифт и выбранный размер */
    public static void applyDefaultStyle(TextView view) {
        adjustText(view);
    }

    /** Шрифт приложения и размер sp */
    public static void applyTextStyle(TextView view, Context ctx, float sp) {
        applyFontWithSize(view, ctx, sp);
    }

    public static void applyPopupStyle(Menu menu, Context ctx) {
        styleMenu(menu, ctx);
    }

    /** Размер текста по ширине экрана (px): выбранный размер, но не больше 1/20 ширины */
    public static void setTextSize(TextView view, Context ctx, float screenWidth) {
        setTextSize(view, Math.min(AppSettings.getFontSize(), pxToDp(Math.round(screenWidth), ctx) / 20f));
    }

    /** Текст формы: шрифт и размер по настройкам */
    public static void registerView(TextView view) {
        adjustText(view);
    }

    /** Текст view (null - пусто) */
    public static void setText(TextView view, String text) {
        if (view != null) view.setText(text != null ? text : "");
    }
}
