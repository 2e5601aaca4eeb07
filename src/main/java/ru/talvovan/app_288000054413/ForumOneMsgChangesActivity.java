/*
 * Shows the edit history of one forum message in a list, with a controller doing the loading and
 * display. onCreate reads the element reference and the message's serial and number ids from the
 * start bundle, passes them with extraId to the controller and attaches the list view. saveState
 * writes the same three values under the same keys so a recreated screen gets them back. Title
 * text and handler messages not consumed by the base class come from the controller.
 */
package ru.talvovan.app_288000054413;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import app.element.ui.ForumMsgChangesController;

import app.animation.BundleUtils;

import app.animation.AppLog;

import model.Element;

public class ForumOneMsgChangesActivity extends BaseActivity implements View.OnClickListener {
	private ForumMsgChangesController changesController;
	private int elementSecondary = -1;
	private int elementPrimary = -1;
	private int forumMsgSerId = -1;      // Идентификатор сообщения
	private int forumMsgNumId = -1;      // Номер сообщения в теме
	/**
	 * Stays -1 in this class and is passed to the controller as is.
	 */
	private int extraId = -1;                  // извлекаемый идентификатор

	@Override
	public void updateTitle() {
		super.updateTitle();
		setTitleText(changesController.getTitle());
		applyTitle();
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (super.handleMessage(msg)) return true;
		if (changesController != null)
			return changesController.handleMessage(msg);
		else {
			AppLog.logNullObject("forumOneMsgChangesRepresentationController", "handleMessage");
			return false;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LayoutInflater inflater = BaseActivity.getInflater(this);
		View createdView = inflater.inflate(R.layout.activity_one_forum_msg_changes_history, null);
		setContentView(createdView);
		ListView forumMsgChangesListView = (ListView)createdView.findViewById(R.id.forumMsgChangesListView);

		// Reset before reading, so a missing bundle or missing keys leave every id at -1.
		elementSecondary = -1;
		elementPrimary = -1;
		forumMsgSerId = -1;
		forumMsgNumId = -1;
		extraId = -1;

		Bundle b = getStartBundle(savedInstanceState);
		if (b != null) {
			// The element reference is kept as one string and split into primary and secondary
			// parts.
			AppLog.ElementRef eRef = Element.parseElementRef(BundleUtils.getString(b, "bundle_param_element", ""));
			elementPrimary = eRef.primary;
			elementSecondary = eRef.secondary;
			forumMsgSerId = BundleUtils.getInt(b, "forum_msg_ser_id", -1);
			forumMsgNumId = BundleUtils.getInt(b, "forum_msg_num_id", -1);
		}

		changesController = new ForumMsgChangesController(this, elementSecondary, elementPrimary,
				forumMsgSerId, forumMsgNumId, extraId);
		changesController.attachListView(forumMsgChangesListView);
	}

	// Сохранение состояния активити
	@Override
	public void saveState(Bundle b) {
		if (b == null) return;
		// Any exception while writing the bundle is dropped, leaving whatever was already written.
		try {  // Ошибка сохранения состояния игнорируется
			BundleUtils.putString(b, "bundle_param_element", Element.formatElementRef(elementPrimary, elementSecondary));
			BundleUtils.putInt(b, "forum_msg_ser_id", forumMsgSerId);
			BundleUtils.putInt(b, "forum_msg_num_id", forumMsgNumId);
		} catch (Exception ignored) {}
	}

	@Override
	public String getScreenName() {
		// Gives names such as "ForumOneMsgChangesActivity:element=5:2;msg=100:3".
		return String.format("ForumOneMsgChangesActivity:element=%d:%d;msg=%d:%d",
				elementPrimary, elementSecondary, forumMsgSerId, forumMsgNumId);
	}
}
