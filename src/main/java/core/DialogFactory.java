/*
 * Builds Dialogs, optionally themed, whose content view is applied in onCreate.
 */
package core;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

/**
 * The app's dialogs with their own layout. The layout is set on first show only (the dialog's
 * onCreate), so requestWindowFeature can still be called after creation; every caller does so
 * (to drop the title).
 */
public class DialogFactory
{
	public static Dialog createDialog(Context context, final View content)
	{
		return new Dialog(context)
		{
			@Override
			protected void onCreate(Bundle savedInstanceState)
			{
				super.onCreate(savedInstanceState);
				// Runs on the first show, after any window features the caller requested on the
				// new dialog.
				setContentView(content);
			}
		};
	}

	public static Dialog create(Context context, View content)
	{
		// Same as createDialog; the themed overload below builds its own subclass the same way.
		return createDialog(context, content);
	}

	public static Dialog create(Context context, int themeResId, final View content)
	{
		return new Dialog(context, themeResId)
		{
			@Override
			protected void onCreate(Bundle savedInstanceState)
			{
				super.onCreate(savedInstanceState);
				setContentView(content);
			}
		};
	}
}
