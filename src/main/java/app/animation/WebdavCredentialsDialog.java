/*
 * Shows a dialog asking for a login and password and reports through CredentialsListener. OK with
 * both fields non-empty gives result 0 with both strings; Cancel or any other dismissal gives 1
 * with nulls. A static reference tracks the open dialog, and show2 closes the previous one first.
 * One click listener serves both buttons and tells them apart by the OK button's tag. A
 * one-element flag stops the dismiss listener from sending a second result after a button has
 * reported. DialogShowListener opens the keyboard on the login field once the dialog is shown.
 */
package app.animation;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import core.DialogFactory;
import text.StringUtils;
import ru.talvovan.app_288000054413.BaseActivity;
import ru.talvovan.app_288000054413.R;

public class WebdavCredentialsDialog {

    public static interface CredentialsListener {

        void onResult(int result, String login, String password);
    }
    ;

    /**
     * The dialog opened by the latest show2 call. A button press or dismissDialog clears it, as
     * does the dismiss listener if the field still points at the dismissed dialog.
     */
    private static Dialog dialog = null;

    /**
     * Also called at the start of show2; a dismiss listener that runs later finds the field
     * already null and leaves it.
     */
    public static void dismissDialog() {
        BaseActivity.dismissSafely(dialog);
        dialog = null;
    }


    public static void show2 (final BaseActivity activity, final CredentialsListener listener) {

        dismissDialog();
        // A null activity ends the call after the earlier dialog is closed; nothing is shown and
        // the listener is never called.
        if (activity == null) return ;

        View dialogLay = BaseActivity.getLayoutInflater(activity).
             inflate(R.layout.webdav_enter_credentials_dialog_layout, null);
        Dialog dialog2 = DialogFactory.createDialog (activity, dialogLay);

        dialog = dialog2;

        // A touch outside dismisses the dialog, which reaches the dismiss listener and reports 1.
        dialog2.setCanceledOnTouchOutside(true);
        dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout someLay = (LinearLayout) dialogLay.findViewById(R.id.webdavEnterCredentialsDialogTopLay);
        ViewUtils.setBackground(someLay, (NinePatchDrawable) DrawableUtils.getNinePatch(activity, R.mipmap.login_top));

        int paddingVal = ViewUtils.dpToPx(15.0f, activity);
        LinearLayout ninePatchedLay = (LinearLayout) dialogLay.findViewById(R.id.webdavEnterCredentialsDialogCaptionLay);
        ViewUtils.setBackground(ninePatchedLay,
            (NinePatchDrawable) DrawableUtils.getNinePatch(activity, R.mipmap.login_top_content));
        ninePatchedLay.setPadding(0, 0, 0, paddingVal);

        ViewUtils.applyFont((TextView) dialogLay.findViewById(R.id.webdavEnterCredentialsDialogCaptionText));

        //login text field
        EditText text1 = (EditText) dialogLay.findViewById(R.id.webdavEnterCredentialsLoginText);
        text1.setBackgroundResource(android.R.drawable.editbox_background_normal);
        ViewUtils.applyFont(text1);


        //password text field
        EditText text2 = (EditText) dialogLay.findViewById(R.id.webdavEnterCredentialsPasswordText);
        text2.setBackgroundResource(android.R.drawable.editbox_background_normal);
        ViewUtils.applyFont(text2);


        paddingVal = ViewUtils.dpToPx(10.0f, activity);
        ninePatchedLay = (LinearLayout) dialogLay.findViewById(R.id.webdavEnterCredentialsDialogMiddleLay);
        ViewUtils.setBackground(ninePatchedLay,
                (NinePatchDrawable) DrawableUtils.getNinePatch(activity, R.mipmap.login_bottom_content));
        ninePatchedLay.setPadding(paddingVal, 0, paddingVal, 0);


        someLay = (LinearLayout) dialogLay.findViewById(R.id.webdavEnterCredentialsDialogBottomLay);
        ViewUtils.setBackground(someLay,
                (NinePatchDrawable) DrawableUtils.getNinePatch(activity, R.mipmap.login_bottom));

        ImageView btnOk = (ImageView) dialogLay.findViewById(R.id.webdavEnterCredentialsBtnOk);
        // The tag is how the shared click listener tells OK from Cancel; Cancel has none, so its
        // result stays 1 with null login and password.
        btnOk.setTag("ok");
        ImageView btnCancel = (ImageView) dialogLay.findViewById(R.id.webdavEnterCredentialsBtnCancel);

        // set once a button has reported: the dismissal that follows reports nothing more
        final boolean[] reported = {false};
        // The array makes the flag writable from both anonymous classes, which can only capture
        // effectively final locals.
        View.OnClickListener btnClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v == null) return;

                    int result = 1; //cancel

                    String login = null;
                    String pwd = null;

                    String tag0 = (String) v.getTag();
                    if (tag0 != null && tag0.equals("ok")) {
                        result = 0;

                        login = text1.getText().toString();
                        // An empty login or password shows a toast and returns before anything is
                        // reported, leaving the dialog open for correction.
                        if (StringUtils.isEmpty(login)) {
                            Toast.makeText(activity, "Логин не может быть пустым", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        pwd = text2.getText().toString();
                        if(StringUtils.isEmpty(pwd)) {
                            Toast.makeText(activity, "Пароль не может быть пустым", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }

                    // The listener hears the result and the flag is set before the dialog is
                    // dismissed, so the dismissal that follows skips its own report.
                    if (listener != null) {
                        listener.onResult(result, login, pwd);
                    }
                    reported[0] = true;
                    activity.hideKeyboard(activity, text1);
                    activity.hideKeyboard(activity, text2);
                    activity.dismissSafely(dialog);
                    dialog = null;
                }
            };

        btnOk.setOnClickListener(btnClickListener);
        btnCancel.setOnClickListener(btnClickListener);

        // The keyboard opens on the login field 300 ms after the dialog appears.
        dialog2.setOnShowListener(
            new DialogShowListener(text1, activity));

        // On dismissal by any path, clears the static reference (when it still holds this dialog) so
        // later calls do not act on a dialog that is already gone.
        dialog2.setOnDismissListener(
            new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // Runs on every dismissal; result 1 is sent only if no button reported first.
                    activity.onDialogDismissed();
                    if (listener != null && !reported[0]) {
                        listener.onResult(1, null, null);
                    }
                    if (dialog == dialogInterface) dialog = null;
                }
            }
        );

        dialog2.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog2.show();

    }

}
