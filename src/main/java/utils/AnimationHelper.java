/*
 * Forgets tracked animations whose views have left the screen by delegating to
 * AnimatorRegistry.releaseDetached.
 */
package utils;

import app.animation.AnimatorRegistry;

/**
 * Resets animations when a screen returns: forgets the animations of views no longer on screen.
 */
public class AnimationHelper {

    public static void reset() {
        AnimatorRegistry.releaseDetached();
    }
}
