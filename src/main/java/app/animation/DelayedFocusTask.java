/*
 * Posted by DialogShowListener; when run, it opens the soft keyboard for that listener's login
 * field in its activity.
 */
package app.animation;

import ru.talvovan.app_288000054413.BaseActivity;

class DelayedFocusTask implements Runnable {

    final DialogShowListener outer;

    DelayedFocusTask(DialogShowListener listener) {
        this.outer = listener;
    }

    @Override
    public void run() {
        BaseActivity.showKeyboard(outer.activity, outer.loginText);
    }

}
