/*
 * Screen that inflates its layout, finds two list views, the search controls, an empty-state panel
 * and a preloader, and passes them all to a RepresentationController built in onCreate. Later
 * callbacks go to that controller: showProgress switches its loading state, and handleMessage
 * forwards any message the base class does not consume. Both check the controller for null because
 * the field is only set in onCreate.
 */
package ru.talvovan.app_288000054413;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import controller.RepresentationController;
import app.animation.AppLog;
import app.animation.ViewUtils;

public class AddApplicationActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Null until onCreate assigns it.
	 */
	private RepresentationController representationController;

	@Override
	public void setupViews() {
		super.setupViews();
		setActionBarTitle("\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u0441\u0435\u0440\u0432\u0438\u0441");
		loadData();
	}

	@Override
	public void showProgress(boolean progress) {
		// With no controller yet, the progress request is dropped silently.
		if (representationController != null)
			representationController.setLoading(progress);
	}

	@Override
	public boolean handleMessage(Message message) {
		// The base class gets the first chance; only messages it returns false for reach the
		// controller.
		if(super.handleMessage(message))
			return true;

		if (representationController != null)
			return representationController.handleMessage(message);

		// Reached only when the base class declined and no controller exists; the message is
		// logged and reported as unhandled.
		AppLog.warn("addApplicationsRepresentationController", "handleMessage");
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LayoutInflater inflator = inflaterOf(this);
		View mainView = inflator.inflate(R.layout.activity_add_application, null);
		setContentView(mainView);

		ListView avAppLayoutslistView = (ListView) findViewById(R.id.addApplicationAvailableAppsListView);
		ListView currentSearchLayoutslistView = (ListView) findViewById(R.id.addApplicationCurrentSearchListView);

		LinearLayout searchBtn = (LinearLayout) findViewById(R.id.addApplicationBtnSearch);
		ImageView searchImage = (ImageView) findViewById(R.id.addApplicationImgSearch);
		EditText searchText = (EditText) findViewById(R.id.addApplicationSearchText);
		ImageView searchTextClearImage = (ImageView) findViewById(R.id.addApplicationSearchTextClearImage);

		// Hides the soft keyboard tied to the search field as the screen opens.
		ViewUtils.hideSoftKeyboard(searchText);

		LinearLayout nothingAvailableLayout = (LinearLayout) mainView.findViewById(R.id.addApplicationNothingAvailableLayout);

		LinearLayout nothingAvailableCaptionLayout = (LinearLayout) mainView.findViewById(R.id.addApplicationNothingAvailableCaptionLayout);

		TextView nothingAvailableCaption = (TextView) mainView.findViewById(R.id.addApplicationNothingAvailableCaption);
		LinearLayout preloaderLayout = (LinearLayout) mainView.findViewById(R.id.addApplicationActivityPreloaderLayout);
		ImageView preloaderImageView = (ImageView) mainView.findViewById(R.id.addApplicationActivityPreloaderImageView);

		ViewUtils.hideSoftKeyboard(nothingAvailableCaption);

		representationController = new RepresentationController(this);

		// Views are passed by position, so swapping two of the same type, such as the two
		// ListViews, would still compile but wire the wrong views.
		representationController.init(avAppLayoutslistView, currentSearchLayoutslistView, nothingAvailableLayout, nothingAvailableCaption, searchText,
				searchTextClearImage, searchBtn, searchImage, nothingAvailableCaptionLayout, preloaderLayout, preloaderImageView);
	}

	@Override
	public String getScreenName() {
		return "AddApplicationActivity";
	}

	@Override
	public void onClick(View view) {
	}

}
