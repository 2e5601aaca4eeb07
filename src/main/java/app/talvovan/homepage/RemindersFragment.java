/*
 * Shows and edits the attention flag and the reminder stored for one element of class 2, and lists
 * their past changes. onCreateView inflates the layout once and calls initViews, which reads the
 * element id from the arguments and binds the views. It then creates both controllers, fills the
 * two captions and loads the history. The two caption refreshes and the history load run again on
 * resume and on message 66. Clicks open the detail activities or pass save and remove actions to
 * the controllers.
 */
package app.talvovan.homepage;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.HistoryAdapter;
import app.adapter.HistoryItem;

import java.util.ArrayList;
import java.util.List;

import app.animation.AnimatorRegistry;
import app.animation.AttachmentEditor;
import app.animation.BundleUtils;
import app.animation.ListStyler;
import app.animation.ReminderController;
import app.animation.ViewUtils;
import app.animation.DrawableUtils;

import ru.talvovan.app_288000054413.BaseActivity;
import ru.talvovan.app_288000054413.OneAttOnActivity;
import ru.talvovan.app_288000054413.OneReminderActivity;
import ru.talvovan.app_288000054413.R;

import model.BizonUser;
import model.Element;
import model.ElementFactory;
import app.element.ui.AppSettings;
import app.data.Database;
import app.database.Queries;
import app.animation.AppLog;
import core.AttachmentTypes;
import attachments.AttachmentSettings;
import text.StringUtils;

/**
 * Fragment for displaying other user reminders.
 */
public class RemindersFragment extends BaseFragment implements View.OnClickListener {

	private LinearLayout reminderCaptionLayout;
	private LinearLayout attentionOnCaptionLayout;
	private ImageView attentionOnImg;
	private ImageView reminderImg;
	private ImageView attentionOnDropdown;
	private ImageView reminderDropdown;
	private ImageView reminderCancelBtn;
	private TextView attentionOnText;
	private TextView reminderTimeText;
	private TextView reminderRealText;
	private TextView reminderDefText;

	private LinearLayout reminderRealLayout;
	private LinearLayout historyLayout;
	private ListView historyListView;
	private LinearLayout marksLayout;

	private AttachmentSettings.AttachmentStore attentionOnEntry;
	private AttachmentSettings.AttachmentStore reminderEntry;
	private AttachmentEditor attentionOnController;
	private ReminderController reminderController;

	private HistoryAdapter historyAdapter;
	private List<HistoryItem> historyItems;

	/**
	 * Stays -1 when the arguments hold no reference or the reference is not of class 2; every
	 * store key and history query below uses this value.
	 */
	private int elementId = -1;
	private BizonUser element = null;
	/**
	 * Set at the end of initViews and cleared by onCreateView before a new inflation, so the
	 * binding runs once for each cached view.
	 */
	private boolean initialized = false;

	/**
	 * Creates the controller with no views bound; showAttentionOn uses it without a null check, so
	 * this must run before any caption refresh.
	 */
	private void ensureAttentionOn() {
		if (attentionOnController == null) {
			attentionOnController = new AttachmentEditor((BaseActivity) getActivity());
			attentionOnController.bindViews(null, null, null, null, null, null, null);
		}
	}

	private void ensureReminder() {
		if (reminderController == null) {
			reminderController = new ReminderController((BaseActivity) getActivity());
			reminderController.bindViews(null, null, null, null, null, null, null, null);
			// The target is fixed when the controller is created, so this must be called after
			// elementId is resolved, as initViews does.
			reminderController.setTarget(elementId, 2);
		}
	}

	/**
	 * Load attentionOn from attentionOnEntry
	 */
	private void refreshAttentionOnCaption() {
		// The stored value has the form "count;message". For example "2;Call" gives count 2 and
		// message "Call"; an empty or missing value gives count 0, which shows the placeholder.
		String attentionOn = attentionOnEntry.getString(String.valueOf(elementId), "");
		StringUtils.Tokenizer st = new StringUtils.Tokenizer(attentionOn);
		String countText = st.nextPart(';');
		String msg = StringUtils.unescape(st.rest());
		int count = StringUtils.toInt(countText, 0);

		showAttentionOn(count, msg);

		if (attentionOnCaptionLayout != null) {
			attentionOnCaptionLayout.invalidate();
			attentionOnCaptionLayout.forceLayout();

			NinePatchDrawable d = (NinePatchDrawable) DrawableUtils.getDrawable(getContext(), R.drawable.msg_bg_in);
			ViewUtils.setBackground(attentionOnCaptionLayout, d);
		}

	}

	/**
	 * Load reminder from reminderEntry
	 */
	private void refreshReminderCaption() {
		// The date and the message sit under separate keys: for element 42 they are "42" and
		// "xmsg42".
		String rDate = reminderEntry.getString(String.valueOf(elementId), "");
		String rMsg = reminderEntry.getString("xmsg" + String.valueOf(elementId), "");
		rMsg = StringUtils.unescape(rMsg);

		if (element != null) {
			// The alarm animates only when the element is loaded, has attachments of kind 3, and
			// the registry update returns a non-negative value. A loaded element with no such
			// attachments skips both branches.
			if (element.getAttachmentCount(3) > 0
					&& AnimatorRegistry.updateTarget(111, reminderImg, true, "userReminderAlarm", this) >= 0) {
				BaseActivity.animateAlarm(reminderImg);
			}
		} else {
			// With no element, the icon's pivot and rotation are reset only when the registry
			// update returns exactly 0.
			if (AnimatorRegistry.updateTarget(111, reminderImg, false, "userReminderAlarm",
					this) == 0) {
				reminderImg.setPivotX(0);
				reminderImg.setPivotY(0);
				reminderImg.setRotation(0);
			}
		}

		// A missing or unparsable date becomes 0, which makes showReminder hide the reminder
		// views.
		long reminderTime = AppLog.toLocalTime(StringUtils.toLong(rDate, 0L));

		showReminder(reminderTime, rMsg);

		if (reminderCaptionLayout != null) {
			reminderCaptionLayout.invalidate();
			reminderCaptionLayout.forceLayout();

			NinePatchDrawable d = (NinePatchDrawable) DrawableUtils.getDrawable(getContext(), R.drawable.msg_bg_in);
			ViewUtils.setBackground(reminderCaptionLayout, d);
		}
	}

	/**
	 * A count above 0 is passed on as the flag colour, and the icon is tinted with it at 0.75.
	 * Otherwise the controller is cleared with colour 0 and the placeholder text is shown. The
	 * view fields must already be bound by initViews.
	 */
	private void showAttentionOn(int color, String msg) {
		AttachmentEditor y = attentionOnController;
		int id = elementId;
		if (color > 0) {
			y.update(37, id, color, msg, false);
			showView(attentionOnImg);
			attentionOnController.tintView(attentionOnImg, AttachmentEditor.flagColor(color), 0.75f);
			attentionOnText.setText(msg);
		} else {
			y.update(37, id, 0, "", false);
			attentionOnText.setText("Создать пометку");
			attentionOnImg.setVisibility(View.GONE);
		}
	}

	private void showReminder(long reminderTime, String reminderMessage) {

		// The controller gets the values before any view changes, including a zero time.
		reminderController.setReminder(reminderTime, reminderMessage);

		if (reminderTime > 0L) {
			reminderDefText.setVisibility(View.GONE);
			showView(reminderRealLayout);
			showView(reminderImg);
			String localTime = StringUtils.formatDateTime(reminderTime);
			reminderTimeText.setText(localTime);
			showView(reminderRealText);
			reminderRealText.setText(reminderMessage);
		} else {
			reminderImg.setVisibility(View.GONE);
			reminderRealText.setVisibility(View.GONE);
			reminderRealLayout.setVisibility(View.GONE);
			// The cancel button is hidden here but never made visible by this method.
			reminderCancelBtn.setVisibility(View.GONE);
			reminderDefText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Устанавливает Visibility для view, если требуется
	 */
	private void showView(View v) {
		if (v == null) {
			return;
		}
		if (v.getVisibility() != View.VISIBLE) {
			v.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The detail screen gets subtype 37 and the element id as extras; the string is the launch tag
	 * passed to BaseActivity.
	 */
	private void openAttentionOnActivity() {
		Intent i = new Intent(getActivity(), OneAttOnActivity.class);
		BundleUtils.putInt(i, "oosubtype", 37);
		BundleUtils.putInt(i, "objectID", elementId);
		BaseActivity.launchFromFragment(this, i, "ouraf:showAttOnActivity");
	}

	/**
	 * Unlike the attention screen, this one gets the object class 2 as its category, not a
	 * subtype.
	 */
	private void openReminderActivity() {
		Intent i = new Intent(getActivity(), OneReminderActivity.class);
		BundleUtils.putInt(i, "objectCatID", 2);
		BundleUtils.putInt(i, "objectID", elementId);
		BaseActivity.launchFromFragment(this, i, "ouraf:showReminderActivity");
	}

	/**
	 * Builds each history row from the database into a local list. Only the posted runnable
	 * touches the shared historyItems list behind the adapter.
	 */
	private void loadHistory() {
		final ArrayList<HistoryItem> newHistoryItems = new ArrayList<>();
		int REMINDER = AttachmentTypes.typeId(3, 36);
		int ATTENTION = AttachmentTypes.typeId(3, 37);

		Cursor histCursor = null;
		try {
			// Asks for rows of this element with the reminder or attention type. Columns read
			// below: 1 type, 2 server timestamp, 3 serialized key-value pairs, 4 token list.
			Queries.Query sql = AppSettings.History.select(elementId, REMINDER, ATTENTION);

			histCursor = Database.query(sql);
			if (histCursor != null && histCursor.getCount() > 0) {
				if (histCursor.moveToFirst()) {
					do {
						//each HISTORY ROW
						int type = histCursor.getInt(1);
						// Maps the raw type id to 0 for reminder and 1 for any other type
						// returned, which the query limits to attention.
						type = (type == REMINDER) ? 0 : 1;
						String historyData = StringUtils.formatDateTime(AppLog.serverToLocalTime(histCursor.getLong(2)));
						AttachmentSettings.AttachmentStore pairsHistory = new AttachmentSettings.AttachmentStore(0, 0);
						// The key-value pairs are parsed into a throwaway store so that entries
						// can be looked up by element id.
						pairsHistory.parse(histCursor.getString(3), null);
						String value = histCursor.getString(4);

						String name = "";
						int flag = -1;
						boolean good = false;
						StringUtils.Tokenizer st = new StringUtils.Tokenizer(value);
						// tokens look like "...<id>"; only entries for this element are evaluated
						while (!st.atEnd()) {
							String key = st.nextToken(">");
							if (key.length() > 0) {
								int i = key.indexOf("<");
								if (i >= 0) {
									// The id is the text after the first "<". For example token
									// "a<42" gives "42", which matches element 42.
									String idKey = key.substring(i + 1);
									if (idKey.length() > 0 && StringUtils.toInt(idKey, -1) == elementId) {
										String entry = pairsHistory.getString(idKey, "");
										// "good" marks a removal. An empty entry means the value
										// was cleared, and if several tokens match, the last one
										// decides.
										good = entry.length() == 0;
										if (!good) {
											if (type == 0) { //REMINDER
												// A reminder entry that parses to 0 also counts as
												// removed; any other value becomes the set-at label
												// with its local time.
												good = StringUtils.toLong(entry, 0L) == 0L;
												if (!good) {
													name = "Установлено напоминание на "
															+ StringUtils.formatDateTime(AppLog.toLocalTime(Long.valueOf(entry)));
												}
												continue;
											}
											//FLAG
											flag = new StringUtils.Tokenizer(entry).nextInt(";", 0);
											if (flag == 0) {
												flag = -1;
												good = true;
												continue;
											}
											name = "Установлен флаг";
										}
									}
								}
							}
						}

						// A removal replaces any label chosen in the token loop. A row with no
						// matching token stays not good, with an empty name and flag -1, and is
						// still added.
						if (good) {
							if (type == 0) { //REMINDER
								name = "Снято напоминание";
							} else {
								name = "Снят флаг";
							}
						}

						newHistoryItems.add(new HistoryItem(type, historyData, name, flag, good));

					} while (histCursor.moveToNext());
				}
			}

		} finally {
			// The cursor is closed even if the query or a row read throws.
			if (histCursor != null) {
				histCursor.close();
			}
		}
		// The list swap and the adapter refresh run through BaseActivity.postToUi. The layout
		// visibility below is set straight away from the local count.
		BaseActivity.postToUi(this, new Runnable() {
			@Override
			public void run() {
				historyItems.clear();
				historyItems.addAll(newHistoryItems);
				if (historyAdapter != null) {
					historyAdapter.notifyDataSetChanged();
				}
			}
		});
		if (newHistoryItems.size() == 0) {
			historyLayout.setVisibility(View.GONE);
		} else {
			historyLayout.setVisibility(View.VISIBLE);
		}
	}

	private String contactGroupIcon(boolean rightDirection) {
		return String.format("@drawable;vmg_contact_group%s", rightDirection ? "_right" : "_down");
	}

	public void initViews(View view, Bundle savedInstanceState) {
		if (initialized) {
			return;
		}
		if (view == null) {
			return;
		}

		// Must exist before the adapter is created, because the adapter is built on this same list
		// instance.
		historyItems = new ArrayList<>();

		this.attentionOnEntry = AttachmentSettings.forType(AttachmentTypes.typeId(3, 37));
		this.reminderEntry = AttachmentSettings.forType(AttachmentTypes.typeId(3, 36));

		marksLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksLayout);
		attentionOnCaptionLayout = (LinearLayout) view.findViewById(R.id.otherUserAttentionOnLayoutCaption);
		reminderCaptionLayout = (LinearLayout) view.findViewById(R.id.otherUserReminderLayoutCaption);

		attentionOnDropdown = (ImageView) view.findViewById(R.id.otherUserRemindersAttentionOnDropdown);
		reminderDropdown = (ImageView) view.findViewById(R.id.otherUserRemindersReminderDropdown);
		reminderCancelBtn = (ImageView) view.findViewById(R.id.otherUserRemindersCancelBtn);

		attentionOnImg = (ImageView) view.findViewById(R.id.otherUserRemindersAttentionOnImg);
		attentionOnText = (TextView) view.findViewById(R.id.otherUserRemindersAttentionOnText);
		ViewUtils.applyFont(attentionOnText);
		reminderImg = (ImageView) view.findViewById(R.id.otherUserRemindersReminderImg);
		reminderTimeText = (TextView) view.findViewById(R.id.otherUserRemindersReminderTimeText);
		ViewUtils.applyFont(reminderTimeText);
		reminderRealText = (TextView) view.findViewById(R.id.otherUserReminderLayoutRealReminderText);
		ViewUtils.applyFont(reminderRealText);
		reminderDefText = (TextView) view.findViewById(R.id.otherUserReminderLayoutCaptionDefText);
		ViewUtils.applyFont(reminderDefText);

		reminderRealLayout = (LinearLayout) view.findViewById(R.id.otherUserReminderLayoutCaptionRealReminderLayout);

		attentionOnCaptionLayout.setOnClickListener(this);
		reminderCaptionLayout.setOnClickListener(this);
		for (int id : new int[]{R.id.attentionOnBtnRemove, R.id.attentionOnBtnSet, R.id.oneReminderBtnDelete, R.id.oneReminderBtnSave}) {
			view.findViewById(id).setOnClickListener(this);
		}

		historyLayout = (LinearLayout) view.findViewById(R.id.otherUserRemindersHistoryLayout);
		historyListView = (ListView) view.findViewById(R.id.otherUserRemindersHistoryListView);
		historyListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);

		historyAdapter = new HistoryAdapter(getActivity(), historyItems);
		historyListView.setAdapter(historyAdapter);
		historyListView.setDivider(null);
		ListStyler.style(historyListView, getActivity(), true);

		elementId = -1;
		element = null;
		// The arguments come through resolveArgs, using the same "bundle_param_element" key that
		// saveViewState writes, so the element survives a state round-trip.
		Bundle b = resolveArgs(savedInstanceState);
		if (b != null) {
			String objectHID = BundleUtils.getString(b, "bundle_param_element", "");
			AppLog.ElementRef parsed = Element.parseRef(objectHID);
			elementId = (parsed.classId == 2) ? parsed.objectId : -1;
		}

		// The element may be absent; refreshReminderCaption handles a null element separately.
		element = (BizonUser) ElementFactory.find(elementId, 2);

		reminderImg.setImageDrawable(DrawableUtils.fromRef("@drawable;vmg_alarm"));
		attentionOnDropdown.setImageDrawable(DrawableUtils.fromRef(contactGroupIcon(false)));
		reminderDropdown.setImageDrawable(DrawableUtils.fromRef(contactGroupIcon(false)));

		// Order matters: both controllers must exist before the refreshes, and elementId must be
		// known before ensureReminder.
		ensureAttentionOn();
		ensureReminder();
		refreshAttentionOnCaption();
		refreshReminderCaption();
		loadHistory();

		initialized = true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads from the stores on every resume, so changes made in the detail activities show
		// on return.
		refreshAttentionOnCaption();
		refreshReminderCaption();
		loadHistory();

		notifyText(getTag());
	}

	@Override
	public void onStart() {
		super.onStart();
		notifyText(getTag());
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Writes the element reference so that initViews can read it back. Any exception while
	 * building it is swallowed, leaving the bundle without the key.
	 */
	@Override
	public void saveViewState(Bundle bu) {
		if (bu == null) {
			return;
		}

		try {
			int clsID = 2;

			String objGuid = Element.makeRef(clsID, elementId);
			BundleUtils.putString(bu, "bundle_param_element", objGuid);
		} catch (Exception e) {
		}
	}

	@Override
	public String describe() {
		String res = null;

		int clsID = 2;
		String objGuid = Element.makeRef(clsID, elementId);
		res = String.format("OtherUserMessagesFragment>%s", objGuid);

		return res;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Each handled type reloads the history first and then only its own caption. The method
		// returns false for every message.
		switch (msg.what) {
			// attachments changed: 37 is the attention flag, 36 the reminder
			case 66: {
				if (msg.arg1 == 37) {
					loadHistory();
					refreshAttentionOnCaption();
				} else if (msg.arg1 == 36) {
					loadHistory();
					refreshReminderCaption();
				}
			}
			break;
		}
		return false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Both calls pass through AppLog.logTime: the first gets a start time, and the second
		// receives that time.
		long time = AppLog.logTime("OURAF.onActivityCreated>", 0L);
		AppLog.logTime("OURAF.onActivityCreated<", time);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.otherUserAttentionOnLayoutCaption: {
				openAttentionOnActivity();
			}
			break;

			case R.id.otherUserReminderLayoutCaption: {
				openReminderActivity();
			}
			break;

			// Both button pairs act on the controllers created in initViews; the listeners are set
			// only there.
			case R.id.attentionOnBtnRemove: {
				attentionOnController.remove();
			}
			break;
			case R.id.attentionOnBtnSet: {
				attentionOnController.save();
			}
			break;

			case R.id.oneReminderBtnDelete: {
				reminderController.delete();
			}
			break;

			case R.id.oneReminderBtnSave: {
				reminderController.save();
			}
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// On later calls the cached view is detached and returned as is, so savedInstanceState is
		// read only on the first inflation.
		if (getCachedView() == null) {
			View view = inflater.inflate(R.layout.other_user_reminder_fragment_layout, container, false);
			initialized = false;
			setCachedView(view);
			initViews(view, savedInstanceState);
		} else {
			detachView();
		}
		return getCachedView();
	}
}
