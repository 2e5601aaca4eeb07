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
 * Учет анимированных view по видам анимации.
 * <br>111 - будильник, 222 - "печатает" (анимацию запускает вызывающий), 333 - мигание счетчика
 * (BlinkState), 444 - крутящийся индикатор загрузки; 333 и 444 запускает и останавливает сам реестр.
 * <br>updateTarget(..., true): -1 - нет цели, 0 - цель уже анимирована, &gt;0 - цель добавлена
 * (вид анимации). updateTarget(..., false): 0 - анимация снята, -1 - цель не была анимирована.
 */
public class AnimatorRegistry {

    public static final int BLINK = 333;
    public static final int SPINNER = 444;

    /** вид анимации -> (цель -> имя регистрации) */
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
     * Включить или выключить анимацию цели
     *
     * @param type   вид анимации
     * @param target view или BlinkState
     * @param enable true - анимировать, false - остановить
     * @param name   имя регистрации (для журнала)
     * @param owner  экран-владелец (для журнала)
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

    /** Включить или остановить анимацию view (то же, что updateTarget) */
    public static int setAnimated(int type, View view, boolean enable, String name, Object owner) {
        return updateTarget(type, view, enable, name, owner);
    }

    /**
     * Забыть цели, view которых уже не на экране (окно закрыто, view выброшен из разметки)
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
