/*
 * Runs when a download succeeds and switches the update dialog from its progress state to the
 * final panel, whose text then starts installation through InstallClickListener; it keeps the
 * downloaded file and the originating DownloadClickListener, whose views and activity it reads.
 */
package ru.talvovan.app_288000054413.utils;

import android.view.View;
import android.widget.Toast;

import java.io.File;

import app.animation.AppLog;

class InstallReadyRunnable implements Runnable {
    final File file;
    final DownloadClickListener downloadListener;

    InstallReadyRunnable(DownloadClickListener downloadListener, File file) {
        this.downloadListener = downloadListener;
        this.file = file;
    }

    @Override
    public void run() {
        try {
            // A missing file means nothing can be installed, so only the toast is shown and the
            // views stay as they are.
            if (!file.exists()) {
                Toast.makeText(downloadListener.activity, "Не удалось скачать обновление", Toast.LENGTH_LONG).show();
                return;
            }
            View v = downloadListener.progressBar;
            if (v != null) downloadListener.progressBar.setVisibility(View.INVISIBLE);
            v = downloadListener.downloadText;
            if (v != null) downloadListener.downloadText.setVisibility(View.VISIBLE);
            v = downloadListener.finalScroll;
            if (v != null) downloadListener.finalScroll.setVisibility(View.VISIBLE);
            v = downloadListener.finalText;
            // Passing this gives the install listener both the file and, through downloadListener,
            // the activity.
            if (v != null) downloadListener.finalText.setOnClickListener(new InstallClickListener(this));
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }
}
