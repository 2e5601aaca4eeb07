package utils;

import app.animation.AnimatorRegistry;

/**
 * Сброс анимаций при возврате экрана: забываются анимации view, которых уже нет на экране.
 */
public class AnimationHelper {

    public static void reset() {
        AnimatorRegistry.releaseDetached();
    }
}
