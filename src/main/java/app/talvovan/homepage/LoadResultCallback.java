/*
 * When run, passes its one Message to the loader's forum handler, on whatever thread runs it.
 */
package app.talvovan.homepage;

import android.os.Message;

/**
 * Hands the feed, on the UI thread, the page the loader built (message 186).
 */
class LoadResultCallback implements Runnable {
    final UnauthMessagesLoader loader;
    final Message msg;

    LoadResultCallback(UnauthMessagesLoader loader, Message msg) {
        this.loader = loader;
        this.msg = msg;
    }

    @Override
    public void run() {
        loader.forum.handleMessage(msg);
    }
}
