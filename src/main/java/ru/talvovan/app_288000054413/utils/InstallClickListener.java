/*
 * Launches the system package installer for the downloaded file when the user taps the final text
 * of the update dialog; the file and activity come from the InstallReadyRunnable that attached
 * this listener, and any failure is logged and reported with a short toast.
 */
package ru.talvovan.app_288000054413.utils;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import files.FileUtils;

import app.animation.AppLog;

import ru.talvovan.app_288000054413.BaseActivity;

class InstallClickListener implements View.OnClickListener {
    final InstallReadyRunnable readyRunnable;
    InstallClickListener(InstallReadyRunnable readyRunnable) {
        this.readyRunnable = readyRunnable;
    }
    @Override
    public void onClick(View view) {
        try {
            // Readable by everyone, not only the owner, so the installer process can open it.
            readyRunnable.file.setReadable(true, false);
            Uri aUri = FileUtils.getUriForFile(readyRunnable.file, readyRunnable.downloadListener.activity);
            Intent intent = new Intent();
            // From API 24 the install action takes the URI alone; older releases use a view
            // intent, which needs an explicit MIME type.
            if (Build.VERSION.SDK_INT >= 24) {
                intent.setAction(Intent.ACTION_INSTALL_PACKAGE);
                intent.setData(aUri);
            } else {
                intent.setAction(Intent.ACTION_VIEW);
                String mimeType = CameraUtils.getMimeType(aUri, readyRunnable.downloadListener.activity.getContentResolver(), null);
                intent.setDataAndType(aUri, mimeType);
            }
            // The read grant lets the receiving app open the URI, and the new-task flag allows
            // starting it outside the current task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (readyRunnable.downloadListener.activity != null)
                BaseActivity.startActivitySafely(readyRunnable.downloadListener.activity, intent, "updater:install>" + aUri);
        } catch (Exception e) {
            AppLog.logException(e);
            AppLog.error(VersionChecker.t, "! exception while installing apk", e);
            Toast.makeText(readyRunnable.downloadListener.activity, "Не удалось установить обновление", Toast.LENGTH_SHORT).show();
        }
    }
}
