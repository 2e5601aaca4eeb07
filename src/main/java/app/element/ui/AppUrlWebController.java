/*
 * Shows a web app page in an OwnWebView and routes what the page does back to the app. The
 * constructor only stores settings; init or bindViews then installs the page, chrome and download
 * clients and the button handlers, and start loads the start URL, with an auth_token added when
 * needed. PageClient decides for each navigation whether it is a login request for
 * AuthUrlListener, an element link, a page to open inside, or an address for another app. The
 * answer to a login request comes back through handleMessage, and file choices and permission
 * answers come back through handleActivityResult and handlePermissionsResult. Each step is written
 * to a timestamped page log that sendOwnLog can send.
 */
package app.element.ui;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import app.animation.AnimatorRegistry;
import app.animation.AppLog;
import app.animation.BrandManager;
import app.animation.ImageAttachmentUtils;
import app.animation.LinkMovementFactory;
import core.ReportSender;
import model.Element;
import ru.talvovan.app_288000054413.BaseActivity;
import ru.talvovan.app_288000054413.DialogActivity;
import ru.talvovan.app_288000054413.utils.DialogConfig;
import ru.talvovan.app_288000054413.utils.OwnWebView;
import text.StringUtils;

/**
 * A web app page in OwnWebView, for WebAppUrlActivity and the home page (BrandHomepageFragment).
 * The start URL may carry the user's or brand's token in auth_token; the start page's site and
 * ownUrls open inside, other addresses in the browser unless openInApp. The page asks to log in by
 * loading "talvovan:" + JSON (parsed by AuthUrlListener; the answer is event 195 with the URL, or
 * 193 without a token).
 */
public class AppUrlWebController implements View.OnClickListener {

    /** Parses the login request of the page; true - handled */
    public interface AuthUrlListener {
        /**
         * Gets the text after AUTH_SCHEME. Only a true answer sets authPending, and handleMessage
         * acts on events 195 and 193 only while that flag is set.
         */
        boolean onResponse(String s);
    }

    /**
     * Asked on each updateActionBar; a null icon hides the action bar photo.
     */
    public interface ElementIconProvider {
        Drawable getIcon();
    }

    /**
     * getTitle wins over elementName and the page title in the name view; getSubtitle is used only
     * when statusLikeInActivity is true.
     */
    public interface ElementTitleProvider {
        String getTitle();

        String getSubtitle();
    }

    /**
     * Addresses with this prefix never load in the WebView: shouldOverrideUrlLoading always
     * returns true for them.
     */
    public static final String AUTH_SCHEME = "talvovan:";
    public static final int EVENT_AUTH_NO_TOKEN = 193;
    public static final int EVENT_AUTH_URL = 195;
    /**
     * Menu option ids used by getOptionCaption, isOptionVisible and processOptionClick; an unknown
     * id gets null, false and false.
     */
    public static final int OPTION_INFO = 10026;
    public static final int OPTION_RELOAD = 10027;
    public static final int OPTION_BROWSER = 10028;
    public static final int OPTION_SEND_LOG = 10029;
    /**
     * Request codes for the file chooser and the permission prompt; results that carry any other
     * code are ignored.
     */
    private static final int FILE_CHOOSER_REQUEST = 7401;
    private static final int PERMISSION_REQUEST = 7402;

    /**
     * Replaced by setPage. isOwnUrl compares against the current startUrl, so after setPage a
     * different site opens inside.
     */
    private String startUrl;
    private String ownUrls;
    private final String logTag;
    /**
     * When true, reload from the start adds auth_token to the start URL.
     */
    private final boolean needToken;
    private final boolean showErrorAsDialog;
    private String title;
    private final String elementName;
    private Element element;
    private final AuthUrlListener authListener;
    private final ElementIconProvider iconProvider;
    private final ElementTitleProvider titleProvider;
    private final boolean statusLikeInActivity;
    private final boolean openInApp;

    /**
     * Set by bindViews. activity comes from init, or from context when that is a BaseActivity.
     * While activity is null, permission prompts, the info screen and invalidateOptions do
     * nothing.
     */
    private Context context;
    private BaseActivity activity;
    private Object host;
    private OwnWebView webView;
    private ScrollView errorLayout;
    private TextView errorCaption;
    private TextView errorText;
    private ImageView progressImage;
    private SwipeRefreshLayout swipeLayout;
    private LinearLayout downloadsLayout;
    private TextView downloadsText;
    private boolean reloadOnResume;
    /**
     * Home page mode: reload also refreshes the brand info, the page title stays off the action
     * bar and camera or microphone prompts are denied.
     */
    private boolean startPageMode = false;

    private TextView barTitleView;
    private ImageView barPhoto;
    private TextView barNameView;
    private TextView barStatusView;

    /**
     * Null until something loads, so retry and the reload option then start from the start URL.
     * Kept by reload, the login answer, inside navigation and onPageStarted. It may carry
     * auth_token, which withoutToken strips before the page is opened in the browser.
     */
    private String currentUrl = null;
    private String pageTitle = null;
    private boolean loading = false;
    private boolean error = false;
    /**
     * True from an accepted login request until handleMessage gets its 195 or 193 answer.
     */
    private boolean authPending = false;
    /**
     * Every access is synchronized on the builder itself, because sendOwnLog's completion callback
     * deletes from it.
     */
    private final StringBuilder log = new StringBuilder();
    /**
     * At most one file chooser waits for an answer; a new request answers the old one with null
     * first.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * The page's camera or microphone request, held until handlePermissionsResult answers it.
     */
    private PermissionRequest pendingPermission;

    /**
     * Only stores the settings. Nothing is shown until init or bindViews and then start are
     * called.
     */
    public AppUrlWebController(String startUrl, String ownUrls, String logTag, boolean needToken, boolean showErrorAsDialog,
                               String title, String elementName, String elementAvatarUrl, Element element,
                               AuthUrlListener authListener, ElementIconProvider iconProvider,
                               ElementTitleProvider titleProvider, boolean statusLikeInActivity, boolean openInApp) {
        this.startUrl = startUrl;
        this.ownUrls = ownUrls;
        this.logTag = logTag;
        this.needToken = needToken;
        this.showErrorAsDialog = showErrorAsDialog;
        this.title = title;
        this.elementName = elementName;
        this.element = element;
        this.authListener = authListener;
        this.iconProvider = iconProvider;
        this.titleProvider = titleProvider;
        this.statusLikeInActivity = statusLikeInActivity;
        this.openInApp = openInApp;
    }

    /** Home page mode: the page title does not go to the host's action bar */
    public void setStartPageMode(boolean value) {
        // Set this before start so that the first reload already refreshes the brand info.
        startPageMode = value;
    }

    /** For an activity screen (see bindViews) */
    public void init(BaseActivity activity, OwnWebView webView, ScrollView errorLayout, ImageView errorImg,
                     TextView errorCaption, TextView errorText, Button retry, Button netSettings, Button sendLog,
                     ImageView progressImage, SwipeRefreshLayout swipeLayout, LinearLayout downloadsLayout,
                     TextView downloadsText, ImageView downloadsClose, boolean reloadOnResume, Object host, Button reload) {
        // activity is set before bindViews, so the BaseActivity fallback there does not replace
        // it.
        this.activity = activity;
        bindViews(activity, webView, errorLayout, errorImg, errorCaption, errorText, retry, netSettings, sendLog,
                progressImage, swipeLayout, downloadsLayout, downloadsText, downloadsClose, reloadOnResume, host, reload);
    }

    /**
     * @param reloadOnResume true - reload the page when the screen is shown again
     * @param host           fragment or activity that starts screens for a result
     * @param reload         "reload" button (may be null)
     */
    public void bindViews(Context context, OwnWebView webView, ScrollView errorLayout, ImageView errorImg,
                          TextView errorCaption, TextView errorText, Button retry, Button netSettings, Button sendLog,
                          ImageView progressImage, SwipeRefreshLayout swipeLayout, LinearLayout downloadsLayout,
                          TextView downloadsText, ImageView downloadsClose, boolean reloadOnResume, Object host,
                          Button reload) {
        this.context = context;
        if (activity == null && context instanceof BaseActivity) activity = (BaseActivity) context;
        this.webView = webView;
        this.errorLayout = errorLayout;
        this.errorCaption = errorCaption;
        this.errorText = errorText;
        this.progressImage = progressImage;
        this.swipeLayout = swipeLayout;
        this.downloadsLayout = downloadsLayout;
        this.downloadsText = downloadsText;
        this.reloadOnResume = reloadOnResume;
        this.host = host;

        // The clients are installed here, so navigation, console, file, permission and download
        // handling start only after bindViews.
        webView.setWebViewClient(new PageClient());
        webView.setWebChromeClient(new ChromeClient());
        webView.setDownloadListener(new FileDownloads());
        if (swipeLayout != null) {
            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    reload(false);
                }
            });
        }
        // If nothing has loaded yet (currentUrl is null), this loads from the start URL; otherwise
        // it reloads the page shown.
        View.OnClickListener retryClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reload(currentUrl == null);
            }
        };
        if (retry != null) retry.setOnClickListener(retryClick);
        if (reload != null) reload.setOnClickListener(retryClick);
        if (netSettings != null) {
            netSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                }
            });
        }
        if (sendLog != null) {
            sendLog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendOwnLog();
                }
            });
        }
        // The panel starts hidden and appears only once FileDownloads queues a file; a tap on it
        // opens the system downloads list.
        if (downloadsLayout != null) {
            downloadsLayout.setVisibility(View.GONE);
            downloadsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS));
                }
            });
        }
        if (downloadsClose != null) {
            downloadsClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AppUrlWebController.this.downloadsLayout != null)
                        AppUrlWebController.this.downloadsLayout.setVisibility(View.GONE);
                }
            });
        }
    }

    public void start() {
        // Always loads from the start URL, so any token is added again.
        reload(true);
    }

    /** The home page sets another page when its mode changes */
    public void setPage(String url, String ownUrls, String title, Element element) {
        // Does not load anything: the caller must call reload(true) or start afterwards.
        this.startUrl = url;
        this.ownUrls = ownUrls;
        this.title = title;
        this.element = element;
    }

    /**
     * @param fromStart true - again from the start URL, false - reload the page shown
     */
    public void reload(boolean fromStart) {
        // Does nothing before bindViews. The error view is hidden first, so a retry shows the
        // WebView again.
        if (webView == null) return;
        hideError();
        if (startPageMode) {
            // the home page refreshes the brand info too (answered by event 185)
            BrandManager.setRefreshNeeded(true);
            BrandManager.setForeground(true);
        }
        // A partial reload keeps the URL the WebView already shows, including any token it
        // carries.
        if (!fromStart && currentUrl != null) {
            addLog("reload " + currentUrl);
            webView.reload();
            return;
        }
        // An empty start URL shows an error and loads nothing.
        if (StringUtils.isEmpty(startUrl)) {
            showError("Нет адреса страницы", "У приложения не задана стартовая ссылка");
            return;
        }
        String url = startUrl;
        if (needToken) {
            // A signed-in user gets the session token, otherwise the brand token; a null token
            // leaves the URL unchanged.
            String token = AppSettings.isAuthorized() ? AppLog.getSessionToken() : BrandManager.getToken();
            if (token != null) url = StringUtils.addQueryParam(url, "auth_token", token);
        }
        // Logs startUrl rather than url, so the added token does not appear in the page log.
        addLog("load " + startUrl);
        // Set before loading, so a failed first load can still be reloaded in place.
        currentUrl = url;
        webView.loadUrl(url);
    }

    public void onResume() {
        if (webView == null) return;
        webView.onResume();
        // Reloads on resume only after something has loaded; the first load stays with start.
        if (reloadOnResume && currentUrl != null) reload(false);
    }

    /** Back in the page history; false - nowhere to go */
    public boolean handleBackPressed() {
        // False lets the host handle Back itself, for example by closing the screen.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /**
     * Answers to the login request (195 - URL with the token, 193 - no token) and loaded images
     * (action bar icon)
     */
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case EVENT_AUTH_URL:
                // A 195 is ignored unless a login request is pending and obj is the URL string.
                // The false return leaves the message to other handlers.
                if (!authPending || !(msg.obj instanceof String)) return false;
                authPending = false;
                hideError();
                addLog("auth " + msg.obj);
                // The URL from the answer replaces the page shown; it is expected to already carry
                // the token.
                currentUrl = (String) msg.obj;
                webView.loadUrl(currentUrl);
                return true;
            case EVENT_AUTH_NO_TOKEN:
                if (!authPending) return false;
                authPending = false;
                addLog("auth: no token for " + msg.obj);
                showError("Требуется вход", "Войдите в приложение, чтобы открыть эту страницу");
                return true;
            // A loaded picture may be the action bar icon. False is returned so that other
            // handlers also get the event.
            case ImageAttachmentUtils.EVENT_IMAGE_LOADED:
                updateActionBar();
                return false;
        }
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        handleActivityResult(requestCode, resultCode, data);
    }

    /** File chosen for the page */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the file chooser's result is taken. parseResult gives null when the user cancels,
        // and the callback is then cleared so each chooser gets exactly one answer.
        if (requestCode != FILE_CHOOSER_REQUEST || fileCallback == null) return;
        fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
        fileCallback = null;
    }

    /** Permissions the page asked for */
    public void handlePermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PERMISSION_REQUEST || pendingPermission == null) return;
        // Granted only if the array is non-empty and every entry is granted. An empty array
        // (prompt dismissed) denies. Example: [GRANTED, DENIED] ends the loop at i=1 with false,
        // so the request is denied.
        boolean granted = grantResults != null && grantResults.length > 0;
        for (int i = 0; granted && i < grantResults.length; i++) {
            granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
        }
        // Grants every resource the page asked for, not only the ones that needed a prompt.
        if (granted) pendingPermission.grant(pendingPermission.getResources());
        else pendingPermission.deny();
        addLog("permissions " + (granted ? "granted" : "denied"));
        pendingPermission = null;
    }

    // ── Page log ────────────────────────────────────────────────────────

    private void addLog(String line) {
        // Each line is "millis text" followed by a newline.
        synchronized (log) {
            log.append(System.currentTimeMillis()).append(' ').append(line).append('\n');
        }
        AppLog.debug(logTag, line);
    }

    public boolean canSendLog() {
        synchronized (log) {
            return log.length() > 0;
        }
    }

    /**
     * Sends the page log in the background (ReportSender); false - the log is empty. The lines sent
     * are removed once sending ends.
     */
    public boolean sendOwnLog() {
        if (!canSendLog()) return false;
        final String info;
        final int sent;
        synchronized (log) {
            // The debug info is built inside the lock, so info and the length sent describe the
            // same log.
            info = logTag + ">" + getDebugInfo() + "\n" + log;
            sent = log.length();
        }
        // The completion callback deletes only the first sent characters. Example: with 500
        // characters at send time and 80 added while sending, delete(0, 500) leaves the 80 newer
        // ones.
        ReportSender.sendReport(activity, info, "журнала", false, null, new Runnable() {
            @Override
            public void run() {
                synchronized (log) {
                    log.delete(0, sent);
                }
            }
        });
        return true;
    }

    public String getDebugInfo() {
        return String.format("start=%s;url=%s;loading=%s;error=%s;startPage=%s", startUrl, currentUrl, loading, error,
                startPageMode);
    }

    // ── Loading and errors ──────────────────────────────────────────────

    private void setLoading(boolean value) {
        loading = value;
        // The spinner image shows only while loading and the swipe gesture isn't showing its own
        // indicator; when loading ends, that indicator is stopped.
        boolean spinner = value && (swipeLayout == null || !swipeLayout.isRefreshing());
        if (progressImage != null) {
            progressImage.setVisibility(spinner ? View.VISIBLE : View.GONE);
            AnimatorRegistry.updateTarget(AnimatorRegistry.SPINNER, progressImage, spinner, "webapp", this);
        }
        if (!value && swipeLayout != null) swipeLayout.setRefreshing(false);
    }

    private void showError(String caption, String text) {
        // With showErrorAsDialog and an AppCompatActivity context the error is a dialog and the
        // page stays visible. Otherwise the error panel replaces the swipe layout, or the WebView
        // when there is no swipe layout.
        error = true;
        addLog("error: " + caption + " " + text);
        if (showErrorAsDialog && context instanceof AppCompatActivity) {
            DialogActivity.showDialog((AppCompatActivity) context, new DialogConfig(caption, text, DialogConfig.BUTTON_OK),
                    null, true);
            return;
        }
        if (errorCaption != null) errorCaption.setText(caption);
        if (errorText != null) errorText.setText(text);
        if (errorLayout != null) errorLayout.setVisibility(View.VISIBLE);
        if (swipeLayout != null) swipeLayout.setVisibility(View.GONE);
        else if (webView != null) webView.setVisibility(View.GONE);
    }

    private void hideError() {
        // Shows both the swipe layout and the WebView, whichever of them showError hid.
        error = false;
        if (errorLayout != null) errorLayout.setVisibility(View.GONE);
        if (swipeLayout != null) swipeLayout.setVisibility(View.VISIBLE);
        if (webView != null) webView.setVisibility(View.VISIBLE);
    }

    /** The address without the auth_token query parameter */
    private static String withoutToken(String url) {
        Uri uri = Uri.parse(url);
        // Opaque URIs (mailto:, tel:) and URLs without auth_token come back unchanged.
        if (uri.isOpaque() || uri.getQueryParameter("auth_token") == null) return url;
        Uri.Builder builder = uri.buildUpon().clearQuery();
        for (String name : uri.getQueryParameterNames()) {
            if ("auth_token".equals(name)) continue;
            for (String value : uri.getQueryParameters(name)) builder.appendQueryParameter(name, value);
        }
        return builder.build().toString();
    }

    /** Opens inside: on the start page's site or starting with one of ownUrls */
    public boolean isOwnUrl(String url) {
        Uri start = startUrl != null ? Uri.parse(startUrl) : null;
        Uri uri = Uri.parse(url);
        if (start != null && start.getHost() != null && start.getHost().equalsIgnoreCase(uri.getHost())
                && start.getPort() == uri.getPort()) {
            return true;
        }
        if (ownUrls != null) {
            for (String prefix : ownUrls.split("[,\\s]+")) {
                if (prefix.length() > 0 && url.startsWith(prefix)) return true;
            }
        }
        return false;
    }

    private void startActivity(Intent intent) {
        // Starts through the host fragment when there is one. A non-activity context needs
        // FLAG_ACTIVITY_NEW_TASK. An address no app can open is only logged.
        try {
            if (host instanceof Fragment) ((Fragment) host).startActivity(intent);
            else if (context instanceof Activity) context.startActivity(intent);
            else context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception ex) {
            AppLog.warn(logTag, "no activity for " + intent + ": " + ex.getMessage());
        }
    }

    private class PageClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Checks run in order: login request, element link, inside page, then everything else
            // to another app, including non-http schemes.
            if (url.startsWith(AUTH_SCHEME)) {
                if (authListener != null && authListener.onResponse(url.substring(AUTH_SCHEME.length()))) {
                    // authPending is set only when the listener handled the request; otherwise the
                    // address is silently dropped.
                    authPending = true;
                }
                return true;
            }
            boolean web = URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url);
            if (LinkMovementFactory.openElementLink(activity, url)) return true;
            // Returning false lets the WebView load the page itself; currentUrl is updated first
            // so Reload and Open in browser use it.
            if (web && (openInApp || isOwnUrl(url))) {
                currentUrl = url;
                return false;
            }
            addLog("external " + url);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            addLog("started " + url);
            // Also catches redirects and history moves, which bypass shouldOverrideUrlLoading.
            currentUrl = url;
            setLoading(true);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            addLog("finished " + url);
            setLoading(false);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Uses the deprecated whole-page overload. It stops the spinner and shows the error
            // code and failing URL.
            setLoading(false);
            showError("Не удалось открыть страницу", description + " (" + errorCode + ")\n" + failingUrl);
        }
    }

    private class ChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage message) {
            // Console output goes to the page log; returning true marks the message as handled.
            addLog("console " + message.messageLevel() + " " + message.sourceId() + ":" + message.lineNumber() + " "
                    + message.message());
            return true;
        }

        @Override
        public void onReceivedTitle(WebView view, String value) {
            // The title is always kept for shownTitle, but it reaches the action bar only outside
            // home page mode, and a fixed title still wins.
            pageTitle = value;
            if (!startPageMode) updateActionBar();
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
            // Only one chooser can wait: the old callback is answered with null before being
            // replaced.
            if (fileCallback != null) fileCallback.onReceiveValue(null);
            fileCallback = callback;
            try {
                // Starting through the fragment sends the result to that fragment, which must pass
                // it to handleActivityResult. On failure the callback is dropped and false tells
                // the WebView that no chooser opened.
                if (host instanceof Fragment) ((Fragment) host).startActivityForResult(params.createIntent(), FILE_CHOOSER_REQUEST);
                else if (context instanceof Activity) ((Activity) context).startActivityForResult(params.createIntent(), FILE_CHOOSER_REQUEST);
                else throw new IllegalStateException("no screen");
                return true;
            } catch (Exception ex) {
                AppLog.warn(logTag, "file chooser: " + ex.getMessage());
                fileCallback = null;
                return false;
            }
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            ArrayList<String> needed = new ArrayList<>();
            for (String resource : request.getResources()) {
                // Video capture maps to CAMERA and audio capture to RECORD_AUDIO. Any other
                // resource denies the whole request at once.
                String permission = PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource) ? Manifest.permission.CAMERA
                        : PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource) ? Manifest.permission.RECORD_AUDIO : null;
                if (permission == null) {
                    request.deny();
                    return;
                }
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    needed.add(permission);
                }
            }
            // Already-granted permissions grant at once. A prompt is shown only from an activity
            // screen outside home page mode, and its answer comes through handlePermissionsResult.
            if (needed.isEmpty()) {
                request.grant(request.getResources());
            } else if (activity != null && !startPageMode) {
                pendingPermission = request;
                ActivityCompat.requestPermissions(activity, needed.toArray(new String[0]), PERMISSION_REQUEST);
            } else {
                request.deny();
            }
        }
    }

    /** Downloads through DownloadManager, with a "go to downloads" panel */
    private class FileDownloads implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long length) {
            // The file name comes from the URL, Content-Disposition and MIME type.
            String name = URLUtil.guessFileName(url, contentDisposition, mimeType);
            addLog("download " + url);
            // Without a downloads panel, the file's address is handed to another app instead of
            // DownloadManager.
            if (downloadsLayout == null) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return;
            }
            try {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setMimeType(mimeType);
                request.addRequestHeader("User-Agent", userAgent);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // Saved in the public Downloads folder, with a notification when it completes.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
                ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
                if (downloadsText != null) downloadsText.setText("Загружается «" + name + "». Перейти к загрузкам");
                downloadsLayout.setVisibility(View.VISIBLE);
            } catch (Exception ex) {
                AppLog.warn(logTag, "download failed: " + ex.getMessage());
                // Any failure to queue the download, including a missing system service, ends in a
                // short toast.
                Toast.makeText(context, "Не удалось скачать файл", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // ── Action bar and menu ─────────────────────────────────────────────

    /**
     * Shows the title (no element) or the element's name, icon and subtitle; a web app has no status
     * icons
     */
    public void bindActionBar(TextView titleView, ImageView photo, ImageView status, ImageView draft, ImageView alarm,
                              ImageView typing, View extra1, View extra2, View extra3, TextView nameView,
                              TextView statusView) {
        barTitleView = titleView;
        barPhoto = photo;
        barNameView = nameView;
        barStatusView = statusView;
        // A web app has no status, draft, alarm or typing marks, so these views are always hidden.
        for (View v : new View[]{status, draft, alarm, typing, extra1, extra2, extra3}) {
            if (v != null) v.setVisibility(View.GONE);
        }
        // A photo tap calls onClick, which shows the element's info.
        if (photo != null) photo.setOnClickListener(this);
        updateActionBar();
    }

    private String shownTitle() {
        // The fixed title wins, then the page's own title, else an empty string.
        return !StringUtils.isEmpty(title) ? title : pageTitle != null ? pageTitle : "";
    }

    private void updateActionBar() {
        if (barNameView != null) {
            String name = titleProvider != null ? titleProvider.getTitle() : null;
            // Name view: the provider's title, then elementName, then shownTitle; a screen without
            // a name view uses the plain title view instead.
            barNameView.setText(!StringUtils.isEmpty(name) ? name : elementName != null ? elementName : shownTitle());
        } else if (barTitleView != null) {
            barTitleView.setText(shownTitle());
        }
        if (barPhoto != null) {
            Drawable icon = iconProvider != null ? iconProvider.getIcon() : null;
            barPhoto.setImageDrawable(icon);
            barPhoto.setVisibility(icon != null ? View.VISIBLE : View.GONE);
        }
        if (barStatusView != null) {
            // The subtitle shows only with statusLikeInActivity; an empty or null subtitle hides
            // the status view.
            String subtitle = statusLikeInActivity && titleProvider != null ? titleProvider.getSubtitle() : null;
            barStatusView.setText(subtitle != null ? subtitle : "");
            barStatusView.setVisibility(StringUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
        }
    }

    /** The page's element is known */
    public boolean isAvailable() {
        return element != null;
    }

    /** A tap on the element in the action bar shows its info */
    @Override
    public void onClick(View v) {
        // Needs both an element and an activity; processOptionClick calls this with a null view.
        if (element != null && activity != null) BaseActivity.showInfo(activity, element);
    }

    public void invalidateOptions() {
        if (activity != null) activity.invalidateOptionsMenu();
    }

    public String getOptionCaption(int optionId) {
        switch (optionId) {
            case OPTION_INFO: return "О сервисе";
            case OPTION_RELOAD: return "Обновить";
            case OPTION_BROWSER: return "Открыть в браузере";
            case OPTION_SEND_LOG: return "Отправить журнал";
        }
        return null;
    }

    public boolean isOptionVisible(int optionId) {
        switch (optionId) {
            case OPTION_INFO: return element != null;
            case OPTION_RELOAD: return webView != null;
            case OPTION_BROWSER: return currentUrl != null;
            case OPTION_SEND_LOG: return canSendLog();
        }
        return false;
    }

    public boolean processOptionClick(int optionId) {
        switch (optionId) {
            case OPTION_INFO:
                onClick(null);
                return true;
            case OPTION_RELOAD:
                // Same rule as the retry button: from the start URL if nothing has loaded yet.
                reload(currentUrl == null);
                return true;
            case OPTION_BROWSER:
                // Opens the shown page in the browser with auth_token removed.
                if (currentUrl != null) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(withoutToken(currentUrl))));
                return true;
            case OPTION_SEND_LOG:
                sendOwnLog();
                return true;
        }
        return false;
    }
}
