/*
 * Posts onStart to the main looper, then sends the report on a new thread and posts onFinish plus
 * a toast back to the main looper. Both go through the same main-thread queue, and onStart is
 * posted before the thread starts, so onStart runs before onFinish.
 */
package core;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.IOException;

import app.animation.AppLog;
import app.animation.HttpConfigurer;
import app.animation.ServerConfig;

/**
 * Sends an error report to the server (POST /api/reports: info is the screen state and error text,
 * device the device); a web page's log goes the same way (AppUrlWebController.sendOwnLog). The
 * request runs on a background thread; onStart and onFinish run on the UI thread before and after
 * it, and a toast shows the outcome.
 */
public class ReportSender
{
	private static final String TAG = "REPORT";

	/**
	 * @param what   what is sent, in the genitive case ("отчета"), for the toast
	 * @param silent true to show no toast
	 */
	public static void sendReport(final Activity activity, final String info, final String what, final boolean silent,
								  final Runnable onStart, final Runnable onFinish)
	{
		final Handler ui = new Handler(Looper.getMainLooper());
		if (onStart != null) ui.post(onStart);
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				boolean ok;
				try
				{
					// info goes through String.valueOf, so a null info is sent as the text "null".
					HttpConfigurer.post(ServerConfig.getBaseUrl() + "/api/reports", "info", String.valueOf(info),
							"device", Build.MANUFACTURER + " " + Build.MODEL + " sdk=" + Build.VERSION.SDK_INT);
					ok = true;
				}
				catch (IOException e)
				{
					AppLog.error(TAG, "send failed: " + e);
					ok = false;
				}
				final boolean sent = ok;
				ui.post(new Runnable()
				{
					@Override
					public void run()
					{
						// onFinish runs whether or not the send succeeded, and before the toast.
						if (onFinish != null) onFinish.run();
						// With what set to "отчета" the toast reads "Отправка отчета завершена" or
						// "Ошибка отправки отчета"; a finishing activity gets no toast.
						if (!silent && activity != null && !activity.isFinishing())
							Toast.makeText(activity, (sent ? "Отправка " : "Ошибка отправки ") + what + (sent ? " завершена" : ""),
									Toast.LENGTH_LONG).show();
					}
				});
			}
		}, "report-sender").start();
	}
}
