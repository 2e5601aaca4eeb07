/*
 * Keeps one random UUID token in the "push_registration" preferences. The first register call
 * makes and stores it, later calls reuse it, and every call logs it.
 */
package app.animation;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in: push registration. There is no push service: registering makes and keeps a local
 * device token, nothing more.
 */
public class PushRegistrar {

    private static final String PREFS = "push_registration";

    public static void register(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        // After the app data is cleared, the next call makes a new token.
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).apply();
        }
        AppLog.info("PUSH", "push stand-in registered, token=" + token);
    }
}
