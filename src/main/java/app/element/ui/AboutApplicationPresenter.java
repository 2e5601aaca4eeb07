/*
 * Drives the about screen. bindViews stores the views. init fills the texts, sets the listeners
 * and calls VersionChecker.checkForUpdate. update redraws the upgrade row, both from onResume and
 * when handleMessage gets EVENT_VERSION_INFO. bindViews must run before init and update, because
 * both use the stored views. A tap on the bottom logo fills the tech info text and makes its
 * parent container visible.
 */
package app.element.ui;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import callbacks.ElementCallback;
import ru.talvovan.app_288000054413.BaseActivity;
import ru.talvovan.app_288000054413.R;
import ru.talvovan.app_288000054413.TechInfoActivity;
import ru.talvovan.app_288000054413.utils.VersionChecker;

/**
 * The about screen: the app's name, icon, description and version (with its build date); the upgrade row when the
 * server holds a newer version (VersionChecker), which opens the update dialog; a tap on the logo at the bottom shows
 * the hidden tech info.
 */
public class AboutApplicationPresenter
{
    /** What the screen is told besides element actions (nothing yet) */
    public interface ActionListener
    {
    }

    /** ContactsEventSender event: the version info came (VersionChecker) */
    public static final int EVENT_VERSION_INFO = 189;

    private final BaseActivity activity;
    private final ElementCallback elementCallback;
    private final ActionListener actionListener;
    private TextView nameView, descView, versionView, upgradeText, techInfoText;
    private ImageView iconView, techInfoLogo;
    private LinearLayout upgradeLayout;

    /**
     * elementCallback and actionListener are only stored here.
     */
    public AboutApplicationPresenter(BaseActivity activity, ElementCallback elementCallback, ActionListener actionListener)
    {
        this.activity = activity;
        this.elementCallback = elementCallback;
        this.actionListener = actionListener;
    }

    public void bindViews(TextView appName, ImageView appIcon, TextView appDesc, TextView appVersion, ImageView upgradeImage,
                          TextView upgradeText, LinearLayout upgradeLayout, ScrollView scrollView, ImageView techInfoLogo,
                          TextView techInfoText, ImageView playMarketIcon, ImageView upgradeFromPlayMarketImage,
                          TextView upgradeFromPlayMarketText, LinearLayout upgradeFromPlayMarketLayout)
    {
        // Only the views that init and update later use are kept.
        this.nameView = appName;
        this.iconView = appIcon;
        this.descView = appDesc;
        this.versionView = appVersion;
        this.upgradeText = upgradeText;
        this.upgradeLayout = upgradeLayout;
        this.techInfoLogo = techInfoLogo;
        this.techInfoText = techInfoText;
        // the app is installed from the server's file, not from a store
        upgradeFromPlayMarketLayout.setVisibility(View.GONE);
    }

    /** Fills the fixed parts and asks the server for its version */
    public void init()
    {
        nameView.setText(R.string.app_name);
        iconView.setImageResource(R.drawable.talvovan_about);
        descView.setText("Контакты и группы, сообщения, каналы, пометки и напоминания");
        // getBuildTime is passed to Date as milliseconds and printed as day.month.year with
        // Locale.ROOT.
        versionView.setText(String.format("Версия %s от %s", VersionChecker.getAppVersion(),
                new SimpleDateFormat("dd.MM.yyyy", Locale.ROOT).format(new Date(VersionChecker.getBuildTime()))));
        // The row stays hidden until update finds a newer version, so the dialog opens only then.
        upgradeLayout.setOnClickListener(v -> VersionChecker.showUpdateDialog(activity));
        techInfoLogo.setImageResource(R.drawable.talvovan_about);
        techInfoLogo.setOnClickListener(v -> {
            // The parent of techInfoText is made visible, not the text view, so the text must sit
            // in its own container in the layout.
            techInfoText.setText(TechInfoActivity.techInfo());
            ((View) techInfoText.getParent()).setVisibility(View.VISIBLE);
        });
        // Until EVENT_VERSION_INFO arrives, update shows the row only if VersionChecker already
        // holds a newer version.
        VersionChecker.checkForUpdate(activity);
    }

    /** The upgrade row shows while the server's version is newer */
    public void update()
    {
        // A diff above 0 counts as newer; 0 or below hides the row.
        boolean newer = VersionChecker.getUpdateDiff() > 0;
        upgradeLayout.setVisibility(newer ? View.VISIBLE : View.GONE);
        if (newer)
            upgradeText.setText(String.format("Доступна версия %s - обновить", VersionChecker.serverVersion));
    }

    public boolean handleMessage(Message msg)
    {
        if (msg.what == EVENT_VERSION_INFO)
            update();
        // Returns false even after handling, so the event still reaches other handlers.
        return false;
    }

    /** The screens it opens (the installer) return nothing it waits for */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    public void onResume()
    {
        // Re-reads the version state each time the screen comes back.
        update();
    }
}
