package app.model;

import android.graphics.drawable.Drawable;

import app.animation.DrawableUtils;
import model.Element;

/**
 * Иконки элементов в списках: картинка элемента по ее адресу, а пока ее нет - заглушка
 * с первой буквой имени (у пользователей круглая, у прочих элементов квадратная).
 */
public class IconFactory {

    /**
     * Иконка элемента
     *
     * @param el         элемент; null - пустая иконка
     * @param overlapped иконка с рамкой (поверх фона строки)
     */
    public static Drawable getIcon(Element el, boolean overlapped) {
        if (el == null) {
            return DrawableUtils.getDrawable("@drawable;vmg_empty");
        }
        Drawable d = AvatarLoader.loadUrl(el.getPhotoUrl());
        return d != null ? d : AvatarLoader.placeholderFor(el, overlapped);
    }
}
