/*
 * WebView subclass whose constructors all apply the same settings. JavaScript and DOM storage are
 * on, and pinch zoom works with no on-screen buttons. Pages are fitted to the view width through
 * the wide viewport, and the app's suffix is appended to the user agent.
 */
package ru.talvovan.app_288000054413.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The WebView of web apps (services and the home page) with the app's settings: JavaScript, DOM
 * storage, zoom without buttons, and the app's mark in the User-Agent that tells pages they are
 * open inside it.
 */
public class OwnWebView extends WebView {

    public static final String USER_AGENT_SUFFIX = " TalvovanApp";

    public OwnWebView(Context context) {
        super(context);
        setup();
    }

    public OwnWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public OwnWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    private void setup() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        // Together with the wide viewport, pages that declare no viewport start zoomed out to fit
        // the view width.
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        String agent = settings.getUserAgentString();
        // The suffix is added at most once, even if the agent already carries it. A null agent
        // becomes just the suffix.
        if (agent == null || !agent.endsWith(USER_AGENT_SUFFIX)) {
            settings.setUserAgentString((agent != null ? agent : "") + USER_AGENT_SUFFIX);
        }
    }
}
