/*
 * Hosts the admin editor for the start page. It builds a custom action bar with a fixed title and
 * subtitle, looks up 49 views from its layout and passes them to an EditStartpagePresenter, which
 * owns the editing logic. Messages, activity and permission results, configuration changes,
 * resume, the system back key and the action-bar back icon are all forwarded to that presenter.
 * When the presenter is missing, each of these calls is logged through AppLog.logMissing, and the
 * back key falls through to the default handling.
 */
package ru.talvovan.app_288000054413;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.element.ui.AppSettings;
import app.element.ui.EditStartpagePresenter;

import app.animation.AppLog;

import app.animation.DrawableUtils;
import app.animation.ViewUtils;

public class ActivityEditAdminStartpage extends BaseActivity implements View.OnClickListener {
    private EditStartpagePresenter presenter;

    /**
     * Static so the key is available without an instance; the instance getter returns the same
     * string.
     */
    public static String screenKey() { return "main:editadminstartpage"; }

    @Override public String getScreenKey() { return screenKey(); }

    /**
     * Builds the custom action bar at most once, guarded by the isActionBarCustomized flag. On
     * every call it then asks the container to lay out and redraw.
     */
    @Override public void onSetupView() {
        super.onSetupView();

        // The flag is set even when one of the three containers is null, so a bar that could not
        // be built is not retried on later calls.
        if (!isActionBarCustomized()) {
            if (menuIconContainer != null && actionBarContainer != null && actionBarContent != null) {
                menuIconContainer.setVisibility(View.GONE);
                // Existing bar views are removed first, so the inflated bar becomes the
                // container's only child.
                actionBarContainer.removeAllViews();

                //подготовка декора для заголовка экрана с учетом настроек
                View barView =  getInflater(this).inflate(R.layout.msg_form_action_bar_layout, null);
                //скрываем кнопку отображения меню
                ImageButton onMenuButton = barView.findViewById(R.id.AppBarBackBtn);
                // The back button is hidden, though its icon is still replaced with a drawable
                // looked up by name.
                onMenuButton.setVisibility(View.GONE);
                onMenuButton.setImageDrawable(DrawableUtils.getDrawableByName("@drawable;vmg_menu_dots_icon"));
                //фото
                ImageView iu = barView.findViewById(R.id.AppBarUserPhoto);
                if (iu != null) {
                    //скрываем контейнер фото
                    ViewParent pu = iu.getParent();
                    // The whole parent of the photo view is hidden, not just the image. The
                    // instanceof test skips a parent that is not a View.
                    if (pu != null && pu instanceof View)
                        ((View) pu).setVisibility(View.GONE);
                }

                TextView nameAppBarTextView = barView.findViewById(R.id.AppBarUserName);
                ViewUtils.applyFont(nameAppBarTextView, this);
                ViewUtils.applyTextStyle(nameAppBarTextView, AppSettings.getTitleTextStyle());
                // Bold is applied last, starting from whatever typeface the view has after
                // applyFont and applyTextStyle, so the weight changes on top of that typeface.
                nameAppBarTextView.setTypeface(nameAppBarTextView.getTypeface(), Typeface.BOLD);
                nameAppBarTextView.setText("Настройки");

                TextView statusAppBarTextView =  barView.findViewById(R.id.AppBarUserExStatus);
                ViewUtils.applyFont(statusAppBarTextView, this);
                ViewUtils.applyTextStyle(statusAppBarTextView, AppSettings.getSubtitleTextStyle());

                int paddingDef = ViewUtils.dpToPx(5.0f, this);
                int paddingItem = ViewUtils.dpToPx(5.0f, this);
                // The title and subtitle are fixed literal strings, not string resources.
                statusAppBarTextView.setText("Домашняя страница");

                // tPadding becomes the left padding and bPadding the right padding of
                // actionBarContent, with top and bottom at 0. Both are dpToPx(5.0f).
                int tPadding = paddingDef;
                int bPadding = paddingItem;
                actionBarContent.setPadding(tPadding, 0, bPadding, 0);
                actionBarContainer.addView(barView);

                actionBarContainer.setVisibility(View.VISIBLE);

                //выравниваем по центру по вертикали
                actionBarContainer.setGravity(Gravity.CENTER_VERTICAL);

                //смещаем вправо
                int w = tPadding;
                // The container's left padding is twice tPadding. For example, if dpToPx(5.0f)
                // yields 10 px, the bar moves 20 px to the right.
                actionBarContainer.setPadding(w + w, 0, 0, 0);
            }

            setActionBarCustomized(true);
        }

        if (actionBarContainer != null) {
            // Runs on every call, whether or not the bar was just rebuilt, so the container is
            // measured and drawn again.
            actionBarContainer.requestLayout();
            actionBarContainer.invalidate();
        }
    }

    //обработка сообщений
    @Override public boolean handleMessage(Message msg) {
        // Base class first; only messages it leaves unhandled reach the presenter, whose result is
        // returned.
        if (super.handleMessage(msg))
            return true;

        if (presenter != null)
            return presenter.handleMessage(msg);
        else
            AppLog.logMissing("editAdminStartpageController", "editadminstartpage.handleMessage");

        // Reached only when there is no presenter; the message counts as unhandled.
        return false;
    }

    //результаты работы других активити
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go straight to the presenter; with no presenter the result is only logged.
        if (presenter != null)
            presenter.onActivityResult(requestCode, resultCode, data);
        else
            AppLog.logMissing("editAdminStartpageController", "editadminstartpage.onActivityResult");
    }

    //взаимодействие с кнопками
    //переопределенная системная кнопка "НАЗАД"
    @Override public void onBackPressed() {
        // When handleBackPressed returns true, the default back handling is skipped. A false
        // result or a missing presenter lets super.onBackPressed run.
        if (presenter != null) {
            if (presenter.handleBackPressed())
                return;
        } else
            AppLog.logMissing("editAdminStartpageController", "editadminstartpage.handleBackPressed");

        super.onBackPressed();
    }

    //клик(не используется)
    @Override public void onClick(View view) { }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        // The base class processes the new configuration before the presenter is notified, and the
        // presenter receives no arguments.
        super.onConfigurationChanged(newConfig);

        if (presenter != null)
            presenter.onConfigurationChanged();
        else
            AppLog.logMissing("editAdminStartpageController", "editadminstartpage.onConfigurationChanged");
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_admin_startpage);

        // Every lookup depends on the layout set just above; without setContentView first, each
        // findViewById would return null.
        ScrollView scrollView = findViewById(R.id.activityEditAdminStartpageScrollView);
        LinearLayout totalLayout = findViewById(R.id.activityEditAdminStartpageTotalLayout);
        LinearLayout editLayout = findViewById(R.id.activityEditAdminStartpageEditLayout);
        ImageView appIconImg = findViewById(R.id.activityEditAdminStartpageEditAppIconImg);
        TextView captionText = findViewById(R.id.activityEditAdminStartpageEditInfoCaptionText);
        LinearLayout infoLayout = findViewById(R.id.activityEditAdminStartpageEditInfoLayout);
        EditText infoEdit = findViewById(R.id.activityEditAdminStartpageEditInfoEdit);
        LinearLayout pageNameLayout = findViewById(R.id.activityEditAdminStartpageEditPageNameLayout);
        TextView pageNameCaptionText = findViewById(R.id.activityEditAdminStartpageEditPageNameCaptionText);
        LinearLayout pageNameEditLayout = findViewById(R.id.activityEditAdminStartpageEditPageNameEditLayout);
        EditText pageNameEdit = findViewById(R.id.activityEditAdminStartpageEditPageNameEdit);
        LinearLayout availableLayout = findViewById(R.id.activityEditAdminStartpageEditAvailableLayout);
        CheckBox availableForAndroidCheckBox =
                findViewById(R.id.activityEditAdminStartpageEditAvailableForAndroidCheckBox);
        CheckBox availableForIOSCheckBox =
                findViewById(R.id.activityEditAdminStartpageEditAvailableForIOSCheckBox);
        CheckBox useHomePageCheckBox =
                findViewById(R.id.activityEditAdminStartpageEditUseHomePageCheckBox);
        LinearLayout homepageTypeLayout = findViewById(R.id.activityEditAdminStartpageEditHomepageType);
        TextView homepageTypeCaptionText =
                findViewById(R.id.activityEditAdminStartpageEditHomepageTypeCaptionText);
        RadioGroup homepageTypeRadioGroup =
                findViewById(R.id.activityEditAdminStartpageEditHomepageTypeRadioGroup);
        RadioButton homepageTypeStandardRadioButton =
                findViewById(R.id.activityEditAdminStartpageEditHomepageTypeStandardRadioButton);
        RadioButton homepageTypeUrlRadioButton =
                findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlRadioButton);
        LinearLayout homepageTypeUrlLayout =
                findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlLayout);
        TextView homepageTypeUrlCaption =
                findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlCaption);
        LinearLayout homepageTypeUrlEditLayout =
                findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlEditLayout);
        EditText homepageTypeUrlEdit =
                findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlEdit);
        RadioButton homepageTypeApplicationRadioButton =
                findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationRadioButton);
        LinearLayout homepageTypeApplicationLayout =
                findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationLayout);
        TextView homepageTypeApplicationCaption =
                findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationCaption);
        LinearLayout homepageTypeApplicationSpinnerLayout =
                findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationSpinnerLayout);
        Spinner homepageTypeApplicationSpinner =
                findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationSpinner);
        ImageView homepageTypeApplicationSpinnerImg =
                findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationSpinnerImg);
        LinearLayout startTabLayout =
                findViewById(R.id.activityEditAdminStartpageEditStartTab);
        TextView startTabCaptionText =
                findViewById(R.id.activityEditAdminStartpageEditStartTabCaptionText);
        LinearLayout startTabSpinnerLayout =
                findViewById(R.id.activityEditAdminStartpageEditStartTabSpinnerLayout);
        Spinner startTabSpinner =
                findViewById(R.id.activityEditAdminStartpageEditStartTabSpinner);
        ImageView startTabSpinnerImg =
                findViewById(R.id.activityEditAdminStartpageEditStartTabSpinnerImg);
        LinearLayout backgroundImageLayout =
                findViewById(R.id.activityEditAdminStartpageEditBackgroundImageLayout);
        TextView backgroundImageCaptionTextView =
                findViewById(R.id.activityEditAdminStartpageEditBackgroundImageCaptionText);
        LinearLayout backgroundImageBtnLayout =
                findViewById(R.id.activityEditAdminStartpageEditBackgroundImageBtnLayout);
        TextView backgroundImageBtnText =
                findViewById(R.id.activityEditAdminStartpageEditBackgroundImageBtnText);
        LinearLayout backgroundImageCancelBtnLayout =
                findViewById(R.id.activityEditAdminStartpageEditBackgroundImageCancelBtnLayout);
        ImageView backgroundImageCancelBtnImage =
                findViewById(R.id.activityEditAdminStartpageEditBackgroundImageCancelBtnImage);
        LinearLayout fontColorLayout =
                findViewById(R.id.activityEditAdminStartpageEditFontColorLayout);
        TextView fontColorCaptionText =
                findViewById(R.id.activityEditAdminStartpageEditFontColorCaptionText);
        LinearLayout fontColorBtnLayout =
                findViewById(R.id.activityEditAdminStartpageEditFontColorBtnLayout);
        TextView fontColorBtnText =
                findViewById(R.id.activityEditAdminStartpageEditFontColorBtnText);
        LinearLayout linksLayout =
                findViewById(R.id.activityEditAdminStartpageEditLinksLayout);
        LinearLayout activityEditAdminStartpageAddLinkLayout =
                findViewById(R.id.activityEditAdminStartpageAddLinkLayout);
        LinearLayout activityEditAdminStartpageAddLinkBtnLayout =
                findViewById(R.id.activityEditAdminStartpageAddLinkBtnLayout);
        TextView activityEditAdminStartpageAddLinkBtnText =
                findViewById(R.id.activityEditAdminStartpageAddLinkBtnText);

        // The presenter is created without arguments; the activity reaches it as the first
        // bindViews argument instead.
        presenter = new EditStartpagePresenter();
        // Arguments must follow the presenter's parameter order exactly. Many share a type
        // (LinearLayout, TextView, ImageView, Spinner), so a swap would still compile but wire the
        // wrong widget.
        presenter.bindViews(this,
                scrollView, totalLayout, editLayout, appIconImg,
                captionText, infoLayout, infoEdit, pageNameLayout,
                pageNameCaptionText, pageNameEditLayout, pageNameEdit, availableLayout,
                availableForAndroidCheckBox, availableForIOSCheckBox,
                useHomePageCheckBox, homepageTypeLayout, homepageTypeCaptionText,
                homepageTypeRadioGroup, homepageTypeStandardRadioButton,
                homepageTypeUrlRadioButton, homepageTypeUrlLayout,
                homepageTypeUrlCaption, homepageTypeUrlEditLayout, homepageTypeUrlEdit,
                homepageTypeApplicationRadioButton, homepageTypeApplicationLayout,
                homepageTypeApplicationCaption, homepageTypeApplicationSpinnerLayout,
                homepageTypeApplicationSpinner, homepageTypeApplicationSpinnerImg, startTabLayout, startTabCaptionText,
                startTabSpinnerLayout, startTabSpinner, startTabSpinnerImg,
                backgroundImageLayout, backgroundImageCaptionTextView,
                backgroundImageBtnLayout, backgroundImageBtnText,
                backgroundImageCancelBtnLayout, backgroundImageCancelBtnImage,
                fontColorLayout, fontColorCaptionText,
                fontColorBtnLayout, fontColorBtnText,
                linksLayout, activityEditAdminStartpageAddLinkLayout,
                activityEditAdminStartpageAddLinkBtnLayout, activityEditAdminStartpageAddLinkBtnText);
    }

    //результат запроса разрешений
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results go only to the presenter, which can act on the request code it
        // issued; with no presenter they are only logged.
        if (presenter != null)
            presenter.onRequestPermissionsResult(requestCode, permissions, grantResults);
        else
            AppLog.logMissing("editAdminStartpageController", "editadminstartpage.onRequestPermissionsResult");
    }

    @Override public void onResume() {
        super.onResume();

        // The presenter resumes after the base class.
        if (presenter != null)
            presenter.onResume();
        else
            AppLog.logMissing("editAdminStartpageController", "editadminstartpage.onResume");
    }

    @Override public void onStart() {
        super.onStart();
    }

    /**
     * Tapping the action-bar back icon is routed to the presenter without calling the base
     * implementation, so with no presenter the tap only produces a log entry.
     */
    @Override public void onBackIconClick() {
        if (presenter != null)
            presenter.onBackIconClick();
        else
            AppLog.logMissing("editAdminStartpageController", "onBackIconClick");
    }

    @Override
    public String getLogTag() {
        // Fixed tag this activity returns for logging.
        return "ActivityEditAdminStartpage";
    }
}
