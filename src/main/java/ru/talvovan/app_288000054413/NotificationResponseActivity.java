/*
 * Bridges a notification tap to the screen it concerns. onCreate records the tap in a process-wide
 * pending list, starts the target screen and finishes at once without showing anything. Later,
 * dispatchNotifications removes the entries matching a screen name while holding the list's lock.
 * It then cancels those notifications and shows their text outside the lock. The list lives only
 * in memory, so taps not yet dispatched are lost if the process ends.
 */
package ru.talvovan.app_288000054413;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;

import app.animation.AppLog;
import app.animation.BundleUtils;

/**
 * Answers a tap on a system notification: remembers which screen the notification is for, opens the
 * screen passed as "notification_open" (else the main menu) and closes. The screen, once shown,
 * calls dispatchNotifications, which takes the notification out of the shade and, unless silent,
 * shows its text in a toast.
 * <br>Extras: "notification_id" (NotificationManager id), "notification_screen" (screen name, empty -
 * any), "notification_text", "notification_open".
 */
public class NotificationResponseActivity extends Activity
{
	private static final String TAG = "NOTIFRESP";

	/** A tapped notification waiting for its screen */
	private static class PendingResponse
	{
		final int id;
		final String screen;
		final String text;

		PendingResponse(int id, String screen, String text)
		{
			this.id = id;
			this.screen = screen;
			this.text = text;
		}
	}

	/**
	 * The list is shared by all instances and threads, and every access synchronizes on the list
	 * itself.
	 */
	private static final ArrayList<PendingResponse> pending = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// The id is -1 when missing. Such an entry is still queued, but its notification is never
		// cancelled.
		int id = intent.getIntExtra("notification_id", -1);
		// String.valueOf always yields a non-null string, which dispatchNotifications relies on
		// when it calls length() and equals().
		String screen = String.valueOf(BundleUtils.getString(intent.getExtras(), "notification_screen", ""));
		String text = String.valueOf(BundleUtils.getString(intent.getExtras(), "notification_text", ""));
		synchronized (pending)
		{
			pending.add(new PendingResponse(id, screen, text));
		}
		AppLog.event(TAG, String.format("tap id=%d screen=%s", id, screen));

		// The main menu is the fallback target. CLEAR_TOP with SINGLE_TOP reuses a running main
		// menu and removes the screens above it.
		Intent main = new Intent().setClassName(this, getPackageName() + ".ContactsMainMenuActivity");
		main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// "notification_open": the screen the notification opens (none - the main menu)
		Intent open = intent.getParcelableExtra("notification_open");
		startActivity(open != null ? open : main);
		// Finishing right away keeps this activity out of the back stack.
		finish();
	}

	/**
	 * Screen screenName is shown: handles the tapped notifications for it (or for any screen).
	 */
	public static void dispatchNotifications(String screenName, boolean silent)
	{
		Context context = ApplicationCustom.getAppContext();
		ArrayList<PendingResponse> delivered = new ArrayList<>();
		synchronized (pending)
		{
			Iterator<PendingResponse> it = pending.iterator();
			while (it.hasNext())
			{
				PendingResponse r = it.next();
				// An entry with an empty screen matches whichever screen dispatches first.
				if (r.screen.length() == 0 || r.screen.equals(screenName))
				{
					delivered.add(r);
					it.remove();
				}
			}
		}
		// Matching entries are already removed from the list, so they are dropped even when no
		// context is available.
		if (delivered.isEmpty() || context == null) return;
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		for (PendingResponse r : delivered)
		{
			AppLog.event(TAG, String.format("dispatch id=%d to %s silent=%s", r.id, screenName, silent));
			// Negative ids, such as the -1 default, are skipped.
			if (nm != null && r.id >= 0) nm.cancel(r.id);
			// A silent dispatch still cancels the notification; only the toast is suppressed.
			if (!silent && r.text.length() > 0) Toast.makeText(context, r.text, Toast.LENGTH_LONG).show();
		}
	}
}
