/*
 * Shows one of three font-adjustment screens, chosen by an integer read from the launching intent.
 * onCreate inflates the layout for that type and looks up only that layout's views. It then hands
 * every reference to an AppSettings controller in a single setViews call, so views absent from the
 * chosen screen arrive as null. The controller then answers back presses, supplies the action-bar
 * subtitle and receives onStart, and its close callback finishes the activity. The other lifecycle
 * methods rely on onCreate having built the controller; each checks for null and logs the gap
 * instead of failing.
 */
package ru.talvovan.app_288000054413;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.element.ui.AppSettings;

import app.animation.AppLog;

import app.animation.BundleUtils;
import app.animation.ViewUtils;

public class FontAdjustmentActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Built in onCreate and null before that, which is why every later lifecycle method guards
	 * against a missing controller.
	 */
	private AppSettings representationController;

	/**
	 * Inflated content of the chosen layout; every findViewById in onCreate searches this tree
	 * rather than the activity window.
	 */
	private View rootView = null;
	
	// Нажатия не обрабатываются
	@Override
	public void onClick(View v) {
	}
	
	// Вызывается при создании Activity
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Инициализация
		super.onCreate(savedInstanceState);
		// Тип настройки шрифтов (0 - контакты, 1 - сообщения, 2 - отметки)
		int type = 0;
		// The intent may be absent, and a missing extra also yields the default 0, so both cases
		// end on the contacts screen.
		Intent intent = getIntent();
		if(intent != null) {
			type = BundleUtils.getIntExtra(intent, "font_adjustment_type", 0);
		}

		// Starting from the contacts layout covers unknown types: type 5, for example, matches no
		// case and keeps this layout. The same value 5 is still passed to AppSettings and also
		// matches no case in the second switch, so setViews then receives only nulls.
		int layout_id = R.layout.font_adjustment_contacts;
		switch (type) {
			case 0:
				layout_id = R.layout.font_adjustment_contacts;
				break;
			case 1:
				layout_id = R.layout.font_adjustment_messages;
				break;
			case 2:
				layout_id = R.layout.font_adjustment_marks;
				break;
		}

		// Формирование интерфейса
		rootView = inflaterFor(this).inflate(layout_id, null);
		// The layout must be set before the controller is built and before the lookups below run
		// against rootView.
		setContentView(rootView);

		// The type given here must match the inflated layout, because the controller is told which
		// screen it drives while the views only arrive later through setViews.
		representationController = new AppSettings(this, type, new AppSettings.OnCloseListener() {
			@Override
			public void onCloseRequested() {
				// Closing is delegated to the controller, which decides when to request it;
				// finishing the activity is the only response.
				finish();
			}
		});

		// Every reference starts as null and only the chosen type's switch case assigns some of
		// them, so the full argument list of setViews can be passed unchanged for any type.
		LinearLayout contactsMainLayout = null;
		TextView contactUserName = null;
		TextView contactOrgName = null;
		TextView contactGroupName = null;
		ImageView contactGroupImg = null;
		Button contactUserSizeDecBtn = null;
		Button contactUserSizeIncBtn = null;
		Button contactOrgSizeDecBtn = null;
		Button contactOrgSizeIncBtn = null;
		Button contactGroupSizeDecBtn = null;
		Button contactGroupSizeIncBtn = null;

		LinearLayout messagesMainLayout = null;
		LinearLayout messagesMsgLayout = null;
		TextView messagesText = null;
		TextView messagesDate = null;
		Button messagesTextSizeDecBtn = null;
		Button messagesTextSizeIncBtn = null;
		Button messagesDateSizeDecBtn = null;
		Button messagesDateSizeIncBtn = null;
		Button messagesLineSpacingSizeDecBtn = null;
		Button messagesLineSpacingSizeIncBtn = null;

		LinearLayout marksMainLayout = null;
		TextView marksText = null;

		Button marksSaveBtn = null;

		EditText contactUserSizeValue = null;
		EditText contactOrgSizeValue = null;
		EditText contactGroupSizeValue = null;

		EditText messagesTextSizeValue = null;
		EditText messagesDateSizeValue = null;
		EditText messagesLineSpacingSizeValue = null;

		EditText marksTextSizeValue = null;
		EditText marksLineSpacingSizeValue = null;

		switch (type) {
			case 0:
				// Элементы управления вкладой "Контакты"
				ViewUtils.applyCaptionStyle(rootView.findViewById(R.id.fontAdjustContactGroupSizeCaption));
				ViewUtils.applyCaptionStyle(rootView.findViewById(R.id.fontAdjustContactUserSizeCaption));
				ViewUtils.applyCaptionStyle(rootView.findViewById(R.id.fontAdjustContactOrgSizeCaption));
				contactsMainLayout = (LinearLayout) rootView.findViewById(R.id.fontAdjustContactsMainLayout);
				contactUserName = (TextView) rootView.findViewById(R.id.fontAdjustContactUserName);
				contactOrgName = (TextView) rootView.findViewById(R.id.fontAdjustContactOrgName);
				contactGroupName = (TextView) rootView.findViewById(R.id.fontAdjustContactGroupName);
				contactGroupImg = (ImageView) rootView.findViewById(R.id.fontAdjustContactGroupImg);
				contactUserSizeDecBtn = (Button) rootView.findViewById(R.id.fontAdjustContactUserSizeDecBtn);
				contactUserSizeIncBtn = (Button) rootView.findViewById(R.id.fontAdjustContactUserSizeIncBtn);
				contactUserSizeValue = (EditText) rootView.findViewById(R.id.fontAdjustContactUserSizeValue);
				contactOrgSizeDecBtn = (Button) rootView.findViewById(R.id.fontAdjustContactOrgSizeDecBtn);
				contactOrgSizeIncBtn = (Button) rootView.findViewById(R.id.fontAdjustContactOrgSizeIncBtn);
				contactOrgSizeValue = (EditText) rootView.findViewById(R.id.fontAdjustContactOrgSizeValue);
				contactGroupSizeDecBtn = (Button) rootView.findViewById(R.id.fontAdjustContactGroupSizeDecBtn);
				contactGroupSizeIncBtn = (Button) rootView.findViewById(R.id.fontAdjustContactGroupSizeIncBtn);
				contactGroupSizeValue = (EditText) rootView.findViewById(R.id.fontAdjustContactGroupSizeValue);
				// The contacts screen's save button is stored in the variable named for marks,
				// because setViews has a single save-button slot shared by all three screens.
				marksSaveBtn = (Button) rootView.findViewById(R.id.fontAdjustContactSave);
				break;
			case 1:
				// Элементы управления вкладой "Сообщения"
				ViewUtils.applyCaptionStyle(rootView.findViewById(R.id.fontAdjustMessagesTextSizeCaption));
				ViewUtils.applyCaptionStyle(rootView.findViewById(R.id.fontAdjustMessagesDateSizeCaption));
				ViewUtils.applyCaptionStyle(rootView.findViewById(R.id.fontAdjustMessagesLineSpacingCaption));

				messagesMainLayout = (LinearLayout) rootView.findViewById(R.id.fontAdjustMessagesMainLayout);
				messagesMsgLayout = (LinearLayout) rootView.findViewById(R.id.fontAdjustMessagesMsgLayout);
				messagesText = (TextView) rootView.findViewById(R.id.fontAdjustMessagesText);
				// Only the messages sample text gets the message text style here; the date and the
				// marks sample text keep their layout styling.
				ViewUtils.applyMessageTextStyle(messagesText);
				messagesDate = (TextView) rootView.findViewById(R.id.fontAdjustMessagesDate);
				
				messagesTextSizeDecBtn = (Button) rootView.findViewById(R.id.fontAdjustMessagesTextSizeDecBtn);
				messagesTextSizeIncBtn = (Button) rootView.findViewById(R.id.fontAdjustMessagesTextSizeIncBtn);
				messagesTextSizeValue = (EditText) rootView.findViewById(R.id.fontAdjustMessagesTextSizeValue);
				
				messagesDateSizeDecBtn = (Button) rootView.findViewById(R.id.fontAdjustMessagesDateSizeDecBtn);
				messagesDateSizeIncBtn = (Button) rootView.findViewById(R.id.fontAdjustMessagesDateSizeIncBtn);
				messagesDateSizeValue = (EditText) rootView.findViewById(R.id.fontAdjustMessagesDateSizeValue);

				messagesLineSpacingSizeDecBtn = (Button) rootView.findViewById(R.id.fontAdjustMessagesLineSpacingSizeDecBtn);
				messagesLineSpacingSizeIncBtn = (Button) rootView.findViewById(R.id.fontAdjustMessagesLineSpacingSizeIncBtn);
				messagesLineSpacingSizeValue = (EditText) rootView.findViewById(R.id.fontAdjustMessagesLineSpacingSizeValue);

				marksSaveBtn = (Button) rootView.findViewById(R.id.fontAdjustMessagesSave);

				break;
			case 2:
				// Элементы управления вкладой "Отметки"
				ViewUtils.applyCaptionStyle(rootView.findViewById(R.id.marksTextSizeCaptionText));
				ViewUtils.applyCaptionStyle(rootView.findViewById(R.id.marksLineSpacingCaptionText));

				marksMainLayout = (LinearLayout) rootView.findViewById(R.id.fontAdjustMarksMainLayout);
				// The marks screen reuses the messages variables for its sample container and its
				// size and spacing buttons. The controller therefore receives the marks buttons in
				// the messages slots, while the marks value fields travel in their own slots.
				messagesMsgLayout = (LinearLayout) rootView.findViewById(R.id.fontAdjustMarksMsgLayout);
				marksText = (TextView) rootView.findViewById(R.id.fontAdjustMarksText);
				
				messagesTextSizeDecBtn = (Button) rootView.findViewById(R.id.fontAdjustMarksTextSizeDecBtn);
				messagesTextSizeIncBtn = (Button) rootView.findViewById(R.id.fontAdjustMarksTextSizeIncBtn);
				marksTextSizeValue = (EditText) rootView.findViewById(R.id.fontAdjustMarksTextSizeValue);

				messagesLineSpacingSizeDecBtn = (Button) rootView.findViewById(R.id.fontAdjustMarksLineSpacingSizeDecBtn);
				messagesLineSpacingSizeIncBtn = (Button) rootView.findViewById(R.id.fontAdjustMarksLineSpacingSizeIncBtn);
				marksLineSpacingSizeValue = (EditText) rootView.findViewById(R.id.fontAdjustMarksLineSpacingSizeValue);

				marksSaveBtn = (Button) rootView.findViewById(R.id.fontAdjustMarksSave);
				break;

		}

		// Перенос ссылок на эелементы представления вкладок
		representationController.setViews(
			contactsMainLayout,
			contactUserName,
			contactOrgName,
			contactGroupName,
			contactGroupImg,
			contactUserSizeDecBtn,
			contactUserSizeIncBtn,
			contactOrgSizeDecBtn,
			contactOrgSizeIncBtn,
			contactGroupSizeDecBtn,
			contactGroupSizeIncBtn,
			messagesMainLayout,
			messagesMsgLayout,
			messagesText,
			messagesDate,
			messagesTextSizeDecBtn,
			messagesTextSizeIncBtn,
			messagesDateSizeDecBtn,
			messagesDateSizeIncBtn,
			messagesLineSpacingSizeDecBtn,
			messagesLineSpacingSizeIncBtn,
			marksMainLayout,
			marksText,
			marksSaveBtn,
			null,
			contactUserSizeValue,
			contactOrgSizeValue,
			contactGroupSizeValue,
			messagesTextSizeValue,
			messagesDateSizeValue,
			messagesLineSpacingSizeValue,
			marksTextSizeValue,
			marksLineSpacingSizeValue
		);
	}
	
	/**
	 * The controller gets the back press first; a true result means it consumed the event and the
	 * activity stays open, otherwise the default handling runs.
	 */
	@Override
	public void onBackPressed() {

		if(representationController!=null) {
			if (representationController.onBackPressed()==true) return;
		} else {
			AppLog.logNullReference("fontAdjustmentRepresentationController", "onBackPressed");
		}

		super.onBackPressed();
	}

	// Инвалидация (перерисовка) содержимого панели действий
	@Override
	public void invalidateActionBar() {
		// The base class rebuilds the bar first, and the subtitle is then overwritten from the
		// controller before the bar is refreshed.
		super.invalidateActionBar();

		// update the subtitle.
		String emailTxt = "";
		if(representationController!=null) {
			emailTxt = representationController.getSubtitle();
		} else {
			// Without a controller the call is logged and the subtitle keeps the initial value of
			// emailTxt, so the bar is still refreshed.
			AppLog.logNullReference("fontAdjustmentRepresentationController", "invalidateActionBarForActivity");
		}
		setActionBarSubtitle(emailTxt);
		refreshActionBar();
	}
	
	@Override
	public void onStart() {
		// The platform's onStart runs before the controller is notified, so the activity is
		// started by the time the controller reacts.
		super.onStart();
		if(representationController!=null) {
			representationController.onStart();
		} else {
			AppLog.logNullReference("fontAdjustmentRepresentationController", "onStart");
		}
	}

	@Override
	public String getScreenName() {
		// The same fixed name is reported for all three screen types, whatever value arrived in
		// the intent.
		return "ForumOneMsgChangesActivity";
	}

}
