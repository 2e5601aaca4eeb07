package app.animation;

/**
 * The app's images by key and their sizes, as DrawableUtils gives them.
 */
public class ImageStore extends DrawableUtils {
}
