package app.animation;

import android.os.AsyncTask;

/**
 * Base of the app's background tasks: doInBackground runs on a worker thread, onPreExecute and
 * onPostExecute on the UI thread (android.os.AsyncTask without parameters or progress).
 */
public abstract class AsyncTaskBase extends AsyncTask<Void, Void, Void>
{
    /** false - экран задачи закрыт, результат показывать негде */
    public boolean isActivityValid()
    {
        return true;
    }
}
