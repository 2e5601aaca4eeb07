package app.animation;

/**
 * Картинки приложения по ключу и их размеры - те же, что дает DrawableUtils.
 */
public class ImageStore extends DrawableUtils {
}
