/*
 * Shows a read-only text with the app version, device, server address, user id and local database
 * description. Below it is a button that opens FontTestActivity as a child screen. The text is
 * built once in onCreate and is not refreshed while the screen stays open.
 */
package ru.talvovan.app_288000054413;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.animation.AuthSession;
import app.animation.ServerConfig;
import app.data.Database;
import ru.talvovan.app_288000054413.utils.VersionChecker;

/**
 * Technical information of the installation (version, device, server, account, local base), opened from the
 * settings; its button opens the font lab (FontTestActivity).
 */
public class TechInfoActivity extends BaseActivity
{
    /** The text the screen shows */
    public static String techInfo()
    {
        // Every part is read when this is called. A null value, such as a user id or URL that
        // isn't set, prints as "null" through string concatenation.
        return "Версия: " + VersionChecker.getAppVersion() + "\nУстройство: " + Build.MANUFACTURER + " " + Build.MODEL
                + ", Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\nСервер: " + ServerConfig.getBaseUrl()
                + "\nПользователь: " + AuthSession.getUserId() + "\nБаза: " + Database.describe();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The views are built in code. The ScrollView wraps the whole column, so both a long text
        // and the button stay reachable on a small screen.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        text.setId(R.id.techInfoText);
        text.setText(techInfo());
        layout.addView(text);
        Button fonts = new Button(this);
        fonts.setId(R.id.techInfoFontTestBtn);
        fonts.setText(R.string.action_font_tests);
        // The click starts the font screen through BaseActivity's child-activity helper, using
        // this screen as the parent and "tia:font_test" as its key.
        fonts.setOnClickListener(v -> startChildActivity(this, new Intent(this, FontTestActivity.class), "tia:font_test"));
        layout.addView(fonts);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);
        setContentView(scroll);
        setTitleText("Техническая информация");
    }
}
