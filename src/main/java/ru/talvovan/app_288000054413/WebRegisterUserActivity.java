/*
 * Runs the web URL activity in register mode and turns the page's JSON reply into stored
 * credentials. createAuthListener returns a callback that checks error_code, error_text and a data
 * object holding an email and an optional password. On success it saves them through
 * BaseActivity.saveCredentials, sets RESULT_OK and finishes. A reply that fails any check or
 * cannot be parsed is logged, and the callback returns false without saving or finishing.
 */
package ru.talvovan.app_288000054413;

import android.app.Activity;
import android.content.Intent;

import app.element.ui.AppUrlWebController;

import text.StringUtils;

import app.animation.JsonUtils;
import app.animation.AppLog;

import org.json.JSONObject;

/**
 * web_register_user_activity;
 */
public class WebRegisterUserActivity extends WebAppUrlActivity {

    @Override
    public boolean isRegisterMode() { return true; }

    @Override
    public String getDebugDescription() {
        // Prefixes the base description with this class name.
        return String.format("WebRegisterUserActivity>%s", super.getDebugDescription());
    }

    @Override
    public AppUrlWebController.AuthUrlListener createAuthListener() {
        return new AppUrlWebController.AuthUrlListener() {
            @Override
            public boolean onResponse(String webRegResponse) {
                try {
                    // Malformed JSON throws here and is handled by the catch below, which returns
                    // false.
                    JSONObject response = new JSONObject(webRegResponse);
                    // A missing error_code reads as -1 and is rejected, so any code of zero or
                    // above passes this check, for example "error_code":0.
                    int errorCode = JsonUtils.getInt(response, "error_code", -1);
                    if (errorCode < 0) {
                        AppLog.warn("WRUA", String.format("no error_code webReg.response = \"%s\"", StringUtils.orDefault(webRegResponse, "(null)")));
                        return false;
                    }

                    String errorText = JsonUtils.getString(response, "error_text", "");
                    // Any non-empty error_text rejects the reply, so a successful reply needs
                    // error_text absent or "".
                    if (errorText.length() > 0) {
                        AppLog.warn("WRUA", String.format("no error_text webReg.response = \"%s\"", StringUtils.orDefault(webRegResponse, "(null)")));
                        return false;
                    }

                    JSONObject data = JsonUtils.getJsonObject(response, "data", null);
                    if (data == null) {
                        AppLog.warn("WRUA", String.format("no data webReg.response = \"%s\"", StringUtils.orDefault(webRegResponse, "(null)")));
                        return false;
                    }
                    // Both fields default to "" when missing; an empty email rejects the reply,
                    // but an empty password does not.
                    String email = JsonUtils.getString(data, "email", "");
                    String pwd = JsonUtils.getString(data, "pwd", "");
                    if (email.length() == 0) {
                        AppLog.warn("WRUA", String.format("no email webReg.response = \"%s\"", StringUtils.orDefault(webRegResponse, "(null)")));
                        return false;
                    }
                    // An empty password still counts as a completed registration: only the
                    // normalized email is saved, with an empty password.
                    if (pwd.length() == 0) {
                        BaseActivity.traceStep("webReg.storeEmailAndExit");
                        email = StringUtils.normalize(email);
                        pwd = "";
                        BaseActivity.saveCredentials(true, email, pwd, 0, "", "");
                        AppLog.info("WRUA", String.format("webReg.email_store registration completed! email=%s pwd_length=0", email));
                        Intent output = new Intent();
                        WebRegisterUserActivity.this.setResult(Activity.RESULT_OK, output);
                        WebRegisterUserActivity.this.finish();
                        return true;
                    }

                    // For a reply such as
                    // {"error_code":0,"error_text":"","data":{"email":..,"pwd":..}}, both values
                    // are normalized and saved, and the log records only the password's length.
                    BaseActivity.traceStep("webReg.storeLoginPasswordAndExit");
                    email = StringUtils.normalize(email);
                    pwd = StringUtils.normalize(pwd);
                    BaseActivity.saveCredentials(true, email, pwd, 0, "", "");
                    AppLog.info("WRUA", String.format("webReg.login/pwd_store registration completed! email=%s pwd_length=%d", email, pwd.length()));
                    // An empty Intent with RESULT_OK tells the caller that registration finished;
                    // no data is attached to it.
                    Intent output = new Intent();
                    WebRegisterUserActivity.this.setResult(Activity.RESULT_OK, output);
                    WebRegisterUserActivity.this.finish();
                    return true;
                } catch (Exception e) {
                    // Any exception is logged together with the raw reply, and false is returned.
                    AppLog.logException(e);
                    AppLog.error("WRUA", String.format("!!! except webReg.register_user = \"%s\"", StringUtils.orDefault(webRegResponse, "(null)")), e);
                    return false;
                }
            }
        };
    }
}
