/*
 * Shows the messages page for one element: a "messages not available" caption and a live status
 * panel that can be expanded and collapsed. onCreateView inflates the layout once and keeps it as
 * the cached view, and bindViews reads the element's group and item ids from the arguments or
 * saved state and sets up both views hidden. onResume and configuration changes call
 * updateLiveStatus, which posts one shared task that lays out the panel through LiveStatusAnimator
 * and shows the caption when there is no status. saveViewState writes the element reference back,
 * and the same ids form the screen key.
 */
package app.talvovan.homepage;

import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.animation.AppLog;
import model.Element;
import ru.talvovan.app.AppController;
import ru.talvovan.app_288000054413.R;
import app.element.ui.AppSettings;
import app.animation.BundleUtils;
import utils.LiveStatusAnimator;
import app.animation.ViewUtils;

public class OneElementMessagesFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Both ids stay -1 until bindViews reads an element reference.
     */
    private int elementGroupId = -1;
    private int elementItemId = -1;

    private ScrollView liveStatusScroll;
    private LinearLayout liveStatusLayout;
    private TextView liveStatusText;
    private RelativeLayout liveStatusBtnLayout;
    private ImageView liveStatusBtnImage;
    private LinearLayout noMessagesCaptionLayout;

    private boolean liveStatusExpanded = false;
    private boolean viewsBound = false;

    /**
     * For example, group 3 and item 7 give "3:7=messages".
     */
    public static String buildMessagesKey(int groupId, int itemId) {
        return String.format("%d:%d=messages", groupId, itemId);
    }

    public void bindViews(final View element_messages_main_layout, Bundle savedInstanceState) {
        // Runs once per inflated layout; onCreateView clears viewsBound before binding a new
        // layout, so a reused cached view keeps its bound fields.
        if (viewsBound) return;
        if (element_messages_main_layout == null) {
            return;
        }

        // Reset before reading, so a missing args bundle leaves -1 rather than the ids of an
        // earlier element.
        elementGroupId = -1;
        elementItemId = -1;
        final Bundle args = resolveArgs(savedInstanceState);
        if (args != null) {
            final AppLog.ElementRef element = Element.parseRef(BundleUtils.getString(args, "bundle_param_element", ""));
            elementGroupId = element.groupId;
            elementItemId = element.itemId;
        }

        // "Messages not available" caption, hidden by default.
        final LinearLayout element_mes_no_mes_caption_view_layout =
                element_messages_main_layout.findViewById(R.id.oneElementMessagesNoMessagesCaptionViewLayout);
        final TextView element_mes_no_mes_caption_view =
                element_messages_main_layout.findViewById(R.id.oneElementNoMessagesCaptionView);

        ViewUtils.applyTextStyle(element_mes_no_mes_caption_view, getHostActivity());
        ViewUtils.applyFont(element_mes_no_mes_caption_view, AppSettings.getFont());
        element_mes_no_mes_caption_view.setIncludeFontPadding(false);
        ViewUtils.setDefaultTextStyle(element_mes_no_mes_caption_view, getHostActivity());
        // The padding equals the text size in pixels, so the inset grows with the font; a 42px
        // text gives 42px on every side.
        final int padding = (int) element_mes_no_mes_caption_view.getTextSize();
        element_mes_no_mes_caption_view_layout.setPadding(padding, padding, padding, padding);
        element_mes_no_mes_caption_view_layout.setBackground(null);
        element_mes_no_mes_caption_view.setText("Сообщения недоступны");
        // Stays hidden until the live status task finds no message to show.
        element_mes_no_mes_caption_view_layout.setVisibility(View.GONE);
        noMessagesCaptionLayout = element_mes_no_mes_caption_view_layout;

        // Live status panel.
        liveStatusScroll = element_messages_main_layout.findViewById(R.id.oneElementMessagesLiveStatusScrollView);
        liveStatusLayout = element_messages_main_layout.findViewById(R.id.oneElementMessagesLiveStatusLayout);
        liveStatusText = element_messages_main_layout.findViewById(R.id.oneElementMessagesLiveStatusText);
        // Called without a null check, so the layout must contain this text view.
        liveStatusText.setLetterSpacing(0f);
        liveStatusBtnLayout = element_messages_main_layout.findViewById(R.id.oneElementMessagesLiveStatusBtnLayout);
        liveStatusBtnImage = element_messages_main_layout.findViewById(R.id.oneElementMessagesLiveStatusBtnImg);
        if (liveStatusLayout != null) {
            liveStatusLayout.setVisibility(View.GONE);
        }

        viewsBound = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call inflates; later calls call detachView and then return the same
        // cached view.
        if (getCachedView() == null) {
            final View element_messages_main_layout = inflater.inflate(R.layout.one_element_messages_fragment_layout, container, false);
            viewsBound = false;
            setCachedView(element_messages_main_layout);

            // Views accessible after valid layout inflation.
            bindViews(element_messages_main_layout, savedInstanceState);
        } else {
            detachView();
        }

        return getCachedView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        updateLiveStatus();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final String appTag = "OEMF";
        // The inner call runs first with 0L, and its result becomes the second argument of the
        // outer call.
        AppLog.logTimestamp(appTag + ".onActivityCreated<",
                AppLog.logTimestamp(appTag + ".onActivityCreated>",
                        0L));
    }

    @Override
    public void onStart() {
        super.onStart();
        notifyText(getTag());
    }

    @Override
    public void onResume() {
        super.onResume();
        notifyText(getTag());
        // The panel is refreshed each time the fragment returns to the foreground.
        updateLiveStatus();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing the flag makes the panel start collapsed the next time it is shown.
        liveStatusExpanded = false;
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void saveViewState(Bundle outState) {
        // Any exception from building or storing the reference is dropped, so saving state does
        // not fail the caller.
        if (outState == null) return;
        try {
            BundleUtils.putString(outState, "bundle_param_element", Element.buildRef(elementGroupId, elementItemId));
        } catch (Exception ignored) {
        }
    }

    private String getLiveStatusMessage() {
        return null;
    }

    @Override
    public String getScreenName() {
        // This uses the same key format as buildMessagesKey.
        return buildMessagesKey(elementGroupId, elementItemId);
    }

    @Override
    public String describe() {
        // For example, group 3 and item 7 give "OneElementMessagesFragment>element=3:7".
        return String.format("OneElementMessagesFragment>%s",
                String.format("element=%d:%d", elementGroupId, elementItemId));
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class gets the first chance; this fragment then returns false for every
        // message.
        boolean handled = super.handleMessage(msg);
        if (handled) return true;

        final int what = msg.what;

        return false;
    }

    /**
     * The task is created on the first update and reused afterwards, so the toggle listener and
     * later posts run the same task.
     */
    public Runnable updateLiveStatusTask = null;

    private void updateLiveStatus() {
        if (updateLiveStatusTask == null)
            updateLiveStatusTask = new Runnable() {
                @Override
                public void run() {
                    final String liveStatus = getLiveStatusMessage();
                    // 10dp converted to pixels for the current context is passed to the animator.
                    final int ldp = ViewUtils.dpToPx(10.0F, getContext());
                    final Point windowSize = getWindowSize();
                    // The panel gets the full window width and half the window height; the current
                    // expanded state goes in, and the result's state replaces it.
                    final LiveStatusAnimator.Result lsa = LiveStatusAnimator.apply (
                            liveStatusScroll, liveStatusLayout, liveStatusText, liveStatusBtnLayout, liveStatusBtnImage,
                            liveStatus == null? null: new SpannableStringBuilder(liveStatus),
                            /*anyLanguageSplitToLines=*/true,
                            windowSize.x, windowSize.y/2, ldp,
                            liveStatusExpanded, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // A tap flips the state and runs the whole update again with
                                    // it.
                                    liveStatusExpanded = !liveStatusExpanded;
                                    updateLiveStatus();
                                }
                            });
                    liveStatusExpanded = lsa.expanded;
                    // Without a live status the page has nothing to show but the caption.
                    noMessagesCaptionLayout.setVisibility(liveStatus == null ? View.VISIBLE : View.GONE);
                    // A reset overrides lsa.expanded, so the next run starts collapsed.
                    if (lsa.reset) {
                        liveStatusExpanded = false;
                    }
                }
            };;

        // The task is posted to the panel's view queue so it runs after the current UI work; if
        // the panel view was not found, no update is scheduled.
        if (liveStatusLayout != null) {
            liveStatusLayout.post(new Runnable() {
                @Override
                public void run() {
                    AppController.runWithFragment(OneElementMessagesFragment.this, updateLiveStatusTask);
                }
            });
        }
    }
}
