/*
 * Edits one entry of a device timer list and sends the whole list to the local and remote devices.
 * onCreate binds the views in initViews, then loadIntent reads the list from the launching intent,
 * takes the entry whose id matches the edit id or creates a new one, and shows it through
 * refreshUi. The time picker, week picker, repeat box and action sheet all write straight into the
 * shared timerItem, so edits to an existing entry are already inside timerItems. On confirm,
 * saveTimer sends the list and hands it back to the caller as the activity result once sending
 * finishes.
 */
package com.welrerio.wifi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.all.util.TimeFormatter;
import com.flux.wifi.R;
import com.welrerio.wifi.COMM.Model.LedDeviceInfo;
import com.welrerio.wifi.COMM.payload.TimerPayloadList;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.Model.TimerDetailItem;
import com.welrerio.wifi.UserControl.ActionSheetPopup;
import com.welrerio.wifi.UserControl.TimePickerPopup;
import com.welrerio.wifi.view.BorderTextView;
import com.welrerio.wifi.view.WeekPickView;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ActivityCMDTimerEditorDigitalLights extends ActivityCMDBase implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private View rootView;
	private TextView timeText;
	private CheckBox repeatCheck;
	private WeekPickView weekPick;
	private TextView detailsText;
	private BorderTextView rgbView;
	private TextView actionText;
	/**
	 * The timer being edited; for an existing timer this is the same object held in timerItems, so
	 * changes to it reach the saved list without being inserted again.
	 */
	private TimerDetailItem timerItem;
	private ArrayList<TimerDetailItem> timerItems = new ArrayList<TimerDetailItem>();
	/**
	 * Set by loadIntent when no entry matched the edit id; saveTimer then appends timerItem before
	 * sending.
	 */
	private boolean isNew = false;

	private void saveTimer() {
		if (isNew)
			timerItems.add(timerItem);

		// Both payloads are built from this one snapshot, taken after any new timer was appended.
		ArrayList<TimerDetailItem> newTimerItems = new ArrayList<TimerDetailItem>(
				timerItems);

		ArrayList<LedDeviceInfo> localDevices = getLocalDevices();
		ArrayList<LedDeviceInfo> remoteDevices = getRemoteDevices();

		TimerPayloadList setLocalTimerCMD = new TimerPayloadList(localDevices,
				newTimerItems);
		TimerPayloadList setRemoteTimerCMD = new TimerPayloadList(
				remoteDevices, newTimerItems);

		showLoading(getString(R.string.str_Saving));
		// The result is only set and the screen only closed in onAction, after both device
		// groups were sent.
		sendCommandsAsync(setLocalTimerCMD, setRemoteTimerCMD,
				new ActionCallback() { // call on finish
					@Override
					public void onAction() {
						dismissLoading();
						Toast.makeText(activityContext,
								getString(R.string.TIMER_Edit_save_successful),
								Toast.LENGTH_LONG).show();
						Intent intent = new Intent();
						// The result uses the same "TimerItems" key that loadIntent reads, and
						// carries the full list rather than just the edited entry.
						intent.putExtra("TimerItems", timerItems);
						setResult(RESULT_OK, intent);
						finish();
					}
				});
	}

	private TimerDetailItem findTimerItem(ArrayList<TimerDetailItem> list,
			String uniID) {
		if (uniID != null) {
			for (TimerDetailItem timerItem : list) {
				// Ids are compared ignoring case and the first match wins; a null uniID skips the
				// search and returns null, which loadIntent treats as a new timer.
				if (timerItem.id.equalsIgnoreCase(uniID))
					return timerItem;
			}
		}
		return null;
	}

	private void refreshUi(TimerDetailItem timerItem) {
		DecimalFormat formatt = new DecimalFormat("00");
		timeText.setText(TimeFormatter.formatTime(activityContext, timerItem.hour,
				timerItem.minute));

		boolean[] weeks = timerItem.getWeekdays();
		// A timer with no weekday set counts as non-repeating, so the picker is hidden and the
		// repeat box cleared; otherwise the picker shows the stored days.
		if (TimerDetailItem.noneTrue(weeks)) {
			weekPick.setVisibility(View.GONE);
			repeatCheck.setChecked(false);
		} else {
			weekPick.setVisibility(View.VISIBLE);
			weekPick.setWeekSelect(weeks);

			repeatCheck.setChecked(true);
		}

		// param1 1 selects the alarm variant, and any other value the plain variant.
		// setAction writes action and param1 back into timerItem.
		if (timerItem.param1 == 1) {
			setAction(timerItem.value, true);
		} else {
			setAction(timerItem.value, false);
		}
	}

	/**
	 * Maps the menu choice onto timerItem. Action 1 or 0 gets param1 1 with an alarm and 0
	 * without, and setActive follows the action. Any other action becomes 2 with param1 1,
	 * whatever isChecked is, and power is left unchanged.
	 */
	private void setAction(int action, boolean isChecked) {
		// rgbView and detailsText are hidden for every action this method can set.
		rgbView.setVisibility(View.GONE);
		detailsText.setVisibility(View.GONE);

		if (isChecked) {
			if (action == 1) {
				actionText.setText(getString(R.string.TIMER_Edit_Action_On_Alarm));
				timerItem.setActive(true);
				timerItem.value = 1;
				timerItem.param1 = 1;
			} else if (action == 0) {
				actionText.setText(getString(R.string.TIMER_Edit_Action_Off_Alarm));
				timerItem.value = 0;
				timerItem.setActive(false);
				timerItem.param1 = 1;
			} else {
				actionText.setText(getString(R.string.TIMER_Edit_Action_Alarm));
				timerItem.value = 2;
				timerItem.param1 = 1;
			}
		} else {
			if (action == 1) {
				actionText.setText(getString(R.string.TIMER_Edit_Action_On));
				timerItem.setActive(true);
				timerItem.value = 1;
				timerItem.param1 = 0;
			} else if (action == 0) {
				actionText.setText(getString(R.string.TIMER_Edit_Action_Off));
				timerItem.value = 0;
				timerItem.setActive(false);
				timerItem.param1 = 0;
			} else {
				actionText.setText(getString(R.string.TIMER_Edit_Action_Alarm));
				timerItem.value = 2;
				timerItem.param1 = 1;
			}
		}
	}

	private void loadIntent() {
		ArrayList<TimerDetailItem> timerItems = getIntent()
				.getParcelableArrayListExtra("TimerItems");
		String editingUniID = getIntent().getStringExtra("EditUniID");

		if (timerItems != null)
			this.timerItems.addAll(timerItems);

		timerItem = findTimerItem(this.timerItems, editingUniID);
		// A missing or unmatched edit id starts a new timer from
		// TimerDetailItem.createAfterMinutes(2), which saveTimer appends on confirm.
		if (timerItem == null) {
			timerItem = TimerDetailItem.createAfterMinutes(2);
			isNew = true;
		}
		// Both new and existing timers are forced enabled, so saving an edited timer that was
		// disabled turns it back on.
		timerItem.enabled = true;
		// refreshUi passes the item through setAction, which can rewrite value and param1 before
		// any user edit, e.g. a stored value of 5 becomes 2 with param1 1.
		refreshUi(timerItem);
	}

	private void initViews() {
		rootView = findViewById(R.id.root_layout);
		timeText = (TextView) findViewById(R.id.a_timer_editor_tvTime);
		detailsText = (TextView) findViewById(R.id.a_timer_editor_tvDetails);
		rgbView = (BorderTextView) findViewById(R.id.a_timer_editor_viewRGB);
		actionText = (TextView) findViewById(R.id.a_timer_editor_tvAction);

		repeatCheck = (CheckBox) findViewById(R.id.a_timer_editor_checkBoxRepeated);
		weekPick = (WeekPickView) findViewById(R.id.a_timer_editor_viewWeek);

		findViewById(R.id.a_timer_editor_Cancel).setOnClickListener(this);
		findViewById(R.id.a_timer_editor_Confirm).setOnClickListener(this);
		findViewById(R.id.a_timer_editor_layoutAction).setOnClickListener(this);

		timeText.setOnClickListener(this);
		repeatCheck.setOnClickListener(this);
		weekPick.setOnWeekSelectListener(new WeekPickView.OnWeekSelectListener() {
			@Override
			public void onWeekSelect(boolean[] weekSelect) {
				// Only the weekdays change here; hour and minute are passed back unchanged.
				timerItem.setSchedule(timerItem.hour, timerItem.minute, weekSelect);
			}
		});
	}

	/**
	 * Unchecking clears all seven weekdays, which is how refreshUi recognises a one-off timer;
	 * checking reapplies whatever days the picker holds at that moment.
	 */
	private void onRepeatToggled() {
		if (repeatCheck.isChecked()) {
			weekPick.setVisibility(View.VISIBLE);
			timerItem.setSchedule(timerItem.hour, timerItem.minute, weekPick.getWeekSelect());
		} else {
			weekPick.setVisibility(View.GONE);
			timerItem.setSchedule(timerItem.hour, timerItem.minute, new boolean[]{false, false, false, false, false, false, false});
		}
	}

	/**
	 * The ids only link each row to a setAction call in showActionMenu; the list order is the
	 * order shown on screen.
	 */
	private ArrayList<ListValueItem> buildActionItems() {
		ArrayList<ListValueItem> actions = new ArrayList<ListValueItem>();
		actions.add(new ListValueItem(1104,
				getString(R.string.TIMER_Edit_Action_Off_Alarm)));
		actions.add(new ListValueItem(1105,
				getString(R.string.TIMER_Edit_Action_On_Alarm)));
		actions.add(new ListValueItem(1101,
				getString(R.string.TIMER_Edit_Action_Off)));
		actions.add(new ListValueItem(1102,
				getString(R.string.TIMER_Edit_Action_On)));
		actions.add(new ListValueItem(1103,
				getString(R.string.TIMER_Edit_Action_Alarm)));
		return actions;
	}

	private void showActionMenu() {
		ArrayList<ListValueItem> actions = buildActionItems();
		ActionSheetPopup actionSheetPopup = new ActionSheetPopup(activityContext) {
			@Override
			public void onItemChosen(int position, ListValueItem value) {
				// 1101 and 1102 set off and on without alarm, 1104 and 1105 the same with alarm,
				// and 1103 the action with value 2; any other id changes nothing.
				if (value.value == 1101) {
					setAction(0, false);
				} else if (value.value == 1102) {
					setAction(1, false);
				} else if (value.value == 1104) {
					setAction(0, true);
				} else if (value.value == 1105) {
					setAction(1, true);
				} else if (value.value == 1103) {
					setAction(2, true);
				}
			}
		};
		actionSheetPopup.setItems(actions);
		actionSheetPopup.show(rootView);
	}

	private void showTimePicker() {
		TimePickerPopup timePicker = new TimePickerPopup(this) {
			@Override
			public void onTimeConfirmed(int hour, int minute) {
				// Only the time changes; the label is updated here because refreshUi is not run
				// again after a pick.
				timerItem.setTime(hour, minute);
				timeText.setText(TimeFormatter.formatTime(activityContext, hour,
						minute));
			}
		};
		// The picker opens on the timer's current time.
		timePicker.setTime(timerItem.hour, timerItem.minute);
		timePicker.show(rootView);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_timer_editor_digital_lights);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		setTitle(R.string.timer_EditTitle);

		// initViews must run first, because loadIntent calls refreshUi, which writes into the
		// views found there.
		initViews();
		loadIntent();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu items are inflated, so only the toolbar's home button is handled below.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			// Leaving through home or Cancel calls finish without setResult, so the caller gets
			// RESULT_CANCELED and no command is sent.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.a_timer_editor_Cancel: {
				finish();
				break;
			}
			case R.id.a_timer_editor_Confirm: {
				saveTimer();
				break;
			}
			case R.id.a_timer_editor_layoutAction: {
				showActionMenu();
				break;
			}
			case R.id.a_timer_editor_tvTime: {
				showTimePicker();
				break;
			}
			case R.id.a_timer_editor_checkBoxRepeated: {
				onRepeatToggled();
				break;
			}
			default:
				break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Uses the same param1 convention as setAction, 1 when checked and 0 otherwise, and leaves
		// value untouched.
		if (isChecked)
			timerItem.param1 = 1;
		else
			timerItem.param1 = 0;
	}
}
