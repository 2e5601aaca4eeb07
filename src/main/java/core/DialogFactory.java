package core;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

/**
 * Диалоги приложения со своей разметкой. Разметка ставится в окно только при первом показе
 * (onCreate диалога), поэтому после создания еще можно вызвать requestWindowFeature - все
 * вызывающие так и делают (убирают заголовок).
 */
public class DialogFactory
{
	/**
	 * Диалог с разметкой content
	 */
	public static Dialog createDialog(Context context, final View content)
	{
		return new Dialog(context)
		{
			@Override
			protected void onCreate(Bundle savedInstanceState)
			{
				super.onCreate(savedInstanceState);
				setContentView(content);
			}
		};
	}

	public static Dialog create(Context context, View content)
	{
		return createDialog(context, content);
	}

	/** Диалог с разметкой content в теме themeResId */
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
