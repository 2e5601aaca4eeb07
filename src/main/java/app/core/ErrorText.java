/*
 * Builds the tail appended to error messages, using the device's connectivity state read through
 * ContextInstaller's context.
 */
package app.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import appbase.ContextInstaller;

/**
 * Texts added to error messages shown to the user.
 */
public class ErrorText
{
    /**
     * The detail to append to an error message: a no-network note when the device has no connection,
     * otherwise the given detail (null gives "").
     */
    public static String suffix(String detail)
    {
        Context context = ContextInstaller.getContext();
        if (context != null)
        {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
            // The note replaces the detail only when the connectivity service exists and reports
            // no active network or one that is not connected. With no context or no service, the
            // detail is returned.
            if (cm != null && (info == null || !info.isConnected()))
            {
                return " - нет подключения к сети";
            }
        }
        return detail == null ? "" : detail;
    }
}
