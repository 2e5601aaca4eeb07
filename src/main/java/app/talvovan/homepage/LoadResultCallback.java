package app.talvovan.homepage;

import android.os.Message;

/**
 * Отдает ленте в UI-потоке страницу, собранную загрузчиком (сообщение 186).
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
