package app.animation;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import app.adapter.BlinkState;

/**
 * Animated views by animation type: 111 alarm, 222 "typing" (the caller animates), 333 counter
 * blink (BlinkState), 444 loading spinner; the registry itself runs 333 and 444.
 */
public class AnimatorRegistry {

    public static final int BLINK = 333;
    public static final int SPINNER = 444;

    /** type -> (target -> registration name) */
    private static final HashMap<Integer, WeakHashMap<Object, String>> targets = new HashMap<>();

    private static synchronized Map<Object, String> targetsOf(int type) {
        WeakHashMap<Object, String> m = targets.get(type);
        if (m == null) {
            m = new WeakHashMap<>();
            targets.put(type, m);
        }
        return m;
    }

    /**
     * Enabling returns -1 for no target, 0 if already animated, else the type; disabling returns
     * 0, or -1 if the target was not animated. name and owner go to the log.
     *
     * @param target a view or BlinkState
     */
    public static int updateTarget(int type, Object target, boolean enable, String name, Object owner) {
        if (target == null) return -1;
        Map<Object, String> m = targetsOf(type);
        synchronized (AnimatorRegistry.class) {
            if (enable) {
                if (m.containsKey(target)) {
                    m.put(target, name);
                    return 0;
                }
                m.put(target, name);
            } else {
                if (m.remove(target) == null) return -1;
            }
        }
        if (enable) {
            start(type, target);
            AppLog.trace("ANIM", String.format("+%d %s owner=%s", type, name, owner));
            return type;
        }
        stop(target);
        AppLog.trace("ANIM", String.format("-%d %s owner=%s", type, name, owner));
        return 0;
    }

    public static int setAnimated(int type, View view, boolean enable, String name, Object owner) {
        return updateTarget(type, view, enable, name, owner);
    }

    /**
     * Forgets targets whose view is no longer on screen.
     */
    public static void releaseDetached() {
        synchronized (AnimatorRegistry.class) {
            for (WeakHashMap<Object, String> m : targets.values()) {
                Iterator<Object> it = m.keySet().iterator();
                while (it.hasNext()) {
                    View v = viewOf(it.next());
                    if (v == null || (!v.isAttachedToWindow() && v.getParent() == null)) {
                        if (v != null) v.clearAnimation();
                        it.remove();
                    }
                }
            }
        }
    }

    private static View viewOf(Object target) {
        if (target instanceof View) return (View) target;
        if (target instanceof BlinkState) return ((BlinkState) target).view;
        return null;
    }

    private static void start(int type, Object target) {
        View v = viewOf(target);
        if (v == null) return;
        Animation a;
        if (type == SPINNER) {
            a = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            a.setDuration(1000);
            a.setInterpolator(new LinearInterpolator());
            a.setRepeatCount(Animation.INFINITE);
        } else if (type == BLINK) {
            v.setVisibility(View.VISIBLE);
            a = new AlphaAnimation(1f, 0.2f);
            a.setDuration(500);
            a.setRepeatMode(Animation.REVERSE);
            a.setRepeatCount(Animation.INFINITE);
        } else {
            return;
        }
        v.startAnimation(a);
    }

    private static void stop(Object target) {
        View v = viewOf(target);
        if (v == null) return;
        v.clearAnimation();
        v.animate().cancel();
    }
}
