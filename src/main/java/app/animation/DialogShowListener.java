/*
 * When the dialog it is attached to is shown, posts a DelayedFocusTask on the login field with a
 * 300 ms delay, and that task then opens the keyboard for the field.
 */
package app.animation;

import android.content.DialogInterface;
import android.widget.EditText;

import ru.talvovan.app_288000054413.BaseActivity;

class DialogShowListener implements DialogInterface.OnShowListener {

    final EditText loginText;
    final BaseActivity activity;

    DialogShowListener(EditText text, BaseActivity baseActivity) {
        this.loginText = text;
        this.activity = baseActivity;
    }


    @Override
    public void onShow(DialogInterface dialog) {
        loginText.postDelayed(
                new DelayedFocusTask(this), 300);
    }


}
