package ru.talvovan.app_288000054413.utils;

import android.graphics.Color;

import java.util.LinkedHashMap;

/**
 * Описание диалога DialogActivity: заголовок, текст и кнопки. Кнопка задается кодом, он же
 * приходит в ConfirmListener: 2 - "Да", -3 - "Нет", -1 - "Отмена", 0 - "OK". Код -1 приходит и
 * когда диалог закрыт без кнопки.
 */
public class DialogConfig
{
	public static final int BUTTON_YES = 2;
	public static final int BUTTON_NO = -3;
	public static final int BUTTON_CANCEL = -1;
	public static final int BUTTON_OK = 0;

	/** раздел настроек, где хранится "больше не показывать" */
	private static final String SETTINGS_SECTION = "Dialogs";

	/**
	 * Результат диалога: код нажатой кнопки (-1 - закрыт без кнопки). DialogActivity вызывает
	 * onResult; экраны переопределяют обработчик под одним из имен ниже - все они ведут в один.
	 */
	public interface ConfirmListener
	{
		default void onResult(DialogConfig config, int result) { onConfirm(config, result); }

		default void onConfirm(DialogConfig config, int result) { onDialogResult(config, result); }

		default void onDialogResult(DialogConfig config, int result) { onButtonClick(config, result); }

		default void onButtonClick(DialogConfig config, int result) { onButton(config, result); }

		default void onButton(DialogConfig config, int result) { onAction(config, result); }

		/** последний в цепочке: слушатель, не переопределивший ни одного из них, ничего не делает */
		default void onAction(DialogConfig config, int result) { }
	}

	public final String title;
	public final String message;
	private final LinkedHashMap<Integer, String> buttons = new LinkedHashMap<>();
	private boolean doNotShowAgain = false;
	private String settingsSection;
	private String settingsKey;

	/**
	 * @param buttonIds коды кнопок в порядке показа
	 */
	public DialogConfig(String title, String message, int... buttonIds)
	{
		this.title = title;
		this.message = message;
		for (int id : buttonIds)
			buttons.put(id, getDefaultButtonText(id));
	}

	/** Надпись кнопки по ее коду */
	public static String getDefaultButtonText(int id)
	{
		switch (id)
		{
			case BUTTON_YES: return "Да";
			case BUTTON_NO: return "Нет";
			case BUTTON_CANCEL: return "Отмена";
			default: return "OK";
		}
	}

	/** Цвет кнопки: согласие - синий, "Нет" - красный, "Отмена" - серый */
	public static int getButtonColor(int id)
	{
		switch (id)
		{
			case BUTTON_NO: return Color.parseColor("#C62828");
			case BUTTON_CANCEL: return Color.parseColor("#757575");
			default: return Color.parseColor("#1565C0");
		}
	}

	/** Кнопки: код -> надпись, в порядке показа */
	public LinkedHashMap<Integer, String> getButtons()
	{
		return buttons;
	}

	/** Показывать флажок "больше не показывать" */
	public boolean hasDoNotShowAgain()
	{
		return doNotShowAgain;
	}

	public void setDontAskOption(boolean enabled)
	{
		doNotShowAgain = enabled;
	}

	public String getSettingsSection()
	{
		return (settingsSection != null) ? settingsSection : SETTINGS_SECTION;
	}

	/** Ключ флажка "больше не показывать" - по заголовку и тексту диалога */
	public String getSettingsKey()
	{
		return (settingsKey != null) ? settingsKey : "show_" + (title + "|" + message).hashCode();
	}

	/** Свой раздел настроек для флажка "больше не показывать" (вместо общего) */
	public void setSettingsSection(String section)
	{
		settingsSection = section;
	}

	/** Свой ключ флажка "больше не показывать" (вместо ключа по тексту диалога) */
	public void setSettingsKey(String key)
	{
		settingsKey = key;
	}

	/** Надпись кнопки с кодом id (кнопки, которой не было, добавляется в конец) */
	public void setButtonText(int id, String text)
	{
		buttons.put(id, text);
	}
}
