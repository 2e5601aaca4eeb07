package app.animation;

import android.os.AsyncTask;

/**
 * Base of the app's background tasks: doInBackground runs on a worker thread, onPreExecute and
 * onPostExecute on the UI thread (android.os.AsyncTask without parameters or progress).
 */
public abstract class AsyncTaskBase extends AsyncTask<Void, Void, Void>
{
    /** Жив ли экран задачи: задача с ушедшим экраном ничего не делает */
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
