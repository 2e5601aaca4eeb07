/*
 * Handles a tap on the update dialog's download text. It checks that VersionChecker holds a
 * download link and that a download folder exists, then prepares an empty target file inside that
 * folder. It then swaps the text for the circular progress bar and starts a
 * VersionChecker.DownloadTask. The task feeds progress into the bar and runs InstallReadyRunnable
 * on success, or a runnable that restores the text on failure. The five fields are views of one
 * dialog and are shared with InstallReadyRunnable, which reads them through its back reference to
 * this listener.
 */
package ru.talvovan.app_288000054413.utils;

import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import app.animation.AppLog;
import app.animation.ImageAttachmentUtils;

import ru.talvovan.app_288000054413.BaseActivity;

class DownloadClickListener implements View.OnClickListener {
    final BaseActivity activity;
    final TextView downloadText;
    final CircularProgressBar progressBar;
    final ScrollView finalScroll;
    final TextView finalText;

    DownloadClickListener(BaseActivity activity, TextView downloadText, CircularProgressBar progressBar, ScrollView finalScroll, TextView finalText) {
        this.activity = activity;
        this.downloadText = downloadText;
        this.progressBar = progressBar;
        this.finalScroll = finalScroll;
        this.finalText = finalText;
    }

    @Override
    public void onClick(View view) {
        File dir;
        // The link comes from the last version-info response; without it nothing is created on
        // disk.
        if (VersionChecker.fileUrl == null || VersionChecker.fileUrl.length() == 0) {
            Toast.makeText(activity, "Нет ссылки на обновление", Toast.LENGTH_LONG).show();
            return;
        }

        dir = ImageAttachmentUtils.getDownloadDir();
        if (dir == null) {
            Toast.makeText(activity, "Нет доступа к папке", Toast.LENGTH_LONG).show();
            return;
        }

        try {
            String filename = VersionChecker.fileName;
            // The server may omit the name, so a fixed fallback keeps the target a file inside dir
            // rather than dir itself.
            if (filename == null || filename.length() == 0) filename = "dload.apk";
            File dloadFile = new File(dir, filename);
            // The name comes from the server response and may hold separators or "..", so any name
            // that resolves outside the download folder is rejected before anything is deleted or
            // created.
            if (!isInsideDir(dir, dloadFile)) {
                Toast.makeText(activity, "Не удалось создать файл", Toast.LENGTH_LONG).show();
                return;
            }

            // A leftover file from an earlier attempt is removed first, because createNewFile
            // below returns false while the file still exists.
            if (dloadFile.exists()) {
                if (!dloadFile.delete()) {
                    Toast.makeText(activity, "Не удалось удалить предыдущий файл", Toast.LENGTH_LONG).show();
                    return;
                }
            }

            if (!dloadFile.createNewFile()) {
                Toast.makeText(activity, "Не удалось создать файл", Toast.LENGTH_LONG).show();
                return;
            }
            // The bar replaces the text only after the file exists, so every early return above
            // leaves the dialog as it was.
            downloadText.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            VersionChecker.DownloadTask dtask = new VersionChecker.DownloadTask(VersionChecker.fileUrl, dloadFile, new InstallReadyRunnable(this, dloadFile), new Runnable() {
                @Override
                public void run() {
                    // Runs after the task has shown its error toast: hides the bar, resets it to
                    // zero so a retry starts empty, and shows the download text again.
                    try {
                        View v = progressBar;
                        if (v != null) {
                            v.setVisibility(View.INVISIBLE);
                            progressBar.setPercentRatio(0);
                        }
                        v = downloadText;
                        if (v != null) downloadText.setVisibility(View.VISIBLE);
                    } catch (Exception ex) {
                        AppLog.logException(ex);
                    }
                }
            }, activity, new VersionChecker.ProgressListener() {
                @Override
                public void onProgress(long progress, long max) {
                    try {
                        CircularProgressBar v = progressBar;
                        // Ratio of bytes written to expected size, e.g. 131072 of 524288 bytes
                        // gives 0.25.
                        if (v != null) progressBar.setPercentRatio(1.0f * progress / max);
                    } catch (Exception ignored) {
                    }
                }
            });
            dtask.execute();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Canonical paths resolve ".." segments. The trailing separator makes sibling folders fail,
     * e.g. base /d/Download/ is not a prefix of /d/Download2/x.apk.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) base = base + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }
}
