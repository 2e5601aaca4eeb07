/*
 * Builds the form for posting to one Element. onCreate reads a category id and an element id from
 * the starting intent and resolves them through ElementFactory, or shows a toast and closes the
 * screen when that fails. On success it inflates the layout, looks up the views of each form
 * section and passes them, together with a storage-permission callback, to a newly created
 * AddTalvovanMaterialRepresentation in one bindViews call. invalidateActionBar later replaces the
 * default action bar with an inflated one and binds it to the same controller. Messages, activity
 * results and permission results go to the controller when it exists; otherwise only a debug line
 * is logged.
 */
package ru.talvovan.app_288000054413;

import android.Manifest;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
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
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import app.animation.BundleUtils;
import app.animation.DrawableUtils;
import app.animation.ViewUtils;
import model.Element;
import model.ElementFactory;
import app.element.ui.AddTalvovanMaterialRepresentation;
import app.element.ui.AppSettings;
import app.animation.AppLog;

/**
 * Screen for composing a material for one element, chosen by the category id and element id in the
 * starting intent. Form logic lives in AddTalvovanMaterialRepresentation; this activity only looks up
 * views and forwards lifecycle, message, result and permission callbacks to it.
 */
public class AddTalvovanMaterialActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Null until onCreate reaches its last step, and it stays null for good when onCreate takes
     * the early-finish path. invalidateActionBar, handleMessage, onActivityResult,
     * onRequestPermissionsResult and getLogTag can all run while it is null, so each of them
     * checks it first.
     */
    private AddTalvovanMaterialRepresentation representationController = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Stays first and runs on every path, including the early finish below, because Android
        // throws if an activity's onCreate returns without calling super.onCreate.
        super.onCreate(savedInstanceState);

        Element elementToPost = null;
        Intent initialAttachIntent = getIntent();
        if (initialAttachIntent != null) {
            // The default of -1 makes a missing extra fail the positive check below, and 0 fails
            // it as well. For example, catId 3 with elId 0 skips the lookup and ends in the toast.
            int catId = BundleUtils.getInt(initialAttachIntent, "ELEMENT_TO_POST_CAT_ID", -1);
            int elId = BundleUtils.getInt(initialAttachIntent, "ELEMENT_TO_POST_EL_ID", -1);
            // Both ids must be strictly positive before the factory is asked. If getElement
            // returns null, the null check that follows treats it like missing ids.
            if ((catId > 0) && (elId > 0)) {
                elementToPost = ElementFactory.getElement(catId, elId);
            }
        }
        // обработка несоответствий
        if (elementToPost == null) {
            // The user sees a long toast and the activity closes. Nothing below this point runs,
            // so there is no layout and no controller.
            Toast.makeText(this, "Необходимо задать канал", Toast.LENGTH_LONG).show();
            // finish() only schedules the close and does not stop this method, so the return that
            // follows is what prevents setContentView and bindViews from running for an activity
            // that is closing.
            finish();
            return;
        }

        // Must come before every findViewById call below, because before the content view is set
        // those lookups find nothing.
        setContentView(R.layout.activity_add_talvovan_material);

        // наборы лейаутов
        ScrollView startLayout = (ScrollView) findViewById(R.id.activityAddTalvovanMaterialScrollView);
        // The scroll view and this inner layout are the first two arguments of bindViews. After
        // them come the sections, each handing over its outer layout, its caption layout and then
        // its content views.
        LinearLayout totalLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialTotalLayout);

        // 1. тип поста
        LinearLayout typeLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialTypeLayout);
        LinearLayout typeCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialTypeCaptionLayout);
        // заголовок
        TextView typeCaptionTextView = (TextView) findViewById(R.id.activityAddTalvovanMaterialTypeCaptionTextView);
        // Only text-bearing views go through ViewUtils.registerView: captions, inputs, check
        // boxes, radio buttons, hint texts and button labels. Plain layouts, the spinner and image
        // views are never registered. A new text view added to this form would follow the same
        // pattern to match its neighbours.
        ViewUtils.registerView(typeCaptionTextView);
        // набор кнопок
        RadioGroup typeRadioGroup = (RadioGroup) findViewById(R.id.activityAddTalvovanMaterialTypeRadioGroup);
        // The three radio buttons are looked up and passed one by one in addition to their
        // RadioGroup, so the controller receives both the group and each choice.
        RadioButton typeNewsRadioBtn = (RadioButton) findViewById(R.id.activityAddTalvovanMaterialTypeNews);
        ViewUtils.registerView(typeNewsRadioBtn);
        RadioButton typePressReleaseRadioBtn = (RadioButton) findViewById(R.id.activityAddTalvovanMaterialTypePressRelease);
        ViewUtils.registerView(typePressReleaseRadioBtn);
        RadioButton typeArticleRadioBtn = (RadioButton) findViewById(R.id.activityAddTalvovanMaterialTypeArticle);
        ViewUtils.registerView(typeArticleRadioBtn);

        // 2. заголовок записи
        LinearLayout titleLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialTitleLayout);
        LinearLayout titleCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialTitleCaptionLayout);
        // заголовок
        TextView titleCaptionTextView = (TextView) findViewById(R.id.activityAddTalvovanMaterialTitleCaptionTextView);
        ViewUtils.registerView(titleCaptionTextView);
        LinearLayout titleEditTextLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialTitleEditTextLayout);
        EditText titleEditText = (EditText) findViewById(R.id.activityAddTalvovanMaterialTitleEditText);
        ViewUtils.registerView(titleEditText);

        // 3. дополнительные параметры
        LinearLayout customOptionsTotalLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCustomOptionsTotalLayout);
        LinearLayout customOptionsCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCustomOptionsCaptionLayout);
        LinearLayout customOptionsLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCustomOptionsLayout);
        // пункт: закреплено в начале списка
        LinearLayout customOptionTopCheckBoxLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCustomOptionTopCheckBoxLayout);
        CheckBox customOptionTopCheckBox = (CheckBox) findViewById(R.id.activityAddTalvovanMaterialCustomOptionTopCheckBox);
        ViewUtils.registerView(customOptionTopCheckBox);
        // The hint text under the top-pinning check box is a separate view and is registered on
        // its own, apart from the check box.
        TextView customOptionTopHintText = (TextView) findViewById(R.id.activityAddTalvovanMaterialCustomOptionTopHintText);
        ViewUtils.registerView(customOptionTopHintText);
        // пункт: не показывать в лентах
        LinearLayout customOptionVisibilityCheckBoxLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCustomOptionVisibilityCheckBoxLayout);
        CheckBox customOptionVisibilityCheckBox = (CheckBox) findViewById(R.id.activityAddTalvovanMaterialCustomOptionVisibilityCheckBox);
        ViewUtils.registerView(customOptionVisibilityCheckBox);

        // 4. автор публикации (ФИО)
        LinearLayout authorLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAuthorLayout);
        LinearLayout authorCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAuthorCaptionLayout);
        // заголовок
        TextView authorCaptionTextView = (TextView) findViewById(R.id.activityAddTalvovanMaterialAuthorCaptionTextView);
        ViewUtils.registerView(authorCaptionTextView);
        // тело записи
        LinearLayout authorSpinnerOuterLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAuthorSpinnerOuterLayout);
        LinearLayout authorSpinnerInnerLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAuthorSpinnerInnerLayout);
        // The author spinner and the image beside it are bound without registerView, unlike the
        // inputs in the other sections.
        Spinner authorSpinner = (Spinner) findViewById(R.id.activityAddTalvovanMaterialAuthorSpinner);
        ImageView authorSpinnerImg = (ImageView) findViewById(R.id.activityAddTalvovanMaterialAuthorSpinnerImg);

        // 5. главное изображение публикации
        LinearLayout mainPhotoLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMainPhotoLayout);
        LinearLayout mainPhotoCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMainPhotoCaptionLayout);
        // заголовок
        TextView mainPhotoCaptionTextView = (TextView) findViewById(R.id.activityAddTalvovanMaterialMainPhotoCaptionTextView);
        ViewUtils.registerView(mainPhotoCaptionTextView);
        // кнопка выбора / удаления файла
        LinearLayout mainPhotoBtnLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMainPhotoBtnLayout);
        // The add-photo button is a LinearLayout whose label TextView is found separately. Only
        // the label is registered, and the layout is passed so that it can act as the tap target.
        LinearLayout addMainPhotoBtnLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAddMainPhotoBtnLayout);
        TextView addMainPhotoBtnLayoutText = (TextView) findViewById(R.id.activityAddTalvovanMaterialAddMainPhotoBtnLayoutText);
        ViewUtils.registerView(addMainPhotoBtnLayoutText);
        // The preview group, with its image and delete icon, is found next to the add button. Both
        // are always handed over, whether or not a photo is chosen.
        LinearLayout mainPhotoPreviewLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewLayout);
        LinearLayout mainPhotoPreviewCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewCaptionLayout);
        LinearLayout mainPhotoPreviewImageLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewImageLayout);
        ImageView mainPhotoPreviewImageView = (ImageView) findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewImageView);
        ImageView mainPhotoPreviewDeleteImage = (ImageView) findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewDeleteImage);

        // 6. основное сообщение публикации
        LinearLayout messageLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMessageLayout);
        LinearLayout messageCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMessageCaptionLayout);
        // заголовок
        TextView messageCaptionTextView = (TextView) findViewById(R.id.activityAddTalvovanMaterialMessageCaptionTextView);
        ViewUtils.registerView(messageCaptionTextView);
        LinearLayout messageEditTextLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMessageEditTextLayout);
        EditText messageEditText = (EditText) findViewById(R.id.activityAddTalvovanMaterialMessageEditText);
        ViewUtils.registerView(messageEditText);

        // 7. тэги (группы тэгов)
        LinearLayout clearTagsLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialClearTagsLayout);
        LinearLayout clearTagsCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialClearTagsCaptionLayout);
        LinearLayout clearTagsCheckBoxLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialClearTagsCheckBoxLayout);
        CheckBox clearTagsCheckBox = (CheckBox) findViewById(R.id.activityAddTalvovanMaterialClearTagsCheckBox);
        ViewUtils.registerView(clearTagsCheckBox);

        // 8. ссылка на источник
        LinearLayout sourceLinkLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialSourceLinkLayout);
        LinearLayout sourceLinkCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialSourceLinkCaptionLayout);
        // заголовок
        TextView sourceLinkCaptionTextView = (TextView) findViewById(R.id.activityAddTalvovanMaterialSourceLinkCaptionTextView);
        ViewUtils.registerView(sourceLinkCaptionTextView);
        LinearLayout sourceLinkEditTextLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialSourceLinkEditTextLayout);
        EditText sourceLinkEditText = (EditText) findViewById(R.id.activityAddTalvovanMaterialSourceLinkEditText);
        ViewUtils.registerView(sourceLinkEditText);

        // 9. название источника
        LinearLayout sourceNameLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialSourceNameLayout);
        LinearLayout sourceNameCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialSourceNameCaptionLayout);
        // заголовок
        TextView sourceNameCaptionTextView = (TextView) findViewById(R.id.activityAddTalvovanMaterialSourceNameCaptionTextView);
        ViewUtils.registerView(sourceNameCaptionTextView);
        LinearLayout sourceNameEditTextLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialSourceNameEditTextLayout);
        EditText sourceNameEditText = (EditText) findViewById(R.id.activityAddTalvovanMaterialSourceNameEditText);
        ViewUtils.registerView(sourceNameEditText);

        // 10. закрыть комментарии
        LinearLayout closeCommentsLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCloseCommentsLayout);
        LinearLayout closeCommentsCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCloseCommentsCaptionLayout);
        LinearLayout closeCommentsCheckBoxLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCloseCommentsCheckBoxLayout);
        CheckBox closeCommentsCheckBox = (CheckBox) findViewById(R.id.activityAddTalvovanMaterialCloseCommentsCheckBox);
        ViewUtils.registerView(closeCommentsCheckBox);

        // 11. публикация по времени
        LinearLayout postTimeLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialPostTimeLayout);
        LinearLayout postTimeCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialPostTimeCaptionLayout);
        // заголовок
        TextView postTimeCaptionTextView = (TextView) findViewById(R.id.activityAddTalvovanMaterialPostTimeCaptionTextView);
        ViewUtils.registerView(postTimeCaptionTextView);
        // содержимое
        LinearLayout postTimeValuesLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesLayout);
        LinearLayout postTimeDateTimeValuesLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialPostTimeDateTimeValuesLayout);
        TextView postTimeValuesDateTextView = (TextView) findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesDateTextView);
        ViewUtils.registerView(postTimeValuesDateTextView);
        TextView postTimeValuesTimeTextView = (TextView) findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesTimeTextView);
        ViewUtils.registerView(postTimeValuesTimeTextView);
        ImageView postTimeValuesRemoveImageView = (ImageView) findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesRemoveImageView);
        // подсказка
        LinearLayout postTimeHintLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialPostTimeHintLayout);
        LinearLayout postTimeHintCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialPostTimeHintCaptionLayout);
        LinearLayout postTimeHintValueLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialPostTimeHintValueLayout);
        TextView postTimeValuesTimeHintText = (TextView) findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesTimeHintText);
        ViewUtils.registerView(postTimeValuesTimeHintText);

        // 12. вложения
        LinearLayout attachmentsLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAttachmentsLayout);
        LinearLayout attachmentsCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAttachmentsCaptionLayout);
        // заголовок
        TextView attachmentsCaptionTextView = (TextView) findViewById(R.id.activityAddTalvovanMaterialAttachmentsCaptionTextView);
        ViewUtils.registerView(attachmentsCaptionTextView);
        // As with the main photo, the add button is a layout with a registered label. The names
        // layout found just after it is the last view of the attachments section passed to
        // bindViews.
        LinearLayout attachmentsBtnLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAttachmentsBtnLayout);
        LinearLayout addAttachmentsBtnLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAddAttachmentsBtnLayout);
        TextView addAttachmentsBtnLayoutText = (TextView) findViewById(R.id.activityAddTalvovanMaterialAddAttachmentsBtnLayoutText);
        ViewUtils.registerView(addAttachmentsBtnLayoutText);
        // список
        LinearLayout attachmentsNamesLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAttachmentsNamesLayout);

        // итоги
        LinearLayout createBtnLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCreateBtnLayout);
        // The submit area is the last group of arguments passed to bindViews.
        LinearLayout addBtnLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAddBtnLayout);
        TextView addBtnLayoutText = (TextView) findViewById(R.id.activityAddTalvovanMaterialAddBtnLayoutText);
        ViewUtils.registerView(addBtnLayoutText);

        // The controller is created only after the element has been resolved and every view has
        // been found. The callback lets it request storage read access through this activity with
        // a request code of its own choosing. That code comes back in onRequestPermissionsResult,
        // which passes it to the controller unchanged.
        representationController = new AddTalvovanMaterialRepresentation(this, elementToPost, new AddTalvovanMaterialRepresentation.PermissionCallback() {
            @Override
            public void requestReadStoragePermission(int requestCode) {
                // ActivityCompat.requestPermissions delivers the answer asynchronously to this
                // activity's onRequestPermissionsResult, not to the callback.
                ActivityCompat.requestPermissions(AddTalvovanMaterialActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
            }
        });

        // The arguments are positional and many share a type, mostly LinearLayout, so swapping two
        // of them still compiles. The order here has to match the parameter list of bindViews
        // section by section.
        representationController.bindViews(startLayout, totalLayout,
                typeLayout, typeCaptionLayout, typeCaptionTextView, typeRadioGroup, typeNewsRadioBtn, typePressReleaseRadioBtn, typeArticleRadioBtn,
                titleLayout, titleCaptionLayout, titleCaptionTextView, titleEditTextLayout, titleEditText,
                customOptionsTotalLayout, customOptionsCaptionLayout, customOptionsLayout, customOptionTopCheckBoxLayout, customOptionTopCheckBox, customOptionTopHintText, customOptionVisibilityCheckBoxLayout, customOptionVisibilityCheckBox,
                authorLayout, authorCaptionLayout, authorCaptionTextView, authorSpinnerOuterLayout, authorSpinnerInnerLayout, authorSpinner, authorSpinnerImg,
                mainPhotoLayout, mainPhotoCaptionLayout, mainPhotoCaptionTextView, mainPhotoBtnLayout, addMainPhotoBtnLayout, addMainPhotoBtnLayoutText,
                mainPhotoPreviewLayout, mainPhotoPreviewCaptionLayout, mainPhotoPreviewImageLayout, mainPhotoPreviewImageView, mainPhotoPreviewDeleteImage,
                messageLayout, messageCaptionLayout, messageCaptionTextView, messageEditTextLayout, messageEditText,
                clearTagsLayout, clearTagsCaptionLayout, clearTagsCheckBoxLayout, clearTagsCheckBox,
                sourceLinkLayout, sourceLinkCaptionLayout, sourceLinkCaptionTextView, sourceLinkEditTextLayout, sourceLinkEditText,
                sourceNameLayout, sourceNameCaptionLayout, sourceNameCaptionTextView, sourceNameEditTextLayout, sourceNameEditText,
                closeCommentsLayout, closeCommentsCaptionLayout, closeCommentsCheckBoxLayout, closeCommentsCheckBox,
                postTimeLayout, postTimeCaptionLayout, postTimeCaptionTextView, postTimeValuesLayout, postTimeDateTimeValuesLayout, postTimeValuesDateTextView, postTimeValuesTimeTextView, postTimeValuesRemoveImageView,
                postTimeHintLayout, postTimeHintCaptionLayout, postTimeHintValueLayout, postTimeValuesTimeHintText,
                attachmentsLayout, attachmentsCaptionLayout, attachmentsCaptionTextView, attachmentsBtnLayout, addAttachmentsBtnLayout, addAttachmentsBtnLayoutText, attachmentsNamesLayout,
                createBtnLayout, addBtnLayout, addBtnLayoutText
                );

    }

    /**
     * Runs the base logic first. When the activity has no custom action bar, it swaps in an
     * inflated bar that shows the user name and status. It then refreshes the controller and
     * forces the container to re-measure and redraw.
     */
    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();
        if (!usesCustomActionBar()) {
            // настраиваем action bar, если он не определён для текущей Activity
            if (defaultActionBarView != null && actionBarContainer != null && actionBarRoot != null) {
                defaultActionBarView.setVisibility(View.GONE);
                // Clearing the container before addView keeps repeated calls from stacking several
                // copies of the bar.
                actionBarContainer.removeAllViews();
                // Inflated with a null parent, so layout_* attributes on the root of the inflated
                // layout are not applied to it.
                View actionBarT = getInflater(this).inflate(R.layout.msg_form_action_bar_layout, null);
                LinearLayout activitySecurityClickableLayout = (LinearLayout) actionBarT.findViewById(R.id.AppBarUserClickableLayout);
                LinearLayout activitySecurityLeftLayout = (LinearLayout) actionBarT.findViewById(R.id.AppBarUserLeftLayout);
                LinearLayout activitySecurityRightLayout = (LinearLayout) actionBarT.findViewById(R.id.AppBarUserRightLayout);
                ImageButton activitySecurityTopMenuImageButton = (ImageButton) actionBarT.findViewById(R.id.AppBarBackBtn);
                // The button is hidden, so the drawable set next shows only if something later
                // makes the button visible again.
                activitySecurityTopMenuImageButton.setVisibility(View.GONE);
                activitySecurityTopMenuImageButton.setImageDrawable(DrawableUtils.load("@drawable;vmg_menu_dots_icon"));
                ImageView activitySecurityUserImage = (ImageView) actionBarT.findViewById(R.id.AppBarUserPhoto);
                ImageView activitySecurityUserOnlineStatusImage = (ImageView) actionBarT.findViewById(R.id.AppBarUserStatus);
                ImageView activitySecurityUserAlarmAnimationImage = (ImageView) actionBarT.findViewById(R.id.AppBarUserAlarmAnimation);
                ImageView activitySecurityUserTypingAnimationImage = (ImageView) actionBarT.findViewById(R.id.AppBarUserTypingAnimation);
                final TextView activitySecurityUserNameTextView = (TextView) actionBarT.findViewById(R.id.AppBarUserName);
                ViewUtils.applyStyle(activitySecurityUserNameTextView, this);
                // The name comes from AppSettings and is shown in bold. Removing the click
                // listener makes taps on the name do nothing.
                ViewUtils.setText(activitySecurityUserNameTextView, AppSettings.getUserName());
                activitySecurityUserNameTextView.setTypeface(activitySecurityUserNameTextView.getTypeface(), Typeface.BOLD);
                activitySecurityUserNameTextView.setOnClickListener(null);
                TextView activitySecurityUserBiographyTextView = (TextView) actionBarT.findViewById(R.id.AppBarUserExStatus);
                ViewUtils.applyStyle(activitySecurityUserBiographyTextView, this);
                ViewUtils.setText(activitySecurityUserBiographyTextView, AppSettings.getUserStatus());
                // Both paddings are 5 dp. The root gets 5 dp on the left and on the right, and the
                // container further down gets 5 dp on the left only.
                int _padding = ViewUtils.dpToPx(5f, this);
                int _paddingRight = ViewUtils.dpToPx(5f, this);
                actionBarRoot.setPadding(_padding, 0, _paddingRight, 0);
                // Both side areas lose their listeners and are hidden, leaving only the centre
                // block with the name and status.
                if (activitySecurityLeftLayout != null) {
                    activitySecurityLeftLayout.setOnClickListener(null);
                    activitySecurityLeftLayout.setVisibility(View.GONE);
                }
                if (activitySecurityRightLayout != null) {
                    activitySecurityRightLayout.setOnClickListener(null);
                    activitySecurityRightLayout.setVisibility(View.GONE);
                }
                actionBarContainer.addView(actionBarT);
                actionBarContainer.setVisibility(View.VISIBLE);
                actionBarContainer.setGravity(Gravity.CENTER_VERTICAL);
                actionBarContainer.setPadding(_padding, 0, 0, 0);
                // When the controller exists, it receives the photo, status, animation, layout and
                // text views of the new bar, with null as the first argument. It is then made
                // interactive and refreshed. On this path refresh runs twice per call, once here
                // and once after the branch.
                if (representationController != null) {
                    representationController.bindActionBarViews(null, activitySecurityUserImage, activitySecurityUserOnlineStatusImage, activitySecurityUserAlarmAnimationImage, activitySecurityUserTypingAnimationImage, activitySecurityClickableLayout, activitySecurityLeftLayout, activitySecurityRightLayout, activitySecurityUserNameTextView, activitySecurityUserBiographyTextView);
                    representationController.setUserInteractive(true);
                    representationController.refresh();
                } else {
                    // Reached whenever this method runs while the controller field is still null.
                    // The bar is then built and shown but is not bound to anything.
                    AppLog.debug("addTalvovanMaterialRepresentationController", "abma.invalidateActionBarForActivity - init");
                }
            }
            // Runs for every activity without a custom action bar, even when the three-view check
            // above skipped building the bar.
            setActionBarVisible(true);
        }
        // Runs on both branches, so the controller is refreshed on every call to
        // invalidateActionBar once it exists.
        if (representationController != null) {
            representationController.refresh();
        } else {
            AppLog.debug("addTalvovanMaterialRepresentationController", "abma.invalidateActionBarForActivity - invalidate");
        }
        // Asks for a new measure and redraw, since the container's children may have just been
        // replaced.
        if (actionBarContainer != null) {
            actionBarContainer.requestLayout();
            actionBarContainer.invalidate();
        }
    }

    /**
     * The base class gets the first chance at the message. The result is true only when the base
     * class or the controller reports that it handled the message, and false whenever there is no
     * controller.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) {
            return true;
        }
        if (representationController != null) {
            return representationController.handleRepresentationMessage(msg);
        } else {
            AppLog.debug("addTalvovanMaterialRepresentationController", "AddTalvovanMaterialActivity.handleMessage");
            return false;
        }
    }

    /**
     * Every result, whatever its requestCode, goes to the controller after the base class has seen
     * it. With no controller, the result is only logged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (representationController != null) {
            representationController.handleActivityResult(requestCode, resultCode, data);
        } else {
            AppLog.debug("addTalvovanMaterialRepresentationController", "onActivityResult");
        }
    }

    /**
     * The base method is not called here. Every permission result, including those from the
     * storage callback above, goes straight to the controller.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (representationController != null) {
            representationController.handlePermissionsResult(requestCode, permissions, grantResults);
        } else {
            AppLog.debug("addTalvovanMaterialRepresentationController", "onRequestPermissionsResult");
        }
    }

    /**
     * Only calls super. The controller is not notified on resume.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only calls super. The controller is not notified on start.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Taps on any view that uses this activity as its click listener get no reaction here.
     */
    @Override
    public void onClick(View v) {
    }

    /**
     * The tag includes the controller state, for example "AddTalvovanMaterialActivity>no_info" before
     * the controller exists.
     */
    @Override
    public String getLogTag() {
        // Rebuilt on every call, so the tag follows whatever getStateLabel returns at that moment.
        return String.format("AddTalvovanMaterialActivity>%s", (representationController != null ? representationController.getStateLabel() : "no_info"));
    }

}
