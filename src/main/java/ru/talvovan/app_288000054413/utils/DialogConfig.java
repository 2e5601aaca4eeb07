/*
 * Holds what a dialog shows: title, message, an ordered set of button codes with captions, and the
 * optional don't-show-again setting with its settings section and key. Buttons live in a
 * LinkedHashMap, so the constructor's code order is the display order. A repeated code keeps its
 * first position but takes its latest caption. Default captions and colors come from static
 * lookups by code, and callers can replace a caption per button.
 */
package ru.talvovan.app_288000054413.utils;

import android.graphics.Color;

import java.util.LinkedHashMap;

/**
 * A DialogActivity dialog: title, text and buttons. A button is given by its code, which also
 * comes to ConfirmListener: 2 - "Да", -3 - "Нет", -1 - "Отмена", 0 - "OK". Code -1 also comes
 * when the dialog is closed without a button.
 */
public class DialogConfig
{
	public static final int BUTTON_YES = 2;
	public static final int BUTTON_NO = -3;
	public static final int BUTTON_CANCEL = -1;
	public static final int BUTTON_OK = 0;

	/** the settings section holding the don't-show-again choices */
	private static final String SETTINGS_SECTION = "Dialogs";

	/**
	 * The dialog's result: the tapped button's code (-1 - closed without one). DialogActivity calls
	 * onResult; screens override the handler under any of the names below, as they all chain.
	 */
	public interface ConfirmListener
	{
		/**
		 * Each default passes the result one step down the chain, so overriding any single method
		 * receives it. Overriding an earlier method stops the call from reaching the later ones.
		 */
		default void onResult(DialogConfig config, int result) { onConfirm(config, result); }

		default void onConfirm(DialogConfig config, int result) { onDialogResult(config, result); }

		default void onDialogResult(DialogConfig config, int result) { onButtonClick(config, result); }

		default void onButtonClick(DialogConfig config, int result) { onButton(config, result); }

		default void onButton(DialogConfig config, int result) { onAction(config, result); }

		/** last in the chain: a listener overriding none of them does nothing */
		default void onAction(DialogConfig config, int result) { }
	}

	public final String title;
	public final String message;
	private final LinkedHashMap<Integer, String> buttons = new LinkedHashMap<>();
	private boolean doNotShowAgain = false;
	private String settingsSection;
	private String settingsKey;

	/**
	 * @param buttonIds button codes in display order
	 */
	public DialogConfig(String title, String message, int... buttonIds)
	{
		this.title = title;
		this.message = message;
		for (int id : buttonIds)
			buttons.put(id, getDefaultButtonText(id));
	}

	public static String getDefaultButtonText(int id)
	{
		switch (id)
		{
			case BUTTON_YES: return "Да";
			case BUTTON_NO: return "Нет";
			case BUTTON_CANCEL: return "Отмена";
			// Any code other than the three named ones, BUTTON_OK included, gets the OK caption.
			default: return "OK";
		}
	}

	/** Consent blue, "Нет" red, "Отмена" grey. */
	public static int getButtonColor(int id)
	{
		switch (id)
		{
			case BUTTON_NO: return Color.parseColor("#C62828");
			case BUTTON_CANCEL: return Color.parseColor("#757575");
			// BUTTON_YES, BUTTON_OK and any unknown code all share this color.
			default: return Color.parseColor("#1565C0");
		}
	}

	/** code -> caption, in display order */
	public LinkedHashMap<Integer, String> getButtons()
	{
		// Returns the live map, not a copy, so the caller's changes show in the dialog.
		return buttons;
	}

	/** Whether to show the don't-show-again box. */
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
		// Falls back to the common section when no own section was set. Setting null brings the
		// fallback back.
		return (settingsSection != null) ? settingsSection : SETTINGS_SECTION;
	}

	/** The don't-show-again key: by the dialog's title and text unless set. */
	public String getSettingsKey()
	{
		// The default key comes from the title and message together. Two dialogs with the same
		// text share one choice, and changing either text starts a fresh one. hashCode can be
		// negative, which gives a key such as show_-12345.
		return (settingsKey != null) ? settingsKey : "show_" + (title + "|" + message).hashCode();
	}

	/** An own settings section for don't-show-again instead of the common one. */
	public void setSettingsSection(String section)
	{
		settingsSection = section;
	}

	/** An own don't-show-again key instead of the one by the dialog's text. */
	public void setSettingsKey(String key)
	{
		settingsKey = key;
	}

	/** A button that was not there is added at the end. */
	public void setButtonText(int id, String text)
	{
		// An existing code keeps its place; only its caption changes.
		buttons.put(id, text);
	}
}
