/*
 * Edits one brightness-curve timer from a timer list and sends the whole list to the local and
 * remote devices. Three seek bars set a starting level (param2), an ending level (param3), both 0
 * to 255, and a duration (param1); their shared listener redraws the timeline, writes the value
 * into the shared timerItem, and after a drag picks the sunrise or sunset value from which level
 * is higher. onCreate runs initViews then loadIntent, which finds the entry by edit id or builds a
 * new one with defaults, and refreshUi pushes it into the widgets. For two device types an options
 * item sets param4 through an action sheet, and saveTimer returns the sent list as the activity
 * result.
 */
package com.welrerio.wifi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.all.util.TimeFormatter;
import com.all.view.TimeLineChangeView;
import com.flux.wifi.R;
import com.welrerio.wifi.COMM.Model.LedDeviceInfo;
import com.welrerio.wifi.COMM.payload.TimerPayloadList;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.Model.TimerDetailItem;
import com.welrerio.wifi.UserControl.ActionSheetPopup;
import com.welrerio.wifi.UserControl.TimePickerPopup;
import com.welrerio.wifi.view.WeekPickView;

import java.util.ArrayList;

public class ActivityCMDTimerEditorSun extends ActivityCMDBase implements View.OnClickListener {
	private View rootView;
	private TimeLineChangeView timeLineView;
	private WeekPickView weekPick;
	private CheckBox repeatCheck;
	private TextView timeText;

	private RadioButton sunriseRadio;
	private RadioButton sunsetRadio;

	private SeekBar beginningBar;
	private TextView beginningText;
	private SeekBar endingBar;
	private TextView endingText;
	private SeekBar durationBar;
	private TextView durationText;

	/**
	 * The timer being edited; for an existing timer it is the same object held in timerItems, so
	 * edits reach the saved list directly.
	 */
	private TimerDetailItem timerItem;
	private ArrayList<TimerDetailItem> timerItems = new ArrayList<TimerDetailItem>();

	/**
	 * Set by loadIntent when no entry matched; saveTimer then appends timerItem.
	 */
	private boolean isNew = false;

	/**
	 * Shared by all three bars; onProgressChanged tells them apart by view id.
	 */
	SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
            // An ending level above the starting level selects -95 with the sunrise radio; equal
            // or lower selects -94 with the sunset radio. Checking a radio also fires the
            // RadioGroup listener, which writes the same value again.
            if(endingBar.getProgress()>beginningBar.getProgress()){ //Sunrise
				timerItem.value=-95;
				sunriseRadio.setChecked(true);
			}else { //Sunset
				timerItem.value=-94;
				sunsetRadio.setChecked(true);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekB, int progress, boolean fromUser) {
            // fromUser is not checked, so this runs for drags and for the setProgress calls in
            // refreshUi alike.
            if (seekB.getId() == R.id.a_timer_editor_seekBarBeginning) {
                timeLineView
                        .setCurve(progress / 255.0f, endingBar.getProgress() / 255.0f,
                                durationBar.getProgress(), timerItem.hour, timerItem.minute);
                // Shown as a percentage of 255, e.g. progress 128 gives 12800 / 255 = 50.2,
                // displayed as "50%".
                beginningText.setText(Math.round(progress * 100 / 255.0f) + "%");
                // The byte cast makes progress above 127 negative, e.g. 200 is stored as -56;
                // refreshUi recovers 200 with & 0xFF.
                timerItem.param2=(byte)seekB.getProgress();
            } else if (seekB.getId() == R.id.a_timer_editor_seekBarEnding) {
                timeLineView
                        .setCurve(beginningBar.getProgress() / 255.0f, progress / 255.0f,
                                durationBar.getProgress(), timerItem.hour, timerItem.minute);
                endingText.setText(Math.round(progress * 100 / 255.0f) + "%");
                timerItem.param3=(byte)seekB.getProgress();
            } else if (seekB.getId() == R.id.a_timer_editor_seekBarDuration) {
                timeLineView
                        .setCurve(beginningBar.getProgress() / 255.0f, endingBar.getProgress() / 255.0f,
                                progress, timerItem.hour, timerItem.minute);
                // The label shows the raw progress followed by the minute string in parentheses,
                // e.g. "30(" then the word then ")".
                durationText.setText(progress + "(" + getString(R.string.TIMER_SUN_minute) + ")");
                timerItem.param1=(byte)seekB.getProgress();
            }
        }
    };

	private TimerDetailItem findTimerItem(ArrayList<TimerDetailItem> list, String uniID) {
		if (uniID != null) {
			for (TimerDetailItem timerItem : list) {
				// Ids match ignoring case and the first hit wins; a null uniID returns null, which
				// makes loadIntent create a new timer.
				if (timerItem.id.equalsIgnoreCase(uniID))
					return timerItem;
			}
		}
		return null;
	}

    /**
     * The chosen label becomes the menu item's title at once, so the toolbar shows the selection
     * without rebuilding the menu.
     */
    private void showTypeMenu(final MenuItem menuItem) {
        ArrayList<ListValueItem> actions = new ArrayList<ListValueItem>();
        actions.add(new ListValueItem(0, getString(R.string.tab_name_warm)));
        actions.add(new ListValueItem(1, getString(R.string.tab_name_cool)));
        actions.add(new ListValueItem(2, getString(R.string.tab_name_cct)));
        ActionSheetPopup actionSheetPopup = new ActionSheetPopup(this) {
            @Override
            public void onItemChosen(int position, ListValueItem value) {
                // Menu ids 0, 1 and 2 are stored as param4, the same values onCreateOptionsMenu
                // maps back to titles.
                menuItem.setTitle(value.label);
                if (value.value == 0)
                    timerItem.param4 = 0;
                else if (value.value == 1)
                    timerItem.param4 = 1;
                else if (value.value == 2)
                    timerItem.param4 = 2;
            }
        };
        actionSheetPopup.setItems(actions);
        actionSheetPopup.show(rootView);
    }

	private void refreshUi(TimerDetailItem timerItem) {
        // Each pair of values checks the matching radio; any other value leaves both radios as
        // they were.
        if (timerItem.value == -95 || timerItem.value == 161) {
            sunriseRadio.setChecked(true);
        } else if (timerItem.value == -94 || timerItem.value == 162) {
            sunsetRadio.setChecked(true);
        }

        timeText.setText(TimeFormatter.formatTime(activityContext, timerItem.hour,
                timerItem.minute));

        boolean[] weeks = timerItem.getWeekdays();
        // No weekday set means a one-off timer, so the picker is hidden and the repeat box
        // cleared.
        if (TimerDetailItem.noneTrue(weeks)) {
            weekPick.setVisibility(View.GONE);
            repeatCheck.setChecked(false);
        } else {
            weekPick.setVisibility(View.VISIBLE);
            weekPick.setWeekSelect(weeks);
            repeatCheck.setChecked(true);
        }
        timeLineView.setCurve(beginningBar.getProgress() / 255.0f,
                endingBar.getProgress() / 255.0f, durationBar.getProgress() + 1,
                timerItem.hour, timerItem.minute);
        // Each setProgress that changes a bar fires seekListener, which redraws the curve and
        // writes the same value back into timerItem; & 0xFF turns the stored signed byte back into
        // 0..255, e.g. -1 becomes 255.
        durationBar.setProgress(timerItem.param1 & 0xFF);
        beginningBar.setProgress(timerItem.param2 & 0xFF);
        endingBar.setProgress(timerItem.param3 & 0xFF);
    }

	private void loadIntent() {
        ArrayList<TimerDetailItem> timerItems = getIntent()
                .getParcelableArrayListExtra("TimerItems");
        String editingUniID = getIntent().getStringExtra("EditUniID");

        if (timerItems != null)
            this.timerItems.addAll(timerItems);

        // An unmatched or missing edit id falls through to a new timer from
        // TimerDetailItem.createAfterMinutes(2).
        timerItem = findTimerItem(this.timerItems, editingUniID);
		if (timerItem == null) {
			timerItem = TimerDetailItem.createAfterMinutes(2);
			isNew = true;
			// A new timer defaults to -95 (sunrise), brightness 0 to 255 (0% to 100%), a 30-minute
			// duration (0x1E) and param4 2, with power on.
			timerItem.value = -95;
			timerItem.param2 = 0x00;
			timerItem.param3 = (byte) 0xff;
			timerItem.param1 = 0x1E;
            timerItem.param4 = 2;
            timerItem.setActive(true);
        }
		// Existing timers are forced enabled too, so saving re-enables a disabled one.
		timerItem.enabled = true;
		// Runs after the defaults are set so the bars and radios show them.
		refreshUi(timerItem);
	}

	private void initViews() {
		rootView = findViewById(R.id.root_layout);

		timeText = (TextView) findViewById(R.id.a_timer_editor_tvTime);
		repeatCheck = (CheckBox) findViewById(R.id.a_timer_editor_checkBoxRepeated);
		weekPick = (WeekPickView) findViewById(R.id.a_timer_editor_viewWeek);

		beginningText = (TextView) findViewById(R.id.a_timer_editor_tvBeginning);
		beginningBar = (SeekBar) findViewById(R.id.a_timer_editor_seekBarBeginning);

		endingText = (TextView) findViewById(R.id.a_timer_editor_tvEnding);
		endingBar = (SeekBar) findViewById(R.id.a_timer_editor_seekBarEnding);

		durationText = (TextView) findViewById(R.id.a_timer_editor_tvDuration);
		durationBar = (SeekBar) findViewById(R.id.a_timer_editor_seekBarDuration);

		sunriseRadio = (RadioButton) findViewById(R.id.a_timer_editor_radioSunrise);
		sunsetRadio = (RadioButton) findViewById(R.id.a_timer_editor_radioSunset);
		timeLineView = (TimeLineChangeView) findViewById(R.id.a_timer_editor_LineView);

        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.a_timer_editor_RadioGroup1);
        // A direct radio tap overrides the value chosen from the bars; it also runs when refreshUi
        // or seekListener checks a radio.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.a_timer_editor_radioSunrise) {
                    timerItem.value = -95;
                } else if (checkedId == R.id.a_timer_editor_radioSunset) {
                    timerItem.value = -94;
                }
            }
        });

		beginningBar.setOnSeekBarChangeListener(seekListener);
		endingBar.setOnSeekBarChangeListener(seekListener);
		durationBar.setOnSeekBarChangeListener(seekListener);

		findViewById(R.id.a_timer_editor_btnSave).setOnClickListener(this);

		timeText.setOnClickListener(this);
		repeatCheck.setOnClickListener(this);
		weekPick.setOnWeekSelectListener(new WeekPickView.OnWeekSelectListener() {
			@Override
			public void onWeekSelect(boolean[] weekSelect) {
				// Only the weekdays change; hour and minute are passed back unchanged.
				timerItem.setSchedule(timerItem.hour, timerItem.minute, weekSelect);
			}
		});
	}

	/**
	 * Unchecking clears all seven weekdays, the form refreshUi reads as non-repeating; checking
	 * reapplies the picker's current days.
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

	private void showTimePicker() {
		TimePickerPopup timePicker = new TimePickerPopup(this) {
			@Override
			public void onTimeConfirmed(int hour, int minute) {
				// Only the time changes and the label is refreshed here, since refreshUi is not
				// run again.
				timerItem.setTime(hour, minute);
				timeText.setText(TimeFormatter.formatTime(activityContext, hour,
						minute));
			}
		};
		timePicker.setTime(timerItem.hour, timerItem.minute);
		timePicker.show(rootView);
	}

	private void saveTimer() {
		// A new timer joins the list only at save time, so leaving without saving adds nothing.
		if (isNew)
			timerItems.add(timerItem);

		ArrayList<TimerDetailItem> newTimerItems = new ArrayList<TimerDetailItem>(timerItems);

		ArrayList<LedDeviceInfo> localDevices = getLocalDevices();
		ArrayList<LedDeviceInfo> remoteDevices = getRemoteDevices();

		// Both payloads share one snapshot of the list taken after any append.
		TimerPayloadList setLocalTimerCMD = new TimerPayloadList(localDevices, newTimerItems);
		TimerPayloadList setRemoteTimerCMD = new TimerPayloadList(remoteDevices, newTimerItems);

		showLoading(getString(R.string.str_Saving));
		sendCommandsAsync(setLocalTimerCMD, setRemoteTimerCMD, new ActionCallback() { // call on finish
			@Override
			public void onAction() {
				dismissLoading();
				Toast.makeText(activityContext, getString(R.string.TIMER_Edit_save_successful), Toast.LENGTH_SHORT).show();
				Intent intent = new Intent();
				// The full list goes back under the "TimerItems" key that loadIntent reads.
				intent.putExtra("TimerItems", timerItems);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.a_timer_editor_tvTime: {
				showTimePicker();
				break;
			}
			case R.id.a_timer_editor_checkBoxRepeated: {
				onRepeatToggled();
				break;
			}
			case R.id.a_timer_editor_btnSave: {
				saveTimer();
				break;
			}
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_timer_editor_sun);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.timer_EditTitle);
		// initViews must come before loadIntent, because refreshUi writes into the views bound
		// there.
		initViews();
		loadIntent();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // The type item is only inflated for device types 0x35 and 0x52; for others the menu stays
        // empty. It reads timerItem, which loadIntent set during onCreate.
        if (this.getDeviceType() == 0x35 || this.getDeviceType() == 0x52) {
            getMenuInflater().inflate(R.menu.menu_sun_timer, menu);
            MenuItem item = menu.findItem(R.id.menu_sun_timer_type);
            if (item != null) {
                // A param4 outside 0..2 keeps the title from the menu resource.
                switch (timerItem.param4) {
                    case 0:
                        item.setTitle(R.string.tab_name_warm);
                        break;
                    case 1:
                        item.setTitle(R.string.tab_name_cool);
                        break;
                    case 2:
                        item.setTitle(R.string.tab_name_cct);
                        break;
                }
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Home finishes without setResult, so the caller gets RESULT_CANCELED and nothing is
            // sent.
            finish();
            return true;
        } else if (id == R.id.menu_sun_timer_type) {
            // Opens the type sheet, then still falls through to super, whose result is returned.
            showTypeMenu(item);
        }
        return super.onOptionsItemSelected(item);
    }
}
