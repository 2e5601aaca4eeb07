/*
 * Shows a logo and a list of link rows, each row opening its address in WebAppUrlActivity.
 * bindViews inserts the logo view at the top of the inner layout and keeps the layouts; it must
 * run first, since setLogo and updateLinks return early without those views. refresh reads the
 * link list on a background thread and posts it to the main looper, where links is replaced and
 * updateLinks rebuilds the rows, downloading icons. updateLinks(false) redraws the same list using
 * only icons already cached. The loading flag lets only one request run at a time.
 */
package app.element.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.animation.AppLog;
import app.animation.DrawableUtils;
import app.animation.HttpConfigurer;
import app.animation.ImageAttachmentUtils;
import app.animation.ServerConfig;
import app.animation.ViewUtils;
import ru.talvovan.app_288000054413.WebAppUrlActivity;

/**
 * The homepage as links (BrandHomepageFragment): a logo and the server's list of links
 * (GET /api/homepage/links). A link opens in WebAppUrlActivity.
 */
public class HomepageLinksController {

    /**
     * One link row's data; a null iconUrl means the row shows text only.
     */
    private static final class Link {
        final String title;
        final String url;
        final String iconUrl;

        Link(String title, String url, String iconUrl) {
            this.title = title;
            this.url = url;
            this.iconUrl = iconUrl;
        }
    }

    /** Links shown. */
    public int linkCount = 0;

    private Context context;
    private LinearLayout linksLayout;
    private LinearLayout captionsLayout;
    private ImageView logoView;
    private List<Link> links = new ArrayList<>();
    /**
     * Set by refresh and cleared only in its main-thread callback, whether or not the request
     * succeeded.
     */
    private boolean loading = false;

    public void bindViews(Context context, LinearLayout linksLayout, ScrollView scrollView, LinearLayout innerLayout,
                          LinearLayout captionsLayout) {
        this.context = context;
        this.linksLayout = linksLayout;
        this.captionsLayout = captionsLayout;
        logoView = new ImageView(context);
        logoView.setAdjustViewBounds(true);
        logoView.setVisibility(View.GONE);
        int padding = ViewUtils.dpToPx(10, context);
        logoView.setPadding(padding, padding, padding, padding);
        // Index 0 places the logo before every child already in the inner layout; it stays hidden
        // until setLogo gets a bitmap.
        innerLayout.addView(logoView, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /** Logo above the links; null for none. */
    public void setLogo(Bitmap logo) {
        if (logoView == null) return;
        logoView.setImageBitmap(logo);
        logoView.setVisibility(logo != null ? View.VISIBLE : View.GONE);
    }

    /** Asks the server for the links (in the background) and shows them. */
    public void refresh() {
        // A second call while a request is running does nothing, so at most one background request
        // runs at a time.
        if (loading) return;
        loading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<Link> list = new ArrayList<>();
                boolean ok = false;
                try {
                    // Any failure (network, JSON, or a missing "links" array) drops the whole
                    // list, so a partial list is never shown.
                    JSONArray arr = new JSONObject(HttpConfigurer.get(ServerConfig.getBaseUrl() + "/api/homepage/links"))
                            .getJSONArray("links");
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.getJSONObject(i);
                        list.add(new Link(o.optString("title", ""), o.optString("url", ""),
                                o.isNull("icon_url") ? null : o.optString("icon_url")));
                    }
                    ok = true;
                } catch (Exception ex) {
                    AppLog.warn("HOMEPAGE", "links request failed: " + ex.getMessage());
                }
                final boolean received = ok;
                // links is replaced and the rows are rebuilt only on the main thread, so
                // updateLinks never sees the list change while it runs.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        loading = false;
                        // After a failed request the previously shown links stay as they are.
                        if (received) {
                            links = list;
                            updateLinks(true);
                        }
                    }
                });
            }
        }, "homepage-links").start();
    }

    /**
     * Rebuilds the link rows.
     *
     * @param updateIcons true to also fetch icons not yet on the device; false for only those there
     */
    public void updateLinks(boolean updateIcons) {
        if (captionsLayout == null) return;
        // Earlier rows are removed so that a rebuild does not duplicate them.
        captionsLayout.removeAllViews();
        int padding = ViewUtils.dpToPx(10, context);
        for (final Link link : links) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(padding, padding, padding, padding);
            // With no icon address there is no icon; otherwise updateIcons chooses loadBitmap,
            // which may fetch the icon, or loadCached, which only looks on the device.
            Bitmap icon = link.iconUrl == null ? null : updateIcons
                    ? ImageAttachmentUtils.loadBitmap(context, link.iconUrl)
                    : ImageAttachmentUtils.loadCached(context, link.iconUrl);
            if (icon != null) {
                ImageView iconView = new ImageView(context);
                iconView.setImageBitmap(icon);
                DrawableUtils.IconSize size = DrawableUtils.getIconSize();
                // The icon gets the fixed size from DrawableUtils.getIconSize, whatever the
                // bitmap's own size.
                row.addView(iconView, new LinearLayout.LayoutParams(size.width, size.height));
            }
            TextView caption = new TextView(context);
            ViewUtils.setDefaultTextStyle(caption, context);
            caption.setText(link.title);
            caption.setPadding(padding, 0, 0, 0);
            row.addView(caption);
            // Each listener captures its own final link, so a tap opens that row's title and
            // address.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, WebAppUrlActivity.class);
                    intent.putExtra("web_app_title_param", link.title);
                    intent.putExtra("web_app_start_url_param", link.url);
                    intent.putExtra("web_app_tag_for_log_param", "HOMEPAGE");
                    context.startActivity(intent);
                }
            });
            captionsLayout.addView(row);
        }
        linkCount = links.size();
        // Asks for a new layout pass so the outer links layout measures the new rows.
        if (linksLayout != null) linksLayout.requestLayout();
    }
}
