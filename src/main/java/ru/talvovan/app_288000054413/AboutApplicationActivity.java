/*
 * Shows the About screen. It loads the layout, hides the technical-info block and hands its
 * widgets to an AboutApplicationPresenter that fills and refreshes them. Messages, activity
 * results and resume events pass through BaseActivity first and then go to the presenter. When no
 * presenter exists, AppLog.logMissing records the skipped call instead.
 */
package ru.talvovan.app_288000054413;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.element.ui.AboutApplicationPresenter;

import model.Element;

import callbacks.ElementCallback;

import app.animation.AppLog;

import text.StringUtils;

import ru.talvovan.app_288000054413.utils.TextViewWithCustomDraw;

public class AboutApplicationActivity extends BaseActivity implements View.OnClickListener {
    private AboutApplicationPresenter presenter;

    /**
     * Static so the key can be read without an instance; getScreenKey returns the same value.
     */
    public static String screenKey() { return "about_application"; }

    @Override public String getScreenKey() { return screenKey(); }

    @Override public void onSetupView() {
        super.onSetupView();

        setScreenTitle(StringUtils.getString(this, R.string.action_about_application));
        updateActionBar();
    }

    //обработка сообщений
    @Override public boolean handleMessage(Message msg) {
        // BaseActivity gets the first chance. A true result ends handling here; otherwise the
        // presenter's answer is returned as is.
        if (super.handleMessage(msg))
            return true;

        if (presenter != null)
            return presenter.handleMessage(msg);
        else
            AppLog.logMissing("aboutApplicationRepresentationController", "handleMessage");

        // Reached only when there is no presenter; the message counts as unhandled.
        return false;
    }

    //результаты работы других активити
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class sees each result first; the presenter then gets the same request code,
        // result code and data.
        super.onActivityResult(requestCode, resultCode, data);

        if (presenter != null)
            presenter.onActivityResult(requestCode, resultCode, data);
        else
            AppLog.logMissing("aboutApplicationRepresentationController", "onActivityResult");
    }

    /**
     * Clicks are ignored; the method only satisfies View.OnClickListener.
     */
    @Override public void onClick(View arg0) { }

    @Override protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about_application);

        TextViewWithCustomDraw appNameTextView = findViewById(R.id.aboutAppInfoName);
        ImageView appDefaultIcon = findViewById(R.id.aboutAppIcon);
        TextViewWithCustomDraw appDescTextView = findViewById(R.id.aboutAppInfoDesc);
        TextViewWithCustomDraw appVersionTextView = findViewById(R.id.aboutAppInfoVersion);
        ImageView appUpgradeImage = findViewById(R.id.aboutAppInfoUpgradeImg);
        TextView appUpgradeText = findViewById(R.id.aboutAppInfoUpgradeText);
        LinearLayout appUpgradeLayout = findViewById(R.id.aboutAppInfoUpgradeLayout);
        ImageView playMarketIconImage = findViewById(R.id.aboutAppInfoUpgradePlayMarketIconImg);
        ImageView appUpgradeFromPlayMarketImage = findViewById(R.id.aboutAppInfoUpgradeFromPlayMarketImg);
        TextView appUpgradeFromPlayMarketText = findViewById(R.id.aboutAppInfoUpgradeFromPlayMarketText);
        LinearLayout appUpgradeFromPlayMarketLayout = findViewById(R.id.aboutAppInfoUpgradeFromPlayMarketLayout);
        ScrollView scrollView = findViewById(R.id.aboutAppScrollView);
        //область для отображения технической информации(скрыта)
        ImageView techInfoLogoImage = findViewById(R.id.aboutAppInfoTechImg);
        //скрытие слоя с технической информацией
        LinearLayout techInfoLayout = findViewById(R.id.aboutAppInfoTechLayout);
        // The technical-info block is hidden at creation; the null check lets a layout without it
        // still load.
        if (techInfoLayout != null) {
            techInfoLayout.setVisibility(View.GONE);
        }
        TextView techInfoTextView = findViewById(R.id.aboutAppInfoTechText);
        //область для отображения технической информации(скрыта)

        presenter = new AboutApplicationPresenter(this,
                new ElementCallback() {
                    // Element actions raised by the presenter are passed on to this activity's
                    // onElementAction with the same element and code.
                    @Override public void onAction(Element element, int code) {
                        AboutApplicationActivity.this.onElementAction(element, code);
                    }
                },
                new AboutApplicationPresenter.ActionListener() {
        });

        // All fourteen views are handed over in one call. Several parameters share a type such as
        // ImageView, so swapping two arguments would still compile but bind the wrong widget.
        presenter.bindViews(appNameTextView, appDefaultIcon, appDescTextView, appVersionTextView, appUpgradeImage, appUpgradeText, appUpgradeLayout,
                scrollView, techInfoLogoImage, techInfoTextView, playMarketIconImage, appUpgradeFromPlayMarketImage, appUpgradeFromPlayMarketText,
                appUpgradeFromPlayMarketLayout);
        // init and then update run only after every view has been handed to the presenter.
        presenter.init();
        presenter.update();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override public void onResume() {
        super.onResume();

        // The presenter resumes after the base class has resumed.
        if (presenter != null)
            presenter.onResume();
        else
            AppLog.logMissing("aboutApplicationRepresentationController", "onResume");
    }

    @Override public void onStart() { super.onStart(); }

    @Override
    public String getLogTag() {
        // Fixed tag this screen returns for logging.
        return "AboutApplicationActivity";
    }
}
