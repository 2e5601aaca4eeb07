/*
 * Shows a modal message dialog built from a DialogConfig, with a caption, a scrollable message, an
 * optional "do not show again" checkbox, an optional send-report link with a spinner and one
 * button per configured id, and reports the clicked id, or -1 on close or cancel, to a
 * ConfirmListener. showDialog builds it as a Dialog on the caller's activity, while onCreate
 * builds an AlertDialog version when this class runs as its own activity. Both paths share static
 * fields for the current dialog, its data, its listener, the hosting activity and the registered
 * spinner views, so only one dialog is tracked at a time and showDialog resets the old one before
 * it fills them.
 */
package ru.talvovan.app_288000054413;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import app.animation.AnimatorRegistry;
import app.animation.AppLog;
import app.element.ui.AppSettings;
import core.DialogFactory;
import app.animation.DrawableUtils;
import app.animation.IniStorage;
import app.animation.ScreenUtils;
import app.animation.ViewUtils;
import ru.talvovan.app_288000054413.utils.DialogConfig;

public class DialogActivity extends BaseActivity implements DialogInterface.OnCancelListener, View.OnClickListener
{
	/**
	 * Hosting instance while the activity path is active; set in onCreate and cleared by
	 * closeDialog, onClick and onDestroy.
	 */
	private static DialogActivity sActivity = null;
	/**
	 * Data of the dialog being shown; its title, message and buttons feed both build paths and it
	 * is passed back to the listener with the result.
	 */
	private static DialogConfig sDialogData = null;
	/**
	 * Dialog currently on screen, set only after show() so resetDialog and onDestroy can dismiss
	 * it.
	 */
	private static Dialog sDialog = null;
	/**
	 * Receives the clicked button id, or -1 when the dialog is closed without a choice.
	 */
	private static DialogConfig.ConfirmListener sResultListener = null;
	/**
	 * Spinner views registered for animation, released and dropped on reset and on dismiss;
	 * created lazily when the send-report link exists.
	 */
	private static HashMap<Integer, HashSet<Object>> sRequestMap = null;


	/**
	 * Activity-path close: reports -1 to the listener before finishing the hosting activity; does
	 * nothing when no activity is recorded.
	 */
	public static void closeDialog()
	{
		if (sActivity == null)
			return;
		if (sResultListener != null) { sResultListener.onResult(sDialogData, -1); }
		final Activity localActivity = sActivity;
		if (localActivity != null)
		{
			localActivity.finish();
			sActivity = null;
		}
	}

	/**
	 * Dismisses the tracked dialog, reports -1 only if a dialog was showing, then clears all
	 * shared state so the next showDialog starts empty.
	 */
	public static void resetDialog()
	{
		if (sDialog != null)
		{
			dismissSafely(sDialog);
			if (sResultListener != null) { sResultListener.onResult(sDialogData, -1); }
		}
		releaseAnimatedViews(sRequestMap, "closeDlg");
		sRequestMap = null;
		sDialog = null;
		sDialogData = null;
		sResultListener = null;
	}

	/**
	 * Builds and shows the dialog on the given activity; the listener later gets a button id, or
	 * -1 from the close button, back press or a later resetDialog.
	 */
	public static void showDialog(AppCompatActivity localContext, DialogConfig dlgData, DialogConfig.ConfirmListener confirmListener, boolean showSendLogsOption)
	{
		// the settings' "show report dialog" switches the report offer off
		showSendLogsOption = showSendLogsOption && AppSettings.isShowReportDialog();
		// Resetting first gives any previous dialog its -1 result and dismisses it before the
		// shared fields are overwritten.
		resetDialog();
		if (!isActivityAlive(localContext))
		{
			AppLog.logWarning("DIALOG", "no activity/finishing!!!");
			return;
		}
		sDialogData = dlgData;
		sResultListener = confirmListener;
		LayoutInflater mInflater = getInflater(localContext);
		final View dlgView = mInflater.inflate(R.layout.activity_dialog_layout, null);
		LinearLayout mTopLayout = (LinearLayout) dlgView.findViewById(R.id.globalDialogTopLayout);
		LinearLayout mTopCaptionLayout = (LinearLayout) dlgView.findViewById(R.id.globalDialogTopCaptionLayout);
		LinearLayout mMiddleLayout = (LinearLayout) dlgView.findViewById(R.id.globalDialogMiddlePartLayout);
		LinearLayout mBottomLayout = (LinearLayout) dlgView.findViewById(R.id.globalDialogBottomLayout);
		ViewUtils.setBackground(mTopLayout, (NinePatchDrawable) DrawableUtils.getDrawable(localContext, R.mipmap.login_top));
		int padding = ViewUtils.dpToPx(15f, localContext);
		ViewUtils.setBackground(mTopCaptionLayout, (NinePatchDrawable) DrawableUtils.getDrawable(localContext, R.mipmap.login_top_content));
		mTopCaptionLayout.setPadding(0, 0, 0, padding);
		padding = ViewUtils.dpToPx(15f, localContext);
		ViewUtils.setBackground(mMiddleLayout, (NinePatchDrawable) DrawableUtils.getDrawable(localContext, R.mipmap.login_bottom_content));
		mMiddleLayout.setPadding(padding, 0, padding, 0);
		ViewUtils.setBackground(mBottomLayout, (NinePatchDrawable) DrawableUtils.getDrawable(localContext, R.mipmap.login_bottom));
		TextView globalDialogCaptionText = (TextView) dlgView.findViewById(R.id.globalDialogCaptionText);
		if (globalDialogCaptionText != null)
		{
			ViewUtils.applyFont(globalDialogCaptionText);
			globalDialogCaptionText.setText(sDialogData.title);
		}
        final LinearLayout doNotShowAgainLayout = (LinearLayout) dlgView.findViewById(R.id.globalDialogDoNotShowAgainLayout);
        final CheckBox doNotShowAgainCheckBox = (CheckBox) dlgView.findViewById(R.id.globalDialogDoNotShowAgainCheckbox);
        if( doNotShowAgainLayout != null )
        {
            final boolean enabled = sDialogData.hasDoNotShowAgain();
            if(enabled)
            {
                ViewUtils.applyFont(doNotShowAgainCheckBox);
                // The stored flag is the negation of the checkbox, so a checked box writes false
                // under the config's section and key.
                doNotShowAgainCheckBox.setOnClickListener(new View.OnClickListener(){    @Override public void onClick(View v) {
                    if (sDialogData != null)
                        IniStorage.putBoolean(sDialogData.getSettingsSection(), sDialogData.getSettingsKey(), !doNotShowAgainCheckBox.isChecked(), true);
                }});
            }
            doNotShowAgainLayout.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
		final float titleTextSize = globalDialogCaptionText.getTextSize();
		TextView msgText = (TextView) dlgView.findViewById(R.id.globalDialogMsgText);
		if (msgText != null)
		{
			ViewUtils.applyFont(msgText);
			msgText.setText(sDialogData.message);
			msgText.setMovementMethod(new ScrollingMovementMethod());
		}
        String logInfo = null;
        if( showSendLogsOption )
        {
            // The logged title and message text is also the text sent with a report, e.g. title
            // "A" and message "B" give "A" -> "B" with the quotes.
            logInfo = sDialogData != null ? String.format("\"%s\" -> \"%s\"", sDialogData.title, sDialogData.message) : "(empty)";
            AppLog.logMessage("ERRORDLG", logInfo);
        }
        TextView globalDialogSendLogs = (TextView) dlgView.findViewById(R.id.globalDialogSendLogs);
        RelativeLayout globalDialogSendLogsImgLay = (RelativeLayout) dlgView.findViewById(R.id.globalDialogSendLogsImgLay);
        ImageView globalDialogSendLogsImg = (ImageView) dlgView.findViewById(R.id.globalDialogSendLogsImg);
        if( globalDialogSendLogs != null )
        {
            ViewUtils.applyFont(globalDialogSendLogs);
            // The link's measured height sets the square size of the spinner image so the two line
            // up.
            globalDialogSendLogs.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            final int imgSize = globalDialogSendLogs.getMeasuredHeight();
            // The preloader drawable is copied and mutated so this image's animation state is not
            // shared with other users of the same drawable.
            ViewUtils.setBackground(globalDialogSendLogsImg, DrawableUtils.findDrawable("@drawable;vmg_preloader").getConstantState().newDrawable().mutate());
            DrawableUtils.setViewSize(globalDialogSendLogsImg, imgSize, imgSize);
            AnimatorRegistry.updateTarget(AnimatorRegistry.SPINNER, globalDialogSendLogsImg, true, "sendLogsProgress", null);
            if (sRequestMap == null) sRequestMap = new HashMap<>();
            registerAnimatedView(AnimatorRegistry.SPINNER, globalDialogSendLogsImg, true, sRequestMap);
        }
        // The spinner starts hidden; setLogsSendingState swaps it with the link while a report is
        // being sent.
        if( globalDialogSendLogsImgLay != null )
            globalDialogSendLogsImgLay.setVisibility(View.GONE);
        if( globalDialogSendLogs != null )
        {
            globalDialogSendLogs.setVisibility(showSendLogsOption ? View.VISIBLE : View.GONE);
            // Underlined HTML label so the link reads as clickable.
            globalDialogSendLogs.setText(Html.fromHtml("<u>Отправить отчет</u>"));
            globalDialogSendLogs.setOnClickListener(new SendLogsListener(localContext, logInfo, globalDialogSendLogs, globalDialogSendLogsImgLay));
        }
		final ImageButton mBtnCancel = (ImageButton) dlgView.findViewById(R.id.globalDialogCaptionBtnClose);
		// The close button goes through resetDialog, so the listener sees -1.
		mBtnCancel.setOnClickListener(new View.OnClickListener() {    @Override public void onClick(View v) { resetDialog(); }});
		final LinearLayout mBtnsLayout = (LinearLayout) dlgView.findViewById(R.id.globalDialogButtonsLayout);
		final Point ptScreenSize = ScreenUtils.getDisplaySize(localContext);
		// The smaller screen side is used, so the button row gets the same width in portrait and
		// landscape.
		int screenWidth = Math.min(ptScreenSize.x, ptScreenSize.y);
		// Two 25dp side margins plus the theme's dialogPreferredPadding, which resolves to 0 if
		// the theme lacks it.
		int paddings = ViewUtils.dpToPx(25f, localContext) * 2 + resolveDimenAttr(localContext, R.attr.dialogPreferredPadding);
		int availableWidth = screenWidth - paddings;
		HashMap<Integer, String> buttons = sDialogData.getButtons();
		if (buttons != null && buttons.size() > 0 && mBtnsLayout != null)
		{
			int buttonWidth = 0;
			final int numButtons = buttons.size();
			final int extraSpace = ViewUtils.dpToPx(10f, localContext);
			// Integer share of the width per button, e.g. 900px for 3 buttons gives 300px each.
			buttonWidth = availableWidth / buttons.size();
			int buttonTextWidth = 0;
			final ArrayList<TextView> arrButtons = new ArrayList<>();
            for (Map.Entry<Integer, String> entry : buttons.entrySet())
            {
                int btnId = entry.getKey();
                String btnName = entry.getValue();
                TextView btn = new TextView(localContext);
                // Each button starts from the rounded background and is then given its own mutated
                // copy tinted with the color DialogConfig assigns to its id.
                final Drawable bkgDrawable = DrawableUtils.getDrawable(localContext, R.drawable.dialog_btn_rounded);
                if (bkgDrawable != null)
                {
					final Drawable bkgCopy = bkgDrawable;
					ViewUtils.setBackground(btn, bkgCopy);
					// Button text uses the caption's pixel size so buttons and title match.
					btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
                    // Tint a private copy so buttons don't share one background state
                    Drawable bkgGradientDrawable = btn.getBackground().getConstantState().newDrawable().mutate();
                    ((GradientDrawable) bkgGradientDrawable).setColor(DialogConfig.getButtonColor(btnId));
                    ViewUtils.setBackground(btn, bkgGradientDrawable);
                }
                btn.setGravity(Gravity.CENTER);
                int btnPadding = ViewUtils.dpToPx(15f, localContext);
                int btnPaddingVert = ViewUtils.dpToPx(5f, localContext);
                btn.setText(btnName);
                btn.setTextColor(Color.parseColor("#FFFFFF"));
                btn.setIncludeFontPadding(false);
                btn.setSingleLine(true);
                btn.setEllipsize(TextUtils.TruncateAt.END);
                btn.setId(btnId);
                btn.setPadding(btnPadding, btnPaddingVert, btnPadding, btnPaddingVert);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Every button first gets the full per-button share; the loop below may narrow
                // them.
                layoutParams.width = buttonWidth;
                btn.setLayoutParams(layoutParams);
                btn.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Tracks the widest measured button so all buttons can share one narrower width.
                int currTextWidth = btn.getMeasuredWidth();
                if (currTextWidth > buttonTextWidth) buttonTextWidth = currTextWidth;
                btn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // The dialog, data and listener are cleared before the callback, so the
                        // listener may show another dialog; it gets the data as an argument.
                        // Without a listener, resetDialog closes the dialog with no result.
                        if (view instanceof TextView && sResultListener != null)
                        {
                            dismissSafely(sDialog);
                            sDialog = null;
                            final DialogConfig data = sDialogData;
                            final DialogConfig.ConfirmListener listener = sResultListener;
                            sDialogData = null;
                            sResultListener = null;
                            listener.onResult(data, ((TextView) view).getId());
                        } else resetDialog();
                    }
                });
                mBtnsLayout.addView(btn);
                arrButtons.add(btn);
            }
			// Narrow the buttons toward their widest text and spread them evenly with margins
			if (buttonTextWidth < buttonWidth)
			{
				// Harmonic mean of the widest text and the share, e.g. text 150 and share 300 give
				// 2*150*300/450 = 200.
				buttonWidth = (buttonTextWidth * 2 * buttonWidth) / (buttonTextWidth + buttonWidth);
				// Leftover width split into count+1 gaps, e.g. (900 - 3*200)/4 = 75.
				int spacing = (availableWidth - arrButtons.size() * buttonWidth) / (arrButtons.size() + 1);
				for (int indBtn = 0; indBtn < arrButtons.size(); ++indBtn)
				{
					TextView mTextView = arrButtons.get(indBtn);
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mTextView.getLayoutParams();
					lp.width = buttonWidth;
					// Outer edges get a full gap and each inner gap is split between neighbours:
					// with 75, margins are 75/37, 38/37, 38/75, summing back to 900 with the three
					// 200px buttons.
					lp.setMargins((indBtn == 0) ? spacing : spacing - spacing/2, 0,
							(indBtn < buttons.size() - 1) ? spacing / 2 : spacing, 0);
					mTextView.setLayoutParams(lp);
				}
			}
		}
        dlgView.postInvalidate();
		final Dialog localDialog = DialogFactory.createDialog(localContext, dlgView);
		// A transparent window background lets the nine-patch layouts show their own edges.
		localDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		localDialog.setCanceledOnTouchOutside(false);
		localDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Back press or other cancel reports -1 through resetDialog.
		localDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				resetDialog();
			}
		});
		// Every dismissal, including one after a button click, releases the registered spinner
		// views.
		localDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface showDialogDismissListener) {
                releaseAnimatedViews(sRequestMap, "da.onDismiss dialog");
                sRequestMap = null;
			}
		});
		localDialog.show();
		sDialog = localDialog;
	}

	/**
	 * Converts a dimension attribute from the context's theme to pixels, returning 0 when the
	 * theme does not resolve it.
	 */
	private static int resolveDimenAttr(Context context, int attr)
    {
		final TypedValue tv = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, tv, true))
		{
			final int dimen = tv.data;
			return TypedValue.complexToDimensionPixelSize(dimen, context.getResources().getDisplayMetrics());
		} else return 0;
	}

	/**
	 * Swaps the send-report link and its spinner: in progress shows only the spinner, otherwise
	 * only the link; null views are skipped.
	 */
	public static void setLogsSendingState(boolean inProgress, final TextView sendLogsView, final RelativeLayout sendLogsImgLayout)
    {
        if( sendLogsView != null )
            sendLogsView.setVisibility(inProgress ? View.GONE : View.VISIBLE);
        if( sendLogsImgLayout != null )
            sendLogsImgLayout.setVisibility(inProgress ? View.VISIBLE : View.GONE);
    }

	/**
	 * Cancelling the activity-path dialog closes the activity and reports -1.
	 */
	@Override
	public void onCancel(DialogInterface dialog)
	{
		closeDialog();
	}

    /**
     * Only Buttons carry result ids; the caption's close ImageButton is not a Button, so it falls
     * to closeDialog and reports -1, as does any click without a listener.
     */
    @Override
    public void onClick(View view)
    {
        if (view instanceof Button && sResultListener != null)
        {
            sResultListener.onResult(sDialogData, ((Button) view).getId());
            if (sActivity != null)
            {
                sActivity.finish();
                sActivity = null;
            }
        } else closeDialog();
	}

	/**
	 * Records this instance and, only if dialog data was set beforehand, builds an AlertDialog
	 * with the same layout and skins; otherwise nothing is shown.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		sActivity = this;
        final AlertDialog.Builder localDialogBuilder = new AlertDialog.Builder(this);
		setTitle("");
		if (sDialogData != null)
		{
			localDialogBuilder.setTitle(sDialogData.title);
			LayoutInflater mInflater = getInflater(this);
			final View dlgView = mInflater.inflate(R.layout.activity_dialog_layout, null);
			localDialogBuilder.setView(dlgView);
			LinearLayout mTopLayout = (LinearLayout) dlgView.findViewById(R.id.globalDialogTopLayout);
			LinearLayout mTopCaptionLayout = (LinearLayout) dlgView.findViewById(R.id.globalDialogTopCaptionLayout);
			LinearLayout mMiddleLayout = (LinearLayout) dlgView.findViewById(R.id.globalDialogMiddlePartLayout);
			LinearLayout mBottomLayout = (LinearLayout) dlgView.findViewById(R.id.globalDialogBottomLayout);
			ViewUtils.setBackground(mTopLayout, (NinePatchDrawable) DrawableUtils.getDrawable(this, R.mipmap.login_top));
			int padding = ViewUtils.dpToPx(15f, this);
			ViewUtils.setBackground(mTopCaptionLayout, (NinePatchDrawable) DrawableUtils.getDrawable(this, R.mipmap.login_top_content));
			mTopCaptionLayout.setPadding(0, 0, 0, padding);
			padding = ViewUtils.dpToPx(15f, this);
			ViewUtils.setBackground(mMiddleLayout, (NinePatchDrawable) DrawableUtils.getDrawable(this, R.mipmap.login_bottom_content));
			mMiddleLayout.setPadding(padding, 0, padding, 0);
			ViewUtils.setBackground(mBottomLayout, (NinePatchDrawable) DrawableUtils.getDrawable(this, R.mipmap.login_bottom));
			TextView msgText = (TextView) dlgView.findViewById(R.id.globalDialogMsgText);
			if (msgText != null)
			{
				ViewUtils.applyFont(msgText);
				msgText.setText(sDialogData.message);
			}
			final ImageButton mBtnCancel = (ImageButton) dlgView.findViewById(R.id.globalDialogCaptionBtnClose);
			mBtnCancel.setOnClickListener(this);
			final LinearLayout mBtnsLayout = (LinearLayout) dlgView.findViewById(R.id.globalDialogButtonsLayout);
			HashMap<Integer, String> buttons = sDialogData.getButtons();
			if (buttons != null && mBtnsLayout != null)
			{
                for (Map.Entry<Integer, String> entry : buttons.entrySet())
                {
                    int btnId = entry.getKey();
                    String btnName = entry.getValue();
                    Button btn = new Button(this);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Zero width with weight 1 makes all buttons share the row equally.
                    layoutParams.weight = 1f;
                    layoutParams.width = 0;
                    btn.setLayoutParams(layoutParams);
                    btn.setText(btnName);
                    btn.setId(btnId);
                    btn.setOnClickListener(this);
                    mBtnsLayout.addView(btn);
                }
			}
			sDialog = localDialogBuilder.create();
			sDialog.setOnCancelListener(this);
            sDialog.show();
		}
	}

	/**
	 * Clears the activity reference and dismisses the dialog without notifying the listener.
	 */
	@Override
	protected void onDestroy()
	{
        DialogActivity.sActivity = null;
		dismissSafely(DialogActivity.sDialog);
		sDialog = null;
		super.onDestroy();
	}

}
