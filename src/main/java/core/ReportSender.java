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
 * Отправка отчета об ошибке на сервер (POST /api/reports: info - состояние экрана и текст ошибки,
 * device - устройство); так же уходит и журнал веб-страницы (AppUrlWebController.sendOwnLog).
 * Запрос идет в фоновом потоке; onStart и onFinish выполняются в UI-потоке до и после него, итог
 * показывается всплывающей подсказкой.
 */
public class ReportSender
{
	private static final String TAG = "REPORT";

	/**
	 * @param what   что отправляется, в родительном падеже ("отчета") - для подсказки
	 * @param silent true - не показывать подсказку с итогом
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
						if (onFinish != null) onFinish.run();
						if (!silent && activity != null && !activity.isFinishing())
							Toast.makeText(activity, (sent ? "Отправка " : "Ошибка отправки ") + what + (sent ? " завершена" : ""),
									Toast.LENGTH_LONG).show();
					}
				});
			}
		}, "report-sender").start();
	}
}
