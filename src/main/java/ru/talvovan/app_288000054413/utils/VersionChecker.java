/*
 * Keeps process-wide update state in static fields and drives the update flow. fetchVersionInfo
 * clears that state and starts VersionInfoTask, whose response fills the version, type, file and
 * time fields; on success it sets updateAvailable and stores a last-check stamp. checkForUpdate,
 * isUpdateNeeded and getUpdateDiff read this state and compare the server version with the app
 * version, then either prompt the user or start a new fetch. showUpdateDialog builds the
 * full-screen dialog whose download and install steps run through DownloadClickListener,
 * DownloadTask, InstallReadyRunnable and InstallClickListener. IniStorage keeps the cancel and
 * last-check stamps between launches.
 */
package ru.talvovan.app_288000054413.utils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;

import app.animation.AppLog;
import app.animation.AsyncTaskBase;
import app.animation.ContactsEventSender;
import core.DialogFactory;
import app.animation.DrawableUtils;
import app.animation.HttpConfigurer;
import app.animation.ImageAttachmentUtils;
import app.animation.IniStorage;
import app.animation.JsonUtils;
import app.animation.ScreenUtils;
import app.animation.ServerConfig;
import common.StyleUtils;

import config.FeatureFlags;

import files.FileUtils;

import text.StringUtils;

import org.json.JSONObject;

import ru.talvovan.app_288000054413.BaseActivity;
import ru.talvovan.app_288000054413.DialogActivity;
import ru.talvovan.app_288000054413.R;
import app.element.ui.AboutApplicationPresenter;

public class VersionChecker {
    /**
     * Log tag, also used by InstallClickListener.
     */
    final static String t = "VP";
    /**
     * Server version_time in seconds; isNormalUpdateDue multiplies it by 1000.
     */
    public static long versionTime = 0;
    /**
     * Set by VersionInfoTask when a fetch finished with no recorded error; on its own it does not
     * mean the server version is newer.
     */
    public static boolean updateAvailable = false;
    public static String serverVersion;
    public static String updateType;
    public static String fileName;
    public static String fileUrl;
    public static long fileSize;
    /**
     * Once true, no fetch or update check runs again; set when the token or the version-info URL
     * is missing.
     */
    public static boolean checkDisabled;
    private static VersionInfoTask infoTask;

    /**
     * Called after a successful fetch; the stored stamp is what needsCheckToday compares against.
     */
    static void markChecked() {
        saveLastCheckDate();
    }

    public static long getBuildTime() {
        long rc = 0;
        try {
            // Parses a fixed literal; if parsing fails, the 0 result makes isNormalUpdateDue
            // return false.
            rc = Long.parseLong("1748533303279");
        } catch (Exception ignored) {
        }
        return rc;
    }

    public static String getDateString() {
        return formatDate(false);
    }

    // месяц берётся как есть (с нуля), последний элемент с временем - половина часа (0 или 1)
    public static String formatDate(boolean with_time) {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DATE);
        if (!with_time) return String.format("%d.%d.%d", day, month, year);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // Minutes 0 to 30 map to 0 and 31 to 59 to 1, so 10:30 and 10:31 give different stamps.
        int min = calendar.get(Calendar.MINUTE) <= 30 ? 0 : 1;
        return String.format("%d.%d.%d.%d.%d", day, month, year, hour, min);
    }

    public static String getAppVersion() {
        String s = "1.11.77.2";
        ArrayList<Integer> version = parseVersion("1.11.77.2");
        // Only a three-part version has its third part replaced by 304 and is rejoined, e.g. parts
        // 1, 2, 3 become "1.2.304"; any other length returns s as written.
        if (version != null && version.size() > 0 && version.size() == 3) {
            version.set(2, 304);
            StringBuilder sb = new StringBuilder("");
            for (int i = 0; i < version.size(); i++) {
                if (sb.length() > 0) sb.append(".");
                sb.append(version.get(i).intValue());
            }
            s = sb.toString();
        }
        return StringUtils.valueOrDefault(s, "");
    }

    /**
     * Splits on dots and parses each trimmed part; one non-numeric part makes the whole result
     * null, e.g. "1.x.3" gives null and "1.2.3" gives [1, 2, 3].
     */
    private static ArrayList<Integer> parseVersion(String version) {
        if (version == null || version.length() == 0) return null;
        String[] chunks = version.split("\\.");
        if (chunks == null) return null;
        else if (chunks.length == 0) {
            try {
                int n = Integer.parseInt(version);
                ArrayList<Integer> rc = new ArrayList<>();
                rc.add(n);
                return rc;
            } catch (Exception ignored) {
            }
            return null;
        }
        ArrayList<Integer> rc = new ArrayList<>();
        for (int i = 0; i < chunks.length; i++) {
            try {
                rc.add(Integer.parseInt(StringUtils.trim(chunks[i])));
            } catch (Exception ignored) {
                return null;
            }
        }
        return rc;
    }

    public static boolean hasToken() {
        String token = StringUtils.trim(FeatureFlags.getAppInfoToken());
        return token != null && token.length() > 0;
    }

    // -3 - если версия пустая
    // -2 - если версию не удалось разобрать
    // -1 - если не удалось разобрать версию приложения
    // иначе - разность между версиями (0 - версии совпадают)
    public static int compareVersion(String version) {
        if (version == null || version.length() == 0) return -3;
        ArrayList<Integer> ccv = parseVersion(version);
        if (ccv == null || ccv.size() == 0) return -2;
        ArrayList<Integer> cav = parseVersion("1.11.77.2");
        if (cav == null || cav.size() == 0) return -1;
        if (ccv.size() == 1) {
            int lastInAppVer = 0;
            for (int i = cav.size() - 1; i >= 0; i--) {
                Integer n = cav.get(i);
                if (n != null) lastInAppVer = n;
                if (lastInAppVer != 0) break;
            }
            return (ccv.get(0) != null ? ccv.get(0) : 0) - lastInAppVer;
        }
        if (cav.size() == 3) {
            cav.set(2, 304);
        }
        int mins = Math.min(ccv.size(), cav.size());
        for (int i = 0; i < mins; i++) {
            Integer s = ccv.get(i);
            Integer a = cav.get(i);
            if (s != null && a != null) {
                if (s.intValue() != a.intValue()) return s - a;
            }
        }
        return 0;
    }

    public static void checkForUpdate(final BaseActivity activity) {
        if (!BaseActivity.isAlive(activity)) return;
        // The token and disabled checks come before any dialog or network work.
        if (!hasToken() || checkDisabled) return;
        // With info from the current half-hour slot, the stored result is used and the prompt may
        // appear; otherwise a new fetch starts and no prompt is shown on this call.
        if (updateAvailable && !needsCheckToday()) {
            if (isCancelledToday()) return;
            // Only non-normal update types with a newer server version are prompted here.
            if (getUpdateDiff() > 0 && !updateType.equals("normal")) {
                String text = "Доступна новая версия приложения - установить?";
                DialogConfig dc = new DialogConfig("Новая версия", text, 2, -6);
                DialogConfig.ConfirmListener cl = new DialogConfig.ConfirmListener() {
                    @Override
                    public void onConfirm(DialogConfig config, int actionId) {
                        // Action 2 opens the full update dialog; any other action stores today's
                        // date, so the prompt stays hidden until the date changes.
                        if (actionId == 2) {
                            VersionChecker.showUpdateDialog(activity);
                        } else {
                            VersionChecker.saveCancelDate(false);
                        }
                    }
                };
                DialogActivity.showDialog(activity, dc, cl, false);
            }
        } else {
            VersionChecker.fetchVersionInfo();
        }
    }

    // если обновление давно не проверялось, то всегда возвращает false
    public static boolean isUpdateNeeded() {
        if (!hasToken() || checkDisabled) return false;
        // A missing or stale result starts a fetch and answers false; true can only come on a
        // later call, after VersionInfoTask has stored data.
        if (!updateAvailable || needsCheckToday()) {
            fetchVersionInfo();
            return false;
        }
        if (getUpdateDiff() > 0) return true;
        return false;
    }

    // -2 - если нет токена или проверка отключена
    // -1 - если информация о версии не получена
    // 0 - если версия актуальная
    // > 0 - разность между версиями
    public static int getUpdateDiff() {
        if (!hasToken() || checkDisabled) return -2;
        // All three fields come from one successful response and are cleared together by
        // fetchVersionInfo.
        if (serverVersion == null || updateType == null || fileUrl == null) return -1;
        int rc = compareVersion(serverVersion);
        // Negative results from compareVersion, including its -3 to -1 codes and an older server
        // version, are reported as 0.
        return rc < 0 ? 0 : rc;
    }

    public static boolean isForcedUpdate() {
        // Any type other than normal, in any letter case, counts as forced, including an empty
        // string.
        return updateType != null && !updateType.toLowerCase().equals("normal");
    }

    public static boolean isNormalUpdateDue() {
        long baseline = getBuildTime();
        if (baseline <= 0) return false;
        if (updateType == null || !updateType.toLowerCase().equals("normal")) return false;
        if (versionTime <= 0) return false;
        try {
            Calendar buildCal = Calendar.getInstance();
            buildCal.setTimeInMillis(baseline);
            // Both times are cut to local midnight, so only calendar days count.
            buildCal.set(Calendar.HOUR_OF_DAY, 0);
            buildCal.set(Calendar.MINUTE, 0);
            buildCal.set(Calendar.SECOND, 0);
            buildCal.set(Calendar.MILLISECOND, 0);
            // The threshold is one calendar month after the build day.
            buildCal.add(Calendar.MONTH, 1);

            Calendar versionCal = Calendar.getInstance();
            versionCal.setTimeInMillis(versionTime * 1000);
            versionCal.set(Calendar.HOUR_OF_DAY, 0);
            versionCal.set(Calendar.MINUTE, 0);
            versionCal.set(Calendar.SECOND, 0);
            versionCal.set(Calendar.MILLISECOND, 0);

            long diff = versionCal.getTimeInMillis() - buildCal.getTimeInMillis();
            // True when the version day is on or after that threshold; a version dated exactly one
            // month after the build day gives diff 0 and counts.
            if (diff >= 0) return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    public static void fetchVersionInfo() {
        if (checkDisabled) return;
        // Old values are cleared first, so a pending fetch never mixes with a previous response;
        // getUpdateDiff returns -1 until new data arrives.
        serverVersion = null;
        updateType = null;
        fileUrl = null;
        fileName = null;
        fileSize = 0;
        versionTime = 0;
        updateAvailable = false;
        if (!hasToken()) {
            // Without a token no later check can work, so checks are switched off, and listeners
            // are still notified so they stop waiting.
            checkDisabled = true;
            ContactsEventSender.send(AboutApplicationPresenter.EVENT_VERSION_INFO);
            return;
        }
        String url = ServerConfig.getVersionInfoUrl();
        if (url == null || url.length() == 0) {
            checkDisabled = true;
            ContactsEventSender.send(AboutApplicationPresenter.EVENT_VERSION_INFO);
            return;
        }
        // Placeholders in the configured URL receive the platform name and the trimmed token.
        url = url.replace("__PLATFORM__", "android")
                .replace("__APP_INFO_TOKEN__", StringUtils.trim(FeatureFlags.getAppInfoToken()));
        // Results come back through the static fields and the EVENT_VERSION_INFO event, not
        // through this method.
        infoTask = new VersionInfoTask(url);
        infoTask.execute();
    }

    public static void showUpdateDialog(BaseActivity activity) {
        if (!BaseActivity.isAlive(activity)) return;
        // Opening the dialog clears any stored cancel date.
        saveCancelDate(true);
        BaseActivity.logEvent(activity, "vd");
        View v = BaseActivity.getInflater(activity).inflate(R.layout.layout_check, null);
        // The top image takes one third of the window height.
        final int top_img_height = ScreenUtils.getWindowDisplaySize(activity).y / 3;
        // Taking a new drawable from the constant state and mutating it gives this dialog its own
        // instance instead of the shared one.
        Drawable top_img = DrawableUtils.getDrawable(R.drawable.talvovan_about).getConstantState().newDrawable().mutate();
        final ImageView top = (ImageView) v.findViewById(R.id.checkTopImg);
        top.setScaleType(ImageView.ScaleType.CENTER_CROP);
        top.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, top_img_height));
        top.setImageDrawable(top_img);
        final TextView top_tv = (TextView) v.findViewById(R.id.checkTopTitleText);
        final TextView desc_tv = (TextView) v.findViewById(R.id.checkDescText);
        final TextView dload = (TextView) v.findViewById(R.id.checkDloadText);
        StyleUtils.applyFont(top_tv, activity);
        StyleUtils.applyTitleStyle(top_tv);
        top_tv.setTypeface(top_tv.getTypeface(), Typeface.BOLD);
        top_tv.setTextColor(Color.parseColor("#000000"));
        StyleUtils.applyFont(desc_tv, activity);
        StyleUtils.applyTextStyle(desc_tv);
        desc_tv.setTextColor(Color.parseColor("#000000"));
        StyleUtils.applyFont(dload, activity);
        StyleUtils.applyTextStyle(dload);
        // Same rule as isForcedUpdate: anything but normal picks the stronger wording.
        boolean forced = updateType != null && !updateType.toLowerCase().equals("normal");
        String text_top = forced ? "Установите важное обновление!" : "Обновите приложение";
        String text_desc = forced ? "В нем исправлены существенные ошибки." : "В нем исправлены ошибки и улучшена работа.";
        top_tv.setText(text_top);
        desc_tv.setText(text_desc);
        final TextView finalTv = (TextView) v.findViewById(R.id.checkFinalTitleText);
        final TextView finalDescTv = (TextView) v.findViewById(R.id.checkFinalDesText);
        final TextView finalRestart = (TextView) v.findViewById(R.id.checkFinalText);
        StyleUtils.applyFont(finalTv, activity);
        StyleUtils.applyTitleStyle(finalTv);
        finalTv.setTypeface(finalTv.getTypeface(), Typeface.BOLD);
        finalTv.setTextColor(Color.parseColor("#000000"));
        StyleUtils.applyFont(finalDescTv, activity);
        StyleUtils.applyTextStyle(finalDescTv);
        finalDescTv.setTextColor(Color.parseColor("#aaaaaa"));
        StyleUtils.applyFont(finalRestart, activity);
        StyleUtils.applyTextStyle(finalRestart);
        finalRestart.setTextColor(Color.parseColor("#ffffff"));
        final ScrollView finalSV = (ScrollView) v.findViewById(R.id.checkFinalSV);
        // The final panel stays hidden until InstallReadyRunnable shows it after a successful
        // download.
        finalSV.setVisibility(View.GONE);
        final CircularProgressBar cpb = (CircularProgressBar) v.findViewById(R.id.checkDloadIndicator);
        // INVISIBLE rather than GONE keeps the bar's space in the layout while the download text
        // is shown.
        cpb.setVisibility(View.INVISIBLE);
        cpb.setCircleThicknessRatio(0.2f);
        // Each opening of the dialog gets a fresh listener bound to these views.
        dload.setOnClickListener(new DownloadClickListener(activity, dload, cpb, finalSV, finalRestart));
        v.invalidate();
        final Dialog d = DialogFactory.create(activity, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen, v);
        d.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Touches outside do not cancel, so the cancel listener runs only for back presses that
        // the key listener lets through.
        d.setCanceledOnTouchOutside(false);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling counts as a refusal for today, and the shared currentDialog slot is
                // released.
                VersionChecker.saveCancelDate(false);
                BaseActivity.currentDialog = null;
            }
        });
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                BaseActivity.currentDialog = null;
            }
        });
        d.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        // A back press while the final panel is showing only hides it and is
                        // consumed; the next back press cancels the dialog.
                        if (finalSV != null && finalSV.getVisibility() == View.VISIBLE) {
                            finalSV.setVisibility(View.GONE);
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        // Stored before show so the activity can reach the open dialog; both listeners above clear
        // it.
        BaseActivity.currentDialog = d;
        d.show();
    }

    private static void saveCancelDate(boolean reset) {
        // reset stores null, which isCancelledToday treats as not cancelled.
        String date = reset ? null : getDateString();
        IniStorage.getInstance().putString("ver_options", "cancel_date", date, false);
    }

    private static void saveLastCheckDate() {
        String date = formatDate(true);
        IniStorage.getInstance().putString("ver_options", "last_check_date", date, false);
    }

    private static boolean isCancelledToday() {
        String cancelDate = IniStorage.getInstance().getString("ver_options", "cancel_date", null, false);
        return (cancelDate != null) && cancelDate.equals(getDateString());
    }

    private static boolean needsCheckToday() {
        String lastCheck = IniStorage.getInstance().getString("ver_options", "last_check_date", null, false);
        // The stamp includes the hour and half-hour slot, so a new check is due whenever the slot
        // changes, not only once a day.
        return (lastCheck == null) || !lastCheck.equals(formatDate(true));
    }

    public interface ProgressListener {
        public void onProgress(long progress, long max);
    }

    /**
     * Downloads url into targetFile on a background thread and reports progress through
     * progressListener; at completion it runs onFailure after showing errorMessage, or onSuccess
     * when no error was recorded.
     */
    public static class DownloadTask extends AsyncTaskBase {
        private String url;
        private File targetFile;
        private Runnable onSuccess;
        private Runnable onFailure;
        private String errorMessage = null;
        private BaseActivity activity;

        private long totalSize;
        private long downloadedSize;
        private boolean firstChunk = true;

        private ProgressListener progressListener;

        public DownloadTask(String url, File targetFile, Runnable onSuccess, Runnable onFailure, BaseActivity activity, ProgressListener progressListener) {
            this.url = url;
            this.targetFile = targetFile;
            this.onSuccess = onSuccess;
            this.onFailure = onFailure;
            this.activity = activity;
            this.progressListener = progressListener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                int count;
                URL url = new URL(this.url);
                URLConnection conexion = url.openConnection();
                conexion.connect();

                // The size from the version response is preferred; the content-length header is
                // read only when that size is 0.
                totalSize = VersionChecker.fileSize;
                if (totalSize == 0) {
                    try {
                        totalSize = StringUtils.parseLong(conexion.getHeaderField("content-length"), 0);
                    } catch (Exception e) {
                        AppLog.logException(e);
                        AppLog.error("VP_TASK", "no content length!!!", e);
                        errorMessage = "Ошибка определения размера обновления";
                    }
                }
                if (totalSize == 0) return null;

                long space = FileUtils.getFreeSpace(ImageAttachmentUtils.getDownloadDir());
                // Requires free space of twice the file size plus 5 MiB, e.g. a 20 MiB file needs
                // 45 MiB.
                if (space < 2 * totalSize + 5 * 1024 * 1024) {
                    errorMessage = "Недостаточно места для загрузки обновления";
                    AppLog.warn("VP_TASK", String.format("fileSize = %d bytes - space for apk = %d bytes", totalSize, space));
                    return null;
                }

                // The body is read through a second stream opened from the URL; conexion above
                // served only for the headers.
                InputStream input = url.openStream();
                OutputStream output = new FileOutputStream(targetFile);

                byte data[] = new byte[512];
                long total = 0;
                downloadedSize = 0;
                firstChunk = true;

                // Each chunk of up to 512 bytes is written, added to downloadedSize and published,
                // so one progress update follows every read.
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                    total += count;
                    downloadedSize = total;
                    publishProgress();
                    firstChunk = false;
                }

                output.close();
            } catch (Exception e) {
                errorMessage = "Ошибка во время загрузки обновления";
                AppLog.logException(e);
                AppLog.warn("VP_TASK", String.format("dload error = %s", e.getMessage()));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // errorMessage is the only failure signal; the toast is skipped if the activity is
            // gone, but onFailure still runs.
            if (errorMessage != null) {
                if (BaseActivity.isAlive(activity))
                    Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                if (onFailure != null) onFailure.run();
            } else if (onSuccess != null) onSuccess.run();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            // Exceptions from the listener are caught here, so a failing view does not stop
            // progress reporting.
            if (progressListener == null) return;
            try {
                progressListener.onProgress(downloadedSize, totalSize);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Fetches version-info JSON from the configured URL and writes the parsed fields into
     * VersionChecker's static state; errorMessage starts empty and stays so on success.
     */
    public static class VersionInfoTask extends AsyncTaskBase {
        private String url;
        private String errorMessage = "";

        public VersionInfoTask(String url) {
            this.url = url;
        }

        private void parseResponse(String received) {
            if (received == null || received.length() == 0) return;
            try {
                JSONObject jo = new JSONObject(received);
                boolean result_success = JsonUtils.getBoolean(jo, "status", false);
                // Fields are written only when status is true; otherwise they keep the values
                // fetchVersionInfo cleared, and the server's error text is recorded.
                if (result_success) {
                    updateType = JsonUtils.getString(jo, "type", null);
                    serverVersion = JsonUtils.getString(jo, "version", null);
                    fileUrl = JsonUtils.getString(jo, "file_url", null);
                    fileName = JsonUtils.getString(jo, "file_name", null);
                    fileSize = JsonUtils.getLong(jo, "file_size", 0);
                    versionTime = JsonUtils.getLong(jo, "version_time", 0);
                } else {
                    errorMessage = JsonUtils.getString(jo, "error", "(empty)");
                    AppLog.warn(VersionChecker.t, String.format("status not true reason=\"%s\"", errorMessage));
                }
            } catch (Exception e) {
                errorMessage = "Ошибка разбора ответа";
                AppLog.warn(VersionChecker.t, String.format("parse error c=\"%s\" msg=%s", StringUtils.valueOrDefault(received, "(empty)"), e.getMessage()));
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (url == null || url.length() == 0) return null;
            try {
                HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                // Shared connection settings are applied before the method and headers are set.
                HttpConfigurer.configure(con);
                con.setRequestMethod("GET");
                con.setRequestProperty("charset", "utf-8");
                con.setUseCaches(false);
                int responseCode = con.getResponseCode();
                // Only HTTP 200 is accepted; any other code records an error and leaves the state
                // cleared.
                if (responseCode != 200) {
                    errorMessage = "Неправильный ответ от сервера";
                    AppLog.warn(VersionChecker.t, String.format("GetAppInfoVersionFromServerAsyncTask>responseCode not ok=%d url=%s", responseCode, url));
                } else {
                    String received = StringUtils.readStream(con.getInputStream());
                    if (received == null || received.length() == 0) {
                        AppLog.warn(VersionChecker.t, String.format("GetAppInfoVersionFromServerAsyncTask>no response, url=%s", url));
                        errorMessage = "Нет ответа от сервера";
                    } else {
                        parseResponse(received);
                        return null;
                    }
                }
                AppLog.disconnect(con);
            } catch (Exception e) {
                AppLog.logException(e);
                AppLog.warn(VersionChecker.t, String.format("GetAppInfoVersionFromServerAsyncTask doInBg except %s > %s", url, e.getMessage()));
                errorMessage = "Ошибка выполнения запроса версии";
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Success here means no error was recorded, not that the server version is newer;
            // getUpdateDiff decides that.
            updateAvailable = errorMessage == null || errorMessage.length() == 0;
            // Only a successful fetch stores the last-check stamp, so a failed fetch is retried on
            // the next check.
            if (updateAvailable) VersionChecker.markChecked();
            // Listeners are notified whether or not the fetch succeeded.
            ContactsEventSender.send(AboutApplicationPresenter.EVENT_VERSION_INFO);
        }
    }
}
