/*
 * Posts a task to the fragment's activity on the UI thread. When the task actually runs, it checks
 * again that the fragment is still added. Null fragments or tasks are ignored.
 */
package ru.talvovan.app;

import androidx.fragment.app.Fragment;

import ru.talvovan.app_288000054413.BaseActivity;

/** Runs tasks for a fragment on the main thread, only while the fragment is attached. */
public class AppController {
    public static void runWithFragment(final Fragment fragment, final Runnable task) {
        if ((fragment == null) || (task == null)) return;
        BaseActivity.runOnUi(fragment, new Runnable() {
            @Override
            public void run() {
                // The fragment may have detached between posting and running, hence this second
                // check.
                if (fragment.isAdded()) task.run();
            }
        });
    }
}
