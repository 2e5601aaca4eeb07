/*
 * Fixes AsyncTask's type parameters to Void. isActive is the one liveness check: isActivityValid
 * and isTargetAlive both defer to it, and here it always reports true.
 */
package app.animation;

import android.os.AsyncTask;

/**
 * Base of the app's background tasks: doInBackground runs on a worker thread, onPreExecute and
 * onPostExecute on the UI thread (android.os.AsyncTask without parameters or progress).
 */
public abstract class AsyncTaskBase extends AsyncTask<Void, Void, Void>
{
    /** Whether the task's screen is alive: a task whose screen is gone does nothing. */
    public boolean isActive()
    {
        return true;
    }

    public boolean isActivityValid()
    {
        return isActive();
    }

    public boolean isTargetAlive()
    {
        return isActive();
    }
}
