/*
 * Shows a framed dialog that asks for a code and passes the entered text to a PasswordValidator
 * when OK is pressed. A static field tracks one dialog at a time. Each show call first passes the
 * previous dialog to dismissSafely, then builds the new one and wires its buttons, a text watcher
 * and a dismiss listener. The validator's return code decides what OK does: show the error row,
 * clear it, or report 0 and close. Cancel and dismissal report 1, and showError toggles the error
 * row.
 */
package app.animation;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.element.ui.AppSettings;
import core.DialogFactory;
import ru.talvovan.app_288000054413.BaseActivity;
import ru.talvovan.app_288000054413.R;

public class CheckPasswordDialog {

    public static interface ActionListener {

        //actionCode: 0 - ok, 1 - cancel
        void onAction(int actionCode);
    }

    public static interface PasswordValidator {
        //returnCode: 1 - wrong code (error is shown), 2 - code accepted (dialog closes),
        //            other values keep the dialog open
        int validate(String password);
    }


    /**
     * The dialog opened by the latest show call, or null once it is closed through its buttons or
     * its dismiss listener.
     */
    private static Dialog dialog = null;

    /**
     * Rewritten from AppSettings on every show call; sets the caption size and is the base for the
     * error and password field sizes.
     */
    private static float captionSize;


    public static void show(
        final BaseActivity activity, final PasswordValidator validator, final ActionListener listener) {

        // The earlier dialog goes to dismissSafely before the field is overwritten, so its
        // reference is not dropped while it may still be on screen.
        BaseActivity.dismissSafely(dialog);
        dialog = null;

        RelativeLayout dialogLay = (RelativeLayout) BaseActivity.getLayoutInflater(activity).
            inflate(R.layout.check_pwd_dialog_layout, null);
        dialog = DialogFactory.createDialog(activity, dialogLay);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        captionSize = AppSettings.getFontSize();

        //setup top
        LinearLayout someLayout = (LinearLayout) dialogLay.findViewById(R.id.checkPwdDialogTopPart);
        // The four sections get nine-patch backgrounds top to bottom; the caption gets 15 dp of
        // bottom padding and the middle gets 10 dp on each side.
        ViewUtils.setBackground(someLayout, (NinePatchDrawable)
                DrawableUtils.getNinePatch(activity, R.mipmap.login_top));

        //setup header
        int topMargin = ViewUtils.dpToPx(15.0f, activity);
        someLayout = (LinearLayout) dialogLay.findViewById(R.id.checkPwdDialogCaptionLayout);
        ViewUtils.setBackground(someLayout, (NinePatchDrawable)
                DrawableUtils.getNinePatch(activity, R.mipmap.login_top_content));
        someLayout.setPadding(0, 0, 0, topMargin);

        //setup middle
        int margin = ViewUtils.dpToPx(10.0f, activity);
        someLayout = (LinearLayout) dialogLay.findViewById(R.id.checkPwdDialogMiddlePart);
        ViewUtils.setBackground(someLayout, (NinePatchDrawable)
                DrawableUtils.getNinePatch(activity, R.mipmap.login_bottom_content));
        someLayout.setPadding(margin, 0, margin, 0);

        //setup bottom
        someLayout = (LinearLayout) dialogLay.findViewById(R.id.checkPwdDialogBottomPart);
        ViewUtils.setBackground(someLayout, (NinePatchDrawable)
                DrawableUtils.getNinePatch(activity, R.mipmap.login_bottom));

        TextView txtView = (TextView) dialogLay.findViewById(R.id.checkPwdDialogCaptionText);
        ViewUtils.applyTheme(txtView, activity);
        ViewUtils.setTextSize(txtView, captionSize);
        txtView.setText("Проверка");
        ViewUtils.applyFont(dialogLay.findViewById(R.id.checkPwdDialogActionText));

        // The caption size is truncated to int before scaling, so 17.5 becomes 17; the result
        // sizes both the error caption and the password field.
        int errTextSize = ViewUtils.scaleFontSize((int) captionSize);
        final LinearLayout errorLayout = (LinearLayout)
            dialogLay.findViewById(R.id.checkPwdDialogErrorLayout);
        final TextView errorCaption = (TextView) dialogLay.findViewById(R.id.checkPwdDialogErrorCaption);
        ViewUtils.applyTheme(errorCaption, activity);
        ViewUtils.setTextSize(errorCaption, errTextSize);
        errorCaption.setText("Введите код");
        // The error row starts hidden and is made visible only when the validator returns 1.
        errorLayout.setVisibility(View.GONE);

        final EditText pwdEdit = (EditText) dialogLay.findViewById(R.id.checkPwdDialogPwdEdit);
        ViewUtils.applyTheme(pwdEdit, activity);
        ViewUtils.setTextSize(pwdEdit, errTextSize);
        // Any edit hides the error row, so a wrong-code message disappears as soon as the user
        // types again.
        pwdEdit.addTextChangedListener(
            new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    showError(false, errorLayout, errorCaption, "");
                }
            }
        );

        ImageButton btn1 = (ImageButton) dialogLay.findViewById(R.id.checkPwdDialogBtnOk);
        btn1.setOnClickListener(
            new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // With no validator, OK does nothing and the dialog stays open until it is
                    // cancelled or dismissed.
                    if (validator == null)
                        return;

                    // If reading the field throws, pwd stays null and the validator receives null.
                    String pwd = null;
                    try {
                        pwd = pwdEdit.getText().toString();
                    } catch (Exception e) {}

                    boolean closeAfter = false;
                    int validationResult = validator.validate(pwd);

                    // Codes 0 and 2 clear the error and 1 shows it. Any other value matches no
                    // case and leaves the error row as it was. Only 2 sets closeAfter.
                    switch (validationResult) {

                        case 0:
                            showError(false, errorLayout, errorCaption, "");
                            break;

                        case 1:
                            showError(true, errorLayout, errorCaption, "Неправильный код");
                            break;

                        case 2:
                            showError(false, errorLayout, errorCaption, "");
                            closeAfter = true;
                            break;
                    }

                    // On acceptance the listener gets 0 before the keyboard is hidden and the
                    // dialog dismissed. The field is then cleared, so the next show call has
                    // nothing to dismiss.
                    if (closeAfter) {
                        if (listener != null) {
                            listener.onAction(0);
                        }
                        activity.hideKeyboard(activity, pwdEdit);
                        BaseActivity.dismissDialog(dialog);
                        dialog = null;
                    }
                }
            }
        );

        ImageButton btn2 = (ImageButton) dialogLay.findViewById(R.id.checkPwdDialogBtnCancel);
        btn2.setOnClickListener(
            new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    showError(false, errorLayout, errorCaption, "");
                    if (listener != null) {
                        listener.onAction(1);
                    }
                    activity.hideKeyboard(activity, pwdEdit);
                    BaseActivity.dismissDialog(dialog);
                    dialog = null;
                }
            }
        );

        dialog.setOnDismissListener(
            new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (listener != null) {
                        listener.onAction(1);
                    }
                    activity.hideKeyboard(activity, pwdEdit);

                    // The parameter shadows the static field, hence the class-qualified name. The
                    // identity check stops a late dismissal of an older dialog from clearing the
                    // reference to a newer one.
                    if (CheckPasswordDialog.dialog == dialog)
                        CheckPasswordDialog.dialog = null;
                }
            }
        );

        dialog.show();
        // Posting through the field's view defers showKeyboard to a later turn of the UI thread,
        // after show has returned.
        pwdEdit.post(
            new Runnable() {

                @Override
                public void run() {

                    activity.showKeyboard(activity, pwdEdit);
                }
            }
        );
    }


    /**
     * Does nothing if any argument is null. Otherwise it sets the caption text, even when hiding,
     * and sets the row to VISIBLE or GONE; GONE means a hidden row takes no space.
     */
    public static void showError(boolean showError,
        LinearLayout errorLayout, TextView errorCaption, String errorText) {

        if(errorLayout == null || errorCaption == null || errorText == null)
            return;

        errorCaption.setText(errorText);
        int visibility = showError ? View.VISIBLE : View.GONE;
        errorLayout.setVisibility(visibility);
    }

}
