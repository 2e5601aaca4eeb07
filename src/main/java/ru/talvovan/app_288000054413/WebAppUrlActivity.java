/*
 * Shows a web page in an OwnWebView and hands almost all behaviour to one AppUrlWebController.
 * onCreate sets default settings, overrides them from the bundle returned by getParams, and
 * resolves an optional element from a "type:id" string. It then builds the controller with a title
 * provider, an icon provider and an auth listener, passes it the layout's views, and starts it.
 * Back presses, permission and activity results, messages and option-menu queries go to the
 * controller first, falling back to BaseActivity when it declines or is missing. saveParams writes
 * the settings back under the keys onCreate reads.
 */
package ru.talvovan.app_288000054413;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.animation.BrandManager;
import app.animation.BundleUtils;
import app.animation.ContactsEventSender;
import app.animation.ElementNameFormatter;
import app.animation.IconUtils;
import app.animation.JsonUtils;
import app.animation.ServerConfig;
import app.animation.ViewUtils;

import app.element.ui.AppUrlWebController;
import app.element.ui.ElementTabsController;
import controllers.ThemeStyles;

import elements.AppUser;
import elements.ContactSource;
import model.Element;
import model.ElementFactory;

import app.animation.AppLog;
import app.element.ui.AppSettings;

import text.StringUtils;

import java.util.ArrayList;

import org.json.JSONObject;

import ru.talvovan.app_288000054413.utils.OwnWebView;

public class WebAppUrlActivity
        extends BaseActivity

	implements View.OnClickListener
{
    @Override
    public String getDebugDescription()
    {
        // A null element is reported as "no_element"; otherwise its type and id are joined by a
        // colon.
        String elementDesc = (element != null) ? String.format("element=%d:%d", element.getType(), element.getId()) : "no_element";
        // Null strings print as "(null)". The value shown under registerUserActivity is the
        // registerUser field.
        return String.format("WebAppUrlActivity>appTitle=%s;startUrl=%s;needToken=%s;needShowErrorDialog=%s;appElementName=%s;" +
                        "appElementAvatarUrl=%s;element=%s;backIconClose=%s;registerUserActivity=%s;" +
                        "element_captions_like_in_activity=%s;" +
                        "element_status_like_in_activity=%s;",
                StringUtils.nullToDefault(title, "(null)"), StringUtils.nullToDefault(startUrl, "(null)"),
                String.valueOf(needToken), String.valueOf(showErrorAsDialog), StringUtils.nullToDefault(elementName, "(null)"),
                StringUtils.nullToDefault(elementAvatarUrl,"(null)"), elementDesc, String.valueOf(backIsArrow), String.valueOf(registerUser),
                String.valueOf(elementCaptionsLikeInActivity),
                String.valueOf(elementStatusLikeInActivity)
        );
    }

    /**
     * Stays null until onCreate builds it. Every forwarding method therefore checks for null, and
     * most log a warning instead of failing.
     */
    private AppUrlWebController appUrlController;

    /**
     * The fields below first get defaults in onCreate and are then overridden from the bundle.
     * saveParams writes them back under the same keys, so a recreated activity rebuilds the same
     * controller.
     */
    private String title;
    /**
     * Defaults to the server base URL plus a trailing "/".
     */
    private String startUrl;
    private String logTag;
    /**
     * Passed to the controller together with startUrl. An empty string is used when the bundle
     * lacks the key.
     */
    private String ownUrls;
    /**
     * Is false when there is no bundle at all, but true when a bundle exists without the key. Both
     * defaults are set in onCreate.
     */
    private boolean needToken;
    private boolean showErrorAsDialog;
    private String elementName;
    private String elementAvatarUrl;
    /**
     * Built by parseElement. It stays null when no ids were passed or they do not resolve.
     */
    private Element element;
    /**
     * Chooses between the back-arrow and close icons in getNavigationIconName.
     */
    private boolean backIsArrow;
    private boolean elementCaptionsLikeInActivity;
    private boolean elementStatusLikeInActivity;
    /**
     * Feeds isRegisterMode, whose result onCreate stores in the inherited registerUserActivity.
     */
    private boolean registerUser;
    private boolean openInApp = false;

    /**
     * Returns false when the controller has not been created yet, and logs a warning.
     */
    @Override
    public boolean canSendLog()
    {
        boolean bOk = false;
        if (appUrlController != null)
            bOk = appUrlController.canSendLog();
        else
            AppLog.warn("appUrlController", "webAct.ownSendLog");
        return bOk;
    }

    /**
     * Adds the four web options in a fixed order: info, reload, browser, send log. The selectable,
     * required and blocking rules below depend on that order. A null list is ignored.
     */
    @Override
    public void addOptionIds(ArrayList<Integer> lItems)
	{
		if (lItems == null)
            return;

		lItems.add(AppUrlWebController.OPTION_INFO);
		lItems.add(AppUrlWebController.OPTION_RELOAD);
		lItems.add(AppUrlWebController.OPTION_BROWSER);
		lItems.add(AppUrlWebController.OPTION_SEND_LOG);
	}

	/**
	 * A non-null caption from the controller wins. A null caption, or a missing controller, falls
	 * back to the base class.
	 */
	@Override
	public String getOptionCaption(int optionId)
	{
        boolean bSet = false;
        String s = null;
        if (appUrlController != null)
        {
            s = appUrlController.getOptionCaption(optionId);
            if (s != null)
                bSet = true;
        }
        else
            AppLog.warn("appUrlController", "webappurlactivity.getOptionCaptionById");
		if (bSet == true)
			return s;

		return super.getOptionCaption(optionId);
	}

	/**
	 * Only a true answer from the controller is final. A false answer still falls through to
	 * super, so the base class can make an option visible that the controller hides.
	 */
	@Override
	public boolean isOptionVisible(int optionId)
	{
        boolean bSet = false;
        boolean bVisible = false;
        if (appUrlController != null)
        {
            bVisible = appUrlController.isOptionVisible(optionId);
            if (bVisible == true)
                bSet = true;
        }
        else
            AppLog.warn("appUrlController", "webappurlactivity.isOptionVisible");
		if (bSet == true)
			return bVisible;

		return super.isOptionVisible(optionId);
	}

	/**
	 * Only the first visible option in the chain info, reload, browser, send log is selectable.
	 * For example, with info hidden and reload and browser visible, reload is selectable and
	 * browser is not. Hidden or unknown ids give false.
	 */
	public boolean isOptionSelectable(int optionId)
	{
		if (isOptionVisible(optionId) == false)
			return false;
		switch (optionId)
		{
			case AppUrlWebController.OPTION_INFO: 	return true;
			case AppUrlWebController.OPTION_RELOAD: 	return !isOptionVisible(AppUrlWebController.OPTION_INFO);
			case AppUrlWebController.OPTION_BROWSER: 	return !isOptionVisible(AppUrlWebController.OPTION_INFO) &&
                    !isOptionVisible(AppUrlWebController.OPTION_RELOAD);

			case AppUrlWebController.OPTION_SEND_LOG:
			{
                return !isOptionVisible(AppUrlWebController.OPTION_INFO) &&
                        !isOptionVisible(AppUrlWebController.OPTION_RELOAD) &&
                        !isOptionVisible(AppUrlWebController.OPTION_BROWSER);
			}
		}
		return false;
	}

	/**
	 * Marks every visible-chain option after the first as required. Example: if info is visible,
	 * reload, browser and send log all return true. Info itself is never required.
	 */
	public boolean isOptionRequired(int optionId)
	{
		switch (optionId)
		{
			case AppUrlWebController.OPTION_RELOAD: 	return isOptionVisible(AppUrlWebController.OPTION_INFO);
			case AppUrlWebController.OPTION_BROWSER: 	return 	isOptionVisible(AppUrlWebController.OPTION_INFO) ||
                    isOptionVisible(AppUrlWebController.OPTION_RELOAD);

			case AppUrlWebController.OPTION_SEND_LOG:
			{
                return isOptionVisible(AppUrlWebController.OPTION_INFO) ||
                        isOptionVisible(AppUrlWebController.OPTION_RELOAD) ||
                        isOptionVisible(AppUrlWebController.OPTION_BROWSER);
			}
		}
		return false;
	}

	/**
	 * Mirrors isOptionRequired from the other side: an option blocks when any option after it in
	 * the chain is visible. Send log, the last one, never blocks.
	 */
	public boolean isOptionBlocking(int optionId)
	{
		switch (optionId)
		{
			case AppUrlWebController.OPTION_INFO: 	return 	isOptionVisible(AppUrlWebController.OPTION_RELOAD) ||
                    isOptionVisible(AppUrlWebController.OPTION_BROWSER) ||
                    isOptionVisible(AppUrlWebController.OPTION_SEND_LOG);
			case AppUrlWebController.OPTION_RELOAD: 	return 	isOptionVisible(AppUrlWebController.OPTION_BROWSER) ||
                    isOptionVisible(AppUrlWebController.OPTION_SEND_LOG);

			case AppUrlWebController.OPTION_BROWSER: 	return isOptionVisible(AppUrlWebController.OPTION_SEND_LOG);
		}
		return false;
	}

	/**
	 * Returns false when no element is set. Otherwise both the type and the id must match.
	 */
	public boolean isElement(int nType, int nId)
	{
		if (element == null)
			return false;

		return ((element.getType() == nType) && (element.getId() == nId));
	}

	/**
	 * Turns a "type:id" string, as written by saveParams, into an Element. Each failed step
	 * returns null: empty input, a bad separator position, an unknown source, or a non-positive
	 * id.
	 */
	public Element parseElement(String sElementIds)
    {
        if ((sElementIds == null) || (sElementIds.length() == 0))
            return null;

        StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(sElementIds);
        int nIndex = tokenizer.indexOf(':', 0);
        if (nIndex <= 0)
            return null;

        // тип элемента
        ContactSource src = ElementFactory.findSource(nIndex);
        if (src == null)
            return null;

        String sRemainder = tokenizer.remaining();

        // идентификатор элемента
        int nId = StringUtils.parseIntOr(sRemainder, 0);
        if (nId <= 0)
            return null;

        return src.getElement(nId);
    }

	/**
	 * The controller gets the first chance at the back press. The default back behaviour runs only
	 * when it reports the press as unhandled or does not exist.
	 */
	@Override
	public void onBackPressed()
	{
        boolean bOk = false;
        if (appUrlController != null)
            bOk = appUrlController.handleBackPressed();
        else
            AppLog.warn("appUrlController", "webAct.onBackPressed");
		if (bOk == false)
            super.onBackPressed();
	}

	/**
	 * The base class handles the result first, and then the same arrays are forwarded to the
	 * controller.
	 */
	@Override
	public void onRequestPermissionsResult(int nRequestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(nRequestCode, permissions, grantResults);

        if (appUrlController != null)
            appUrlController.handlePermissionsResult(nRequestCode, permissions, grantResults);
        else
            AppLog.warn("appUrlController", "webAct.onRequestPermissionsResult");
	}

	/**
	 * The base class sees the result first, and the controller then receives the same request
	 * code, result code and intent.
	 */
	@Override
	public void onActivityResult(int nRequestCode, int nResultCode, Intent data)
	{
		super.onActivityResult(nRequestCode, nResultCode, data);

        if (appUrlController != null)
            appUrlController.handleActivityResult(nRequestCode, nResultCode, data);
        else
            AppLog.warn("appUrlController", "webAct.onActivityResult");
	}

	/**
	 * The controller only sees messages the base class did not consume. With no controller the
	 * message is reported as unhandled.
	 */
	@Override
	public boolean handleMessage(Message msg) 
	{
		if (super.handleMessage(msg) == true)
			return true;

        boolean bOk = false;
        if (appUrlController != null) {
            bOk = appUrlController.handleMessage(msg);
        }
        else
            AppLog.warn("appUrlController", "webAct.handleMessage");
		return bOk;
	}

	@Override
	public void onClick(View v)
	{
	}

	/**
	 * The order matters here. The layout must be inflated before any findViewById call. The
	 * element is parsed after the name and avatar are read, so they can be applied to it. The
	 * providers are created before the controller because its constructor takes them. start runs
	 * only after init has received the views.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(BaseActivity.getInflater(this).inflate(R.layout.activity_web_app_url, null));

        // Defaults used when getParams returns no bundle.
        title = "Яндекс";
        startUrl = ServerConfig.getBaseUrl() + "/";
        logTag = "WebApp";
        ownUrls = "";
        needToken = false;
        showErrorAsDialog = false;
        elementName = null;
        elementAvatarUrl = null;
        element = null;
        backIsArrow = false;
        registerUser = false;
        elementCaptionsLikeInActivity = false;
        elementStatusLikeInActivity = false;
        openInApp = false;

		Bundle extras = getParams(savedInstanceState);
		if (extras != null)
		{
            title = BundleUtils.getString(extras, "web_app_title_param", title);
            startUrl = BundleUtils.getString(extras, "web_app_start_url_param", startUrl);
            logTag = BundleUtils.getString(extras, "web_app_tag_for_log_param", logTag);
            // Falls back to an empty string rather than the current value.
            ownUrls = BundleUtils.getString(extras, "web_app_own_urls_param", "");
            needToken = BundleUtils.getBoolean(extras, "web_app_need_token_param", true);
            showErrorAsDialog = BundleUtils.getBoolean(extras, "web_app_show_error_as_dialog_param", false);
            elementName = BundleUtils.getString(extras, "web_app_element_name_param", null);
            elementAvatarUrl = BundleUtils.getString(extras, "web_app_element_avatar_url_param", null);
            String sElementIds = BundleUtils.getString(extras, "web_app_element_ids_param", null);
            backIsArrow = BundleUtils.getBoolean(extras, "web_app_back_is_arrow_param", false);
            elementCaptionsLikeInActivity = BundleUtils.getBoolean(extras, "web_app_element_captions_like_in_activity", false);
            elementStatusLikeInActivity = BundleUtils.getBoolean(extras, "web_app_element_status_like_in_activity", false);
            openInApp = BundleUtils.getBoolean(extras, "web_app_open_in_app", false);

            // The passed name and avatar URL overwrite the element's own values, even when they
            // are null.
            element = parseElement(sElementIds);
			if (element != null)
            {
                element.setName(elementName);
                element.setAvatarUrl(elementAvatarUrl);
            }

            registerUser = BundleUtils.getBoolean(extras, "web_app_register_user_param", false);
		}
        // Set whether or not a bundle was present, so it is false when there are no extras.
        registerUserActivity = isRegisterMode();
		
		// поиск стандартных контролов формы
        //
        ProgressBar prBar = (ProgressBar) findViewById(R.id.webAppUrlLoadingProgressBar);
        // Only the progress bar is null-checked. The progress image and the error layout are used
        // directly, so the layout must contain them or onCreate throws a NullPointerException.
        if (prBar != null)
            prBar.setVisibility(View.GONE);

        SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) findViewById(R.id.webAppUrlSwipeRefreshLayout);

        ImageView progressImageView = (ImageView) findViewById(R.id.webAppUrlProgressImageView);
        progressImageView.setVisibility(View.GONE);

        Button btnReload = (Button) findViewById(R.id.webAppUrlBtnReload);

        OwnWebView webView = (OwnWebView) findViewById(R.id.webAppUrlWebView);
        ScrollView webErrorLayout = (ScrollView) findViewById(R.id.webAppUrlWebErrorLayout);
        ImageView webErrorImg = (ImageView) findViewById(R.id.webAppUrlWebErrorImg);
        TextView webErrorCaptionText = (TextView) findViewById(R.id.webAppUrlWebErrorCaptionText);
        TextView webErrorText = (TextView) findViewById(R.id.webAppUrlWebErrorText);
        Button webBtnRetry = (Button) findViewById(R.id.webAppUrlWebBtnRetry);
        Button webBtnNetSettings = (Button) findViewById(R.id.webAppUrlWebBtnNetSettings);
        Button webBtnSendLog = (Button) findViewById(R.id.webAppUrlWebBtnSendLog);

        LinearLayout goToDownloadsLayout = (LinearLayout) findViewById(R.id.webAppUrlGoToDownloadsLayout);
        TextView goToDownloadsText = (TextView) findViewById(R.id.webAppUrlGoToDownloadsText);
        ImageView goToDownloadsClose = (ImageView) findViewById(R.id.webAppUrlGoToDownloadsClose);

        // Hidden at start; the error views are handed to the controller below.
        webErrorLayout.setVisibility(View.GONE);

        //создание и инициализация контроллера
        AppUrlWebController.AuthUrlListener authUrlListener = createAuthListener();
        AppUrlWebController.ElementIconProvider elementIconProvider = createIconProvider();
        // The value of elementCaptionsLikeInActivity picks which of the two title providers is
        // built.
        AppUrlWebController.ElementTitleProvider elementTitleProvider = createTitleProvider(elementCaptionsLikeInActivity);

        appUrlController = new AppUrlWebController(startUrl, ownUrls, logTag, needToken, showErrorAsDialog, title,
                elementName, elementAvatarUrl, element, authUrlListener, elementIconProvider, elementTitleProvider,
                elementStatusLikeInActivity, openInApp);
        appUrlController.init(this, webView, webErrorLayout, webErrorImg, webErrorCaptionText, webErrorText,
                webBtnRetry, webBtnNetSettings, webBtnSendLog, progressImageView, swipeLayout,
                goToDownloadsLayout, goToDownloadsText, goToDownloadsClose,
                false, this, btnReload);
        appUrlController.start();
	}

    /**
     * Forwards the resume to the controller without logging when it is missing, unlike the other
     * callbacks.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if (appUrlController != null)
            appUrlController.onResume();
    }

    /**
     * Writes the same keys that onCreate reads. Null strings are stored as empty strings. Any
     * exception thrown while writing is swallowed, so a partial bundle can result.
     */
    @Override
    public void saveParams(Bundle outState)
    {
        if (outState == null)
            return;

        try {
            BundleUtils.putString(outState, "web_app_title_param", StringUtils.nullToDefault(title, ""));
            BundleUtils.putString(outState, "web_app_start_url_param", StringUtils.nullToDefault(startUrl, ""));
            BundleUtils.putString(outState, "web_app_tag_for_log_param", StringUtils.nullToDefault(logTag, ""));
            BundleUtils.putString(outState, "web_app_own_urls_param", StringUtils.nullToDefault(ownUrls, ""));
            BundleUtils.putBoolean(outState, "web_app_need_token_param", needToken);
            BundleUtils.putBoolean(outState, "web_app_show_error_as_dialog_param", showErrorAsDialog);
            BundleUtils.putString(outState, "web_app_element_name_param", StringUtils.nullToDefault(elementName, ""));
            BundleUtils.putString(outState, "web_app_element_avatar_url_param", StringUtils.nullToDefault(elementAvatarUrl, ""));
            // The element is saved in the "type:id" form that parseElement reads back. When there
            // is no element, the key is not written at all.
            Element el = element;
            if (el != null)
                BundleUtils.putString(outState, "web_app_element_ids_param",
                        String.format("%d:%d", el.getType(), element.getId()));
            BundleUtils.putBoolean(outState, "web_app_back_is_arrow_param", backIsArrow);
            BundleUtils.putBoolean(outState, "web_app_register_user_param", registerUser);
            BundleUtils.putBoolean(outState, "web_app_element_captions_like_in_activity", elementCaptionsLikeInActivity);
            BundleUtils.putBoolean(outState, "web_app_element_status_like_in_activity", elementStatusLikeInActivity);
            BundleUtils.putBoolean(outState, "web_app_open_in_app", openInApp);
        } catch (Exception e) {
        }
    }

    /**
     * Always false, so the second title provider formats the name with ElementNameFormatter rather
     * than using the caption.
     */
    private boolean shouldUseElementLabel()
    {
        return false;
    }

    /**
     * When the action bar is not locked and the element is available, the plain title is replaced
     * by the inflated message-form bar. Its back button, typing image and side panels are hidden,
     * and clicks on the name and side panels go to the controller. The controller is then bound to
     * whichever views exist. Options are invalidated on every call, locked or not.
     */
    @Override
    public void refreshActionBar()
    {
        super.refreshActionBar();
        if (isActionBarLocked() == false)
        {
            ImageView userPhoto = null;
            ImageView userStatus = null;
            ImageView userDraftImg = null;
            ImageView userAlarmImg = null;
            ImageView userTypingImg = null;
            TextView userNameText = null;
            TextView userExStatusText = null;

            // All three action-bar views and an available element are required. Otherwise the user
            // views stay null and the controller is bound to the title view alone.
            if ((isElementAvailable() == true) && (actionBarTitleView != null) && (actionBarCustomLayout != null) && (actionBarView != null))
            {
                actionBarTitleView.setVisibility(View.GONE);
                actionBarCustomLayout.removeAllViews();
                View v = BaseActivity.getInflater(this).inflate(R.layout.msg_form_action_bar_layout, null);
                LinearLayout userClickableLayout = (LinearLayout) v.findViewById(R.id.AppBarUserClickableLayout);
                LinearLayout userLeftLayout = (LinearLayout) v.findViewById(R.id.AppBarUserLeftLayout);
                LinearLayout userRightLayout = (LinearLayout) v.findViewById(R.id.AppBarUserRightLayout);
                ImageButton btnBack = (ImageButton) v.findViewById(R.id.AppBarBackBtn);
                btnBack.setVisibility(View.GONE);

                userPhoto = (ImageView) v.findViewById(R.id.AppBarUserPhoto);
                userStatus = (ImageView) v.findViewById(R.id.AppBarUserStatus);
                userDraftImg = (ImageView) v.findViewById(R.id.AppBarUserDraftImg);
                userAlarmImg = (ImageView) v.findViewById(R.id.AppBarUserAlarmAnimation);
                userTypingImg = (ImageView) v.findViewById(R.id.AppBarUserTypingAnimation);
                userTypingImg.setVisibility(View.GONE);

                userNameText = (TextView) v.findViewById(R.id.AppBarUserName);
                int nStyleIndex = 0;
                ViewUtils.applyTheme(userNameText, this);
                ViewUtils.applyStyle(userNameText, ThemeStyles.getNameStyle());
                // Keeps the theme's typeface family but forces bold.
                nStyleIndex = Typeface.BOLD;
                userNameText.setTypeface(userNameText.getTypeface(), nStyleIndex);
                userNameText.setOnClickListener(appUrlController);

                userExStatusText = (TextView) v.findViewById(R.id.AppBarUserExStatus);
                ViewUtils.applyTheme(userExStatusText, this);
                ViewUtils.applyStyle(userExStatusText, ThemeStyles.getStatusStyle());

                // A 5 dp inset converted to pixels. It pads the bar view on both sides and the
                // custom layout on the left only.
                float densityDiv = (float) 5.0;
                int padding = ViewUtils.dpToPx(densityDiv, this);
                actionBarView.setPadding(padding, 0, padding, 0);

                if (userLeftLayout != null)
                {
                    userLeftLayout.setOnClickListener(appUrlController);
                    userLeftLayout.setVisibility(View.GONE);
                }
                if (userRightLayout != null)
                {
                    userRightLayout.setOnClickListener(appUrlController);
                    userRightLayout.setVisibility(View.GONE);
                }

                actionBarCustomLayout.addView(v);
                actionBarCustomLayout.setVisibility(View.VISIBLE);
                actionBarCustomLayout.setGravity(Gravity.CENTER_VERTICAL);
                actionBarCustomLayout.setPadding(padding, 0, 0, 0);
            }
            if (appUrlController != null)
            {
                // The three null arguments are never supplied by this activity. The user views are
                // null when the custom layout was not built.
                appUrlController.bindActionBar(actionBarTitleView, userPhoto, userStatus, userDraftImg, userAlarmImg,
                        userTypingImg, null, null, null,
                        userNameText, userExStatusText);
            }
            else
                AppLog.warn("appUrlController", "webAct.invalidateActionBarForActivity - init");

            // Switched on whenever the bar is unlocked, even if the custom layout was skipped
            // because the element was unavailable.
            setActionBarCustomMode(true);
        }
        if (appUrlController != null)
            appUrlController.invalidateOptions();
        else
            AppLog.warn("appUrlController", "webAct.invalidateActionBarForActivity - invalidate");
        if (actionBarCustomLayout != null)
        {
            actionBarCustomLayout.requestLayout();
            actionBarCustomLayout.invalidate();
        }
    }

    /**
     * Shows a back arrow when backIsArrow is set and a close icon otherwise.
     */
    @Override
    public String getNavigationIconName()
    {
        if (backIsArrow)
        {
            return "@drawable;vmg_ic_arrow_back";
        }
        else
            return "@drawable;vmg_app_close";
    }

    @Override
    public String getElementKey()
    {
        return elementKeyFor(element);
    }

    /**
     * Example: type 2 and id 7 give "app_url_activity:elem=2:7".
     */
    public static String makeElementKey(int nElementType, int nElementId)
    {
        return (String.format("app_url_activity:elem=%d:%d", nElementType, nElementId));
    }

    /**
     * Without an element the key uses -1 for both parts, so every element-less instance shares one
     * key.
     */
    public static String elementKeyFor(Element element)
    {
        if (element != null)
            return (makeElementKey(element.getType(), element.getId()));
        else
            return makeElementKey(-1, -1);
    }

    /**
     * Returns false when the controller does not exist yet, and logs a warning.
     */
    public boolean isElementAvailable()
    {
        if (appUrlController != null)
            return appUrlController.isAvailable();

        AppLog.warn("appUrlController", "webAct.elementAvailable");
        return false;
    }

    public Element getElement()
    {
        return element;
    }

    /**
     * Both providers read getElement() on each call, so they follow the current element instead of
     * a copy. With true, the title and subtitle come from ElementTabsController. With false, the
     * subtitle is always null. The shouldUseElementLabel() call inside refers to the private
     * no-argument method, not this parameter.
     */
    public AppUrlWebController.ElementTitleProvider createTitleProvider(boolean shouldUseElementLabel)
    {
        AppUrlWebController.ElementTitleProvider provider = null;
        if (shouldUseElementLabel == true)
            provider = new AppUrlWebController.ElementTitleProvider() {
                @Override
                public String getTitle()
                {
                    return ElementTabsController.getElementTitle(getElement());
                }

                @Override
                public String getSubtitle()
                {
                    return ElementTabsController.getHeaderInfo(getElement()).text;
                }
            };
        else
            provider = new AppUrlWebController.ElementTitleProvider() {
                @Override
                public String getTitle()
                {
                    String sName = elementName; // даже если элемент не доступен - формируем заголовок из параметров активити
                    Element el = getElement();
                    if (el != null)
                        sName = (shouldUseElementLabel() == true) ? el.getCaption() : ElementNameFormatter.format(el);

                    return sName;
                }

                @Override
                public String getSubtitle()
                {
                    return null;
                }
            };

        return provider;
    }

    /**
     * Prefers the element's own icon. Only when there is no element, or it has no icon, is the
     * icon loaded from the avatar URL passed in the parameters.
     */
    public AppUrlWebController.ElementIconProvider createIconProvider()
    {
        return new AppUrlWebController.ElementIconProvider()
        {
            @Override
            public Drawable getIcon()
            {
                Drawable dr = null;
                Element el = getElement();
                if (el != null)
                    dr = Element.getIcon(el);
                if (dr == null)
                    dr = IconUtils.loadIcon(elementAvatarUrl);
                return dr;
            }
        };
    }

    /** The page is open to register a user */
    public boolean isRegisterMode()
    {
        // Read once in onCreate to set registerUserActivity.
        return registerUser;
    }

    /**
     * Handles a JSON "auth" request coming from the page. The string is unescaped and parsed, and
     * the action is compared case-insensitively, so "AUTH" also matches. True means the request
     * was consumed. Empty input, a different action, an origin the controller does not accept, and
     * any parse exception all return false.
     */
    public AppUrlWebController.AuthUrlListener createAuthListener()
    {
        return new AppUrlWebController.AuthUrlListener() {
            @Override
            public boolean onResponse(String s)
            {
                if (StringUtils.isEmpty(s))
                    return false;

                String sDecode = StringUtils.unescape(s);
                try {
                    JSONObject objResponse = new JSONObject(sDecode);
                    String sAction = JsonUtils.getString(objResponse, "action", null);
                    if ((sAction == null) || (sAction.toLowerCase().equals("auth") == false))
                        return false;

                    String sOrigin = JsonUtils.getString(objResponse, "origin", null);
                    // the token goes only to the app's own pages, not to any origin the page names
                    if ((sOrigin != null) && (appUrlController != null) && appUrlController.isOwnUrl(sOrigin))
                    {
                        // Slashes are trimmed before the event payload is built from this value.
                        sOrigin = StringUtils.trimSlashes(sOrigin);

                        String sToken = null;
                        // An authorised user gets the session token; otherwise the brand token is
                        // used.
                        if (AppSettings.isAuthorized() == true)
                            sToken = AppLog.getSessionToken();
                        else
                            sToken = BrandManager.getToken();
                        // Still returns true, so the request counts as handled while the no-token
                        // event reports the origin.
                        if (sToken == null)
                        {
                            ContactsEventSender.send(AppUrlWebController.EVENT_AUTH_NO_TOKEN,
                                    0, 0, sOrigin);
                            return true;
                        }
                        else
                        {
                            // иначе подставляем токен как параметр в урл
                            String sNewOrigin = StringUtils.addQueryParam(sOrigin, "auth_token", sToken);
                            ContactsEventSender.send(AppUrlWebController.EVENT_AUTH_URL,
                                    0, 0, sNewOrigin);
                            return true;
                        }
                    }
                } catch (Exception e) {
                }
                return false;
            }
        };
    }

    /**
     * The controller handles the click first, and the base class is tried only when it returns
     * false.
     */
    @Override
    public boolean processOptionClick(int optionId)
    {
        boolean bOk = false;
        if (appUrlController != null)
            bOk = appUrlController.processOptionClick(optionId);
        else
            AppLog.warn("appUrlController", "webappurlactivity.processOptionClick");

        if (bOk == false)
            bOk = super.processOptionClick(optionId);
        return bOk;
    }

    /**
     * The four web options are built from the chain rules above plus canShowOption. Any other id
     * goes to the base class.
     */
    @Override
    public OptionItem createOptionItem(int optionId)
    {
        switch (optionId)
        {
            case AppUrlWebController.OPTION_INFO:
            case AppUrlWebController.OPTION_RELOAD:
            case AppUrlWebController.OPTION_BROWSER:
            case AppUrlWebController.OPTION_SEND_LOG:
            {
                boolean bSelectable = isOptionSelectable(optionId);
                boolean bCanShow = canShowOption(optionId);
                return makeOptionItem(optionId, bSelectable, isOptionRequired(optionId), isOptionBlocking(optionId),
                        null, null, false, false, false, bCanShow);
            }
        }
        return super.createOptionItem(optionId);
    }

    /**
     * The info option can only be shown when the element is an AppUser. Every other option passes
     * this check.
     */
    public boolean canShowOption(int optionId)
    {
        if (optionId == AppUrlWebController.OPTION_INFO)
        {
            if ((element == null) || (element instanceof AppUser == false))
                return false;
        }
        return true;
    }
}
