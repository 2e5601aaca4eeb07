/*
 * Builds and shows one modal dialog that asks the user to confirm joining or leaving a named
 * entity, with an optional subscription checkbox, and passes the choice to a JoinActionListener.
 * Only one dialog is tracked at a time: it lives in a static field that each show call clears
 * first and that the confirm, cancel and close handlers reset to null through dismissDialog. The
 * confirm button reports the checkbox state and then closes the dialog. Cancel and close only
 * dismiss.
 */
package app.animation;

import core.DialogFactory;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import ru.talvovan.app_288000054413.R;

import app.element.ui.AppSettings;
import text.StringUtils;
import ru.talvovan.app_288000054413.BaseActivity;
import common.BackgroundUtils;

public class EntityJoinActionDialog {
    public interface JoinActionListener {
        /**
         * Called only from the confirm button; subscribe is the checkbox state at that moment.
         */
        void onJoinAction(boolean subscribe);
    }

    /**
     * Static handle shared by every call; null whenever no dialog is tracked.
     */
    private static Dialog dialog = null;
    /**
     * Recomputed from the app font setting on each show and reused for the entity name and the
     * checkbox.
     */
    private static float textSize = 0.0f;

    /**
     * Closes the tracked dialog through BaseActivity and clears the reference so the next show
     * starts fresh.
     */
    public static void dismissDialog() {
        BaseActivity.dismissDialog(dialog);
        dialog = null;
    }
    public static void showEntityJoinActionDialog(final AppCompatActivity activity, String entityName, boolean join, final boolean subscribed, final JoinActionListener joinActionListener) {
        try {
            // The previous dialog is closed before validation, so even a rejected call leaves no
            // dialog open.
            dismissDialog();
            // A null activity or an empty entity name logs a warning and shows nothing.
            if (activity == null || StringUtils.isEmpty(entityName)) {
                AppLog.warn("BEJOINACTION", "showNimbusEntityJoinActionDialog no context or bad user");
                return;
            }
            RelativeLayout relativeLayout = (RelativeLayout)
                    BaseActivity.getInflater(activity).inflate(
                            R.layout.talvovan_entity_join_action_dialog_layout,
                            null);
            // The static reference points at the new dialog before it is configured, so every
            // dismissDialog call from here on targets it.
            dialog = DialogFactory.createDialog(activity, relativeLayout);
            dialog.requestWindowFeature(1);
            float fontSize = AppSettings.getFontSize();
            textSize = ViewUtils.scaleTextSize((int) fontSize);
            // Each of the four sections gets its own nine-patch background. The caption gets 15 dp
            // of bottom padding and the middle part 10 dp of side padding, both converted to
            // pixels for this activity.
            BackgroundUtils.setBackground(
                    (LinearLayout) relativeLayout.findViewById(R.id.talvovanEntityJoinActionDialogTopPart),
                    (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.mipmap.login_top));
            int p = ViewUtils.dpToPx(15.0f, activity);
            View captionView = relativeLayout.findViewById(R.id.talvovanEntityJoinActionDialogCaptionLayout);
            LinearLayout linearLayout = (LinearLayout) captionView;
            BackgroundUtils.setBackground(linearLayout, (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.mipmap.login_top_content));
            linearLayout.setPadding(0, 0, 0, p);
            int p2 = ViewUtils.dpToPx(10.0f, activity);
            View middleView = relativeLayout.findViewById(R.id.talvovanEntityJoinActionDialogMiddlePart);
            LinearLayout linearLayout2 = (LinearLayout) middleView;
            BackgroundUtils.setBackground(linearLayout2, (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.mipmap.login_bottom_content));
            linearLayout2.setPadding(p2, 0, p2, 0);
            BackgroundUtils.setBackground(
                    (LinearLayout) relativeLayout.findViewById(R.id.talvovanEntityJoinActionDialogBottomPart),
                    (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.mipmap.login_bottom));
            TextView captionText = (TextView) relativeLayout.findViewById(R.id.talvovanEntityJoinActionDialogCaptionText);
            ViewUtils.applyCaptionFont(captionText, activity);
            captionText.setSingleLine(true);
            captionText.setEllipsize(TextUtils.TruncateAt.END);
            // The join flag picks which of the two fixed caption strings is shown.
            captionText.setText(join ? "Вступить" : "Покинуть");
            TextView typeCaptionText = (TextView) relativeLayout.findViewById(R.id.talvovanEntityJoinActionDialogTypeCaptionText);
            float f = textSize;
            ViewUtils.applyFontWithSize(typeCaptionText, activity, f);
            typeCaptionText.setText(entityName);
            // The subscription option is shown only when it would change something
            boolean showSubscription = false;
            // Join while not subscribed shows the checkbox. Leave while subscribed also shows it.
            // Join while already subscribed, or leave while not subscribed, hides it.
            if (join) {
                if (!subscribed) {
                    showSubscription = true;
                }
            } else if (subscribed) {
                showSubscription = true;
            }
            ((LinearLayout) relativeLayout.findViewById(R.id.talvovanEntityJoinActionSubscriptionLayout)).setVisibility(showSubscription ? View.VISIBLE : View.GONE);
            final CheckBox checkBox = (CheckBox) relativeLayout.findViewById(R.id.talvovanEntityJoinActionSubscriptionCheckBox);
            ViewUtils.applyFont(checkBox, activity);
            ViewUtils.setTextSize(checkBox, textSize);
            checkBox.setText(join ? "Подписаться на канал" : "Оставить подписку на канал");
            // The checkbox starts at the current subscription state, so confirming with the
            // checkbox hidden reports that state unchanged.
            checkBox.setChecked(subscribed);
            ((ImageButton) relativeLayout.findViewById(R.id.talvovanEntityJoinActionDialogBtnOk)).setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View view) {
                    boolean subscribe;
                    // With no listener, confirm only closes the dialog. If the checkbox reference
                    // is null, the original subscribed value is reported.
                    JoinActionListener listener = joinActionListener;
                    if (listener != null) {
                        CheckBox checkBox2 = checkBox;
                        if (checkBox2 != null) {
                            subscribe = checkBox2.isChecked();
                        } else {
                            subscribe = subscribed;
                        }
                        listener.onJoinAction(subscribe);
                    }
                    // Runs after the callback, so the static dialog is still set while the
                    // listener executes.
                    dismissDialog();
                }
            });
            // One handler serves both the cancel button and the caption close button; neither
            // calls the JoinActionListener.
            View.OnClickListener cancelClickListener = new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View view) {
                    dismissDialog();
                }
            };
            ((ImageButton) relativeLayout.findViewById(R.id.talvovanEntityJoinActionDialogBtnCancel)).setOnClickListener(cancelClickListener);
            ((ImageButton) relativeLayout.findViewById(R.id.talvovanEntityJoinActionDialogCaptionBtnClose)).setOnClickListener(cancelClickListener);
            // Window background and layout are set just before the dialog is shown.
            Window window = dialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.setLayout(-1, -2);
            dialog.show();
        } catch (Exception e) {
            // Any exception during setup is logged and swallowed, so callers never see it thrown.
            AppLog.logError(e);
            AppLog.warn("BEJOINACTION", "showNimbusEntityJoinActionDialog exception");
        }
    }
}
