package core;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import app.animation.AppLog;
import app.animation.HttpConfigurer;
import app.animation.ServerConfig;

/**
 * Отправка отчета об ошибке на сервер (POST /api/reports: info - состояние экрана и текст ошибки,
 * device - устройство). Запрос идет в фоновом потоке; onStart и onFinish выполняются в UI-потоке
 * до и после него, итог показывается всплывающей подсказкой.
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
					post(ServerConfig.getBaseUrl() + "/api/reports",
							"info=" + URLEncoder.encode(String.valueOf(info), "UTF-8")
									+ "&device=" + URLEncoder.encode(Build.MANUFACTURER + " " + Build.MODEL + " sdk=" + Build.VERSION.SDK_INT, "UTF-8"));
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

	private static void post(String url, String form) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try
		{
			HttpConfigurer.configure(connection);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = connection.getOutputStream())
			{
				out.write(form.getBytes("UTF-8"));
			}
			int code = connection.getResponseCode();
			if (code < 200 || code >= 300) throw new IOException("HTTP " + code + " " + url);
		}
		finally
		{
			connection.disconnect();
		}
	}
}
