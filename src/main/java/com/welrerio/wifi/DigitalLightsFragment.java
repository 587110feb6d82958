/*
 * Shows the state and the upcoming timers of the first available digital-lights device and lets
 * the user edit them. The view is filled in a fixed order. First the state is loaded, using
 * DeviceQueryHelper for a local device or FluxApi for a remote-only one. With refresh set,
 * refreshDevice then loads the timer list over the same route. A successful timer load starts a
 * one-second java.util.Timer, whose ticks go through timeHandler to redraw the clock text.
 * Deleting or changing a timer sends the whole list to every local and remote device. The timer
 * editor and settings screens report back through onActivityResult.
 */
package com.welrerio.wifi;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.all.util.HexUtil;
import com.flux.wifi.R;
import com.welrerio.wifi.COMM.Model.DeviceStateInfoBase;
import com.welrerio.wifi.COMM.Model.DeviceStateView;
import com.welrerio.wifi.COMM.Model.LedDeviceInfo;
import com.welrerio.wifi.COMM.payload.CommandBuilder;
import com.welrerio.wifi.COMM.payload.DeviceQueryHelper;
import com.welrerio.wifi.COMM.payload.TimerPayloadList;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.Model.TimerDetailItem;
import com.welrerio.wifi.Model.TimerSchedule;
import com.welrerio.wifi.UserControl.ActionSheetPopup;
import com.welrerio.wifi.UserControl.VolumeBrightnessPopup;
import com.welrerio.wifi.WebService.ApiResponse;
import com.welrerio.wifi.WebService.FluxApi;
import com.welrerio.wifi.adapter.TimerListAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import welrerio.wifi.library.command.Result;

public class DigitalLightsFragment extends BaseFragment implements
		View.OnClickListener {
	private LinearLayout rootLayout;

	private TextView tempValue, humidityValue, volumeValue, brightnessValue,
			tempFormat, timeValue;
	private ListView timerListView;

	/**
	 * Shared with timerAdapter, which is given this same list object, so it must only be changed
	 * in place and then followed by notifyDataSetChanged.
	 */
	private ArrayList<TimerDetailItem> timerItems = new ArrayList<TimerDetailItem>();
	private TimerListAdapter timerAdapter;

	/**
	 * The last state passed to showState; it stays null until a load succeeds, and both the
	 * settings screen and the brightness popup read it.
	 */
	private DeviceStateInfoBase deviceState = null;
	/**
	 * Null whenever no clock is running; stopTimer resets it so that startTimer builds a fresh
	 * Timer, because a cancelled java.util.Timer cannot schedule again.
	 */
	private Timer timer;

	/**
	 * Entry point after the views are bound. It passes refresh true, so a successful state load
	 * goes on to load the timers. A device with any other connection status gets neither load and
	 * no dialog.
	 */
	private void initDevice() {
		ArrayList<LedDeviceInfo> devices = getTabActivity().getDevices();
		LedDeviceInfo recvInfo = LedDeviceInfo.findAvailableDevice(devices);
		if (recvInfo == null) {
			activity.showOkDialog("", getString(R.string.LIST_no_device),
					new ActivityBase.ConfirmListener() {
						@Override
						public void onConfirm(boolean ok) {
							activity.finish();
						}
					});
			return;
		}

		if (recvInfo.getConnectionStatus() == LedDeviceInfo.Connection_status.Connection_status_OnLine_Local) {
			loadStatus(recvInfo, true);
		} else if (recvInfo.getConnectionStatus() == LedDeviceInfo.Connection_status.Connection_status_OnLine_RemoteOnly) {
			loadStatusRemote(recvInfo, true);
		}
	}

	/**
	 * Waits 3 seconds on a background thread and then re-reads the state once on the UI thread. It
	 * passes refresh false, so the timer list is not reloaded. It returns quietly if the fragment
	 * has lost its activity or no device is available by then.
	 */
	private void pollStatus() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (getTabActivity() == null) {
					return;
				}

				ArrayList<LedDeviceInfo> devices = getTabActivity()
						.getDevices();
				if (devices == null || devices.size() <= 0) {
					return;
				}

				LedDeviceInfo recvDevice = LedDeviceInfo.findAvailableDevice(
						devices);
				if (recvDevice == null) {
					return;
				}
				if (recvDevice.getConnectionStatus() == LedDeviceInfo.Connection_status.Connection_status_OnLine_Local) {
					loadStatus(recvDevice, false);
				} else if (recvDevice.getConnectionStatus() == LedDeviceInfo.Connection_status.Connection_status_OnLine_RemoteOnly) {
					loadStatusRemote(recvDevice, false);
				}
			}
		}.execute();
	}

	private void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * The state is stored before the finishing check, so openSettings and the popup see it even
	 * when nothing is redrawn. The clock text is built from getSpeed as hours and getDelay as
	 * minutes, and it is replaced by the wall-clock time on the next timeHandler tick.
	 */
	private void showState(DeviceStateInfoBase state) {
		deviceState = state;

		if (activity.isFinishing()) {
			return;
		}

		DeviceStateView stateView = new DeviceStateView(state);
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");

		Date curDate = new Date();
		curDate.setHours(stateView.getSpeed());
		curDate.setMinutes(stateView.getDelay());
		timeValue.setText(formatter.format(curDate));

		// The humidity field shows the warm-white value, while the brightness and volume fields
		// show the green and red ratios times 100, truncated. A ratio of 0.5, for example, shows
		// as 50%.
		tempValue.setText(String.valueOf(stateView.getTemperature()));
		humidityValue.setText(String.valueOf(stateView.getWarmWhite()));

		brightnessValue.setText(String.valueOf((int) (100 * stateView
				.getGreenRatio()))
				+ "%");

		volumeValue.setText(String
				.valueOf((int) (100 * stateView.getRedRatio())) + "%");

		tempFormat.setText(stateView.getUnitSymbol());
	}

	/**
	 * The loading dialog is dismissed in onPostExecute on every path. The clock is started whether
	 * or not the load succeeded.
	 */
	private void loadTimers(final LedDeviceInfo info) {
		activity.showLoading(getString(R.string.txt_Loading));

		new AsyncTask<String, Void, Result<TimerSchedule>>() {
			@Override
			protected Result<TimerSchedule> doInBackground(String... ipAddresses) {
				String ip = info.getIpAddress();
				// Device type 209 is read with queryTimerSummary, and every other type with
				// queryTimerSettings. The AsyncTask's own parameters are ignored and the address
				// comes from info.
				if (info.getDeviceType() == 209) {
					return DeviceQueryHelper.queryTimerSummary(ip);
				}
				
				return DeviceQueryHelper.queryTimerSettings(ip);
			}

			@Override
			protected void onPostExecute(Result<TimerSchedule> result) {
				activity.dismissLoading();

				if (result.getErrorCode() == 0) {
					TimerSchedule value = result.getValue();
					// updateTimers keeps only the upcoming items from the returned schedule.
					updateTimers(value.items);
				} else {
					activity.showConfirmDialog("",
							getString(R.string.digital_lights_load_timer_fail),
							new ActivityBase.ConfirmListener() {
								@Override
								public void onConfirm(boolean ok) {
									// Choosing OK retries through refreshDevice, which looks up
									// the device again and may switch between the local and remote
									// loaders; cancelling closes the activity.
									if (ok)
										refreshDevice();
									else
										activity.finish();
								}
							});
				}

				startTimer(30);
			}
		}.execute();
	}

	/**
	 * The address passed to execute arrives as deviceMacs[0], and 2500 is handed to
	 * queryDeviceState unchanged. A failure offers to retry with the same info and refresh, or
	 * else to close the activity.
	 */
	private void loadStatus(final LedDeviceInfo info, final boolean refresh) {
		new AsyncTask<String, Void, Result<DeviceStateInfoBase>>() {
			@Override
			protected Result<DeviceStateInfoBase> doInBackground(
					String... deviceMacs) {
				String mac = deviceMacs[0];
				return DeviceQueryHelper.queryDeviceState(mac, 2500);
			}

			@Override
			protected void onPostExecute(Result<DeviceStateInfoBase> result) {
				if (result.getErrorCode() == 0) {
					DeviceStateInfoBase state = result.getValue();
					showState(state);
					if(refresh) {
						refreshDevice();
					}
				} else {
					activity.showConfirmDialog("",
							getString(R.string.digital_lights_load_statuses_fail),
							new ActivityBase.ConfirmListener() {
								@Override
								public void onConfirm(boolean ok) {
									if (ok)
										loadStatus(info, refresh);
									else
										activity.finish();
								}
							});
				}
			}
		}.execute(info.getIpAddress());
	}

	/**
	 * The popup starts from the current ratios scaled back to 0..255; a green ratio of 0.5, for
	 * example, becomes 127. Both callbacks cast the host activity to ActivityTabForDigitalLights,
	 * so this fragment must be hosted there.
	 */
	private void showBrightnessPicker(final DeviceStateView stateView) {
		VolumeBrightnessPopup popup = new VolumeBrightnessPopup(activity) {

			@Override
			public void onConfirm(int brightness, int volume) {
				stateView.setRed(volume);
				// Only the red change is shown at once; the green change in onBrightnessChanged is
				// stored and sent but not redrawn.
				showState(stateView.getState());
				((ActivityTabForDigitalLights) DigitalLightsFragment.this.getActivity()).sendColor(brightness,
						volume, true);
			}

			@Override
			public void onBrightnessChanged(int gp, boolean saveState) {
				stateView.setGreen(gp);
				((ActivityTabForDigitalLights) DigitalLightsFragment.this.getActivity()).sendWhiteLevel(gp,
						saveState);
			}
		};

		popup.setValues((int) (255 * stateView.getGreenRatio()),
				(int) (255 * stateView.getRedRatio()));
		popup.show(rootLayout);
	}

	/**
	 * The full current list always goes to the editor, and EditUniID is added only when an
	 * existing item is being edited. Request code 1 is the one onActivityResult handles for this
	 * screen.
	 */
	private void openTimerEditor(TimerDetailItem item) {
		Intent intent = new Intent();

		intent.setClass(activity, ActivityCMDTimerEditorDigitalLights.class);
		intent.putExtra("DEVICE_TYPE", getTabActivity()
				.getDeviceType());
		intent.putExtra("DEVICE_TITLE", getTabActivity()
				.getDeviceTitle());
		intent.putExtra("GROUP_DEVICE_MAC", getTabActivity()
				.getGroupMacs());
		intent.putExtra("TimerItems", timerItems);

		if (item != null) {
			intent.putExtra("EditUniID", item.id);
		}

		startActivityForResult(intent, 1);
	}

	/**
	 * The adapter holds timerItems itself, so the list is refilled in place rather than replaced.
	 * Items that fail isUpcoming are dropped. The argument must not be timerItems, or clear() would
	 * empty it before the loop.
	 */
	private void updateTimers(ArrayList<TimerDetailItem> newTimerItems) {
		timerItems.clear();

		for (TimerDetailItem item : newTimerItems) {
			if (item.isUpcoming()) {
				timerItems.add(item);
			}
		}

		timerAdapter.notifyDataSetChanged();
	}

	/**
	 * Looks the device up again instead of reusing the caller's copy. A missing device, or one
	 * with any other connection status, shows the no-device dialog and closes the activity.
	 */
	private void refreshDevice() {
		LedDeviceInfo recvDevcie = LedDeviceInfo
				.findAvailableDevice(getTabActivity().getDevices());
		if (recvDevcie != null
				&& recvDevcie.getConnectionStatus() == LedDeviceInfo.Connection_status.Connection_status_OnLine_Local) {
			loadTimers(recvDevcie);
		} else if (recvDevcie != null
				&& recvDevcie.getConnectionStatus() == LedDeviceInfo.Connection_status.Connection_status_OnLine_RemoteOnly) {
			loadTimersRemote(recvDevcie);
		} else {
			activity.showOkDialog("", getString(R.string.LIST_no_device),
					new ActivityBase.ConfirmListener() {
						@Override
						public void onConfirm(boolean ok) {
							activity.finish();
						}
					});
		}
	}

	/**
	 * The snapshot keeps the list that is sent and the list shown afterwards the same, even if
	 * timerItems changes during the send. It also satisfies updateTimers' rule that its argument
	 * must not be timerItems. The same snapshot is used to build both the local and the remote
	 * payload.
	 */
	private void saveTimers() {
		final ArrayList<TimerDetailItem> itemsToSend = new ArrayList<TimerDetailItem>(
				timerItems);

		ArrayList<LedDeviceInfo> localDevices = getTabActivity()
				.getLocalDevices();
		ArrayList<LedDeviceInfo> remoteDevices = getTabActivity()
				.getRemoteDevices();
		TimerPayloadList localPayload = new TimerPayloadList(localDevices,
				itemsToSend);
		TimerPayloadList remotePayload = new TimerPayloadList(remoteDevices,
				itemsToSend);

		activity.showLoading(getString(R.string.txt_Loading));

		getTabActivity().sendCommandsAsync(localPayload, remotePayload,
				new ActivityBase.ActionCallback() {
					@Override
					public void onAction() {
						// The shown code has only this completion callback, which refills the list
						// from the snapshot and hides the loading dialog.
						updateTimers(itemsToSend);
						activity.dismissLoading();
					}
				});
	}

	private void bindViews(View root) {
		rootLayout = (LinearLayout) root
				.findViewById(R.id.a_command_digital_lights_rootLayout);

		Button btnAddTimer = (Button) root
				.findViewById(R.id.a_command_digital_lights_btnAddTimer);
		TextView btnSettings = (TextView) root
				.findViewById(R.id.a_command_digital_lights_btnSetting);

		timerListView = (ListView) root
				.findViewById(R.id.a_command_digital_lights_ListView);

		brightnessValue = (TextView) root
				.findViewById(R.id.a_command_digital_lights_tvBrightness);
		humidityValue = (TextView) root
				.findViewById(R.id.a_command_digital_lights_tvHumidityValue);
		tempValue = (TextView) root
				.findViewById(R.id.a_command_digital_lights_tvTempValue);
		tempFormat = (TextView) root
				.findViewById(R.id.a_command_digital_lights_tvTempFormat);
		timeValue = (TextView) root
				.findViewById(R.id.a_command_digital_lights_tvTime);
		volumeValue = (TextView) root
				.findViewById(R.id.a_command_digital_lights_tvVolume);

		btnSettings.setOnClickListener(this);
		btnAddTimer.setOnClickListener(this);

		// The adapter receives timerItems itself, which is why updateTimers refills that list in
		// place. Any item change from the adapter sends the whole list through saveTimers.
		timerAdapter = new TimerListAdapter(activity, timerItems, getTabActivity()
				.getDeviceType(), 0);
		timerAdapter
				.setListener(new TimerListAdapter.OnItemChangedListener() {
					@Override
					public void onItemChanged(TimerDetailItem item) {
						saveTimers();
					}
				});

		timerListView.setAdapter(timerAdapter);
		timerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				showTimerMenu(position);
			}
		});
	}

	/**
	 * Built with the no-argument constructor, so it handles messages on the thread that created
	 * the fragment. This lets the Timer's background ticks update timeValue safely from the UI
	 * side. Every message redraws the text as the current wall-clock HH:mm, whatever its what
	 * value.
	 */
	Handler timeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
			Date curDate = new Date(System.currentTimeMillis());
			String str = formatter.format(curDate);
			timeValue.setText(str);
		}
	};

	/**
	 * The reply is a hex string that is decoded to bytes and parsed as a timer summary, with the
	 * upcoming items filtered out before updateTimers. If parsing returns null, the list stays as
	 * it was and no clock is started, though the loading dialog is already gone.
	 */
	private void loadTimersRemote(LedDeviceInfo info) {
		activity.showLoading(getString(R.string.txt_Loading));

		byte[] payload = CommandBuilder.buildTimerListCommand(true);
		FluxApi.sendCommand(activity, info.getUniqueId(), payload,
				58,
				new FluxApi.ResultCallback<String>() {
					@Override
					public void onResult(ApiResponse<String> response) {
						activity.dismissLoading();

						if (response.getErrorCode() == 0) {
							byte[] receiveData = HexUtil.hexToBytes(response.getData());
							ArrayList<TimerDetailItem> value = CommandBuilder.ResponseParser
									.parseTimerSummary(receiveData);
							if (value != null) {
								ArrayList<TimerDetailItem> newTimerItems = new ArrayList<TimerDetailItem>();
								for (TimerDetailItem item : value) {
									if (item.isUpcoming()) {
										newTimerItems.add(item);
									}
								}
								updateTimers(newTimerItems);
								startTimer(30);
							}
						} else {
							activity.showConfirmDialog("",
									getString(R.string.digital_lights_load_timer_fail),
									new ActivityBase.ConfirmListener() {
										@Override
										public void onConfirm(boolean ok) {
											if (ok)
												refreshDevice();
											else
												activity.finish();
										}
									});
						}
					}
				});
	}

	/**
	 * Sent with the application context rather than the activity. On success it follows the same
	 * path as loadStatus: the state is shown and, when refresh is set, the timers are loaded.
	 */
	private void loadStatusRemote(final LedDeviceInfo info,
			final boolean refresh) {
		byte[] payload = CommandBuilder.buildStateCommand();
		FluxApi.sendCommand(
				App.getInstance(),
				info.getUniqueId(),
				payload,
				14,
				new FluxApi.ResultCallback<String>() {
					@Override
					public void onResult(ApiResponse<String> response) {
						if (response.getErrorCode() == 0) {
							byte[] receiveData = HexUtil.hexToBytes(response.getData());
							DeviceStateInfoBase state = CommandBuilder.ResponseParser
									.parseState(receiveData);
							showState(state);

							if (refresh) {
								refreshDevice();
							}
						} else {
							activity.showConfirmDialog(
									"",
									getString(R.string.digital_lights_load_statuses_fail),
									new ActivityBase.ConfirmListener() {
										@Override
										public void onConfirm(boolean ok) {
											if (ok)
												loadStatusRemote(info, refresh);
											else
												activity.finish();
										}
									});
						}
					}
				});
	}

	private void showTimerMenu(int pos) {
		// The item is captured when the menu opens, so Delete removes that object through
		// List.remove(Object) even if positions have changed since.
		final TimerDetailItem timerItem = timerItems.get(pos);

		ArrayList<ListValueItem> items = new ArrayList<ListValueItem>();
		items.add(new ListValueItem(1,
				getString(R.string.TIMER_Item_Edit)));
		items.add(new ListValueItem(2,
				getString(R.string.TIMER_Item_Delete)));

		ActionSheetPopup menu = new ActionSheetPopup(activity) {
			@Override
			public void onItemChosen(int index, ListValueItem currentItem) {
				if (currentItem.value == 1) {
					openTimerEditor(timerItem);
				} else if (currentItem.value == 2) {
					timerItems.remove(timerItem);
					saveTimers();
				}
			}
		};

		menu.setItems(items);
		menu.show(rootLayout);
	}

	/**
	 * The task fires at once and then every 1000 ms, posting one message to timeHandler per tick.
	 */
	private void startTimer(int interval) {
		if (timer == null) {
			timer = new Timer();
		}

		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timeHandler.sendEmptyMessage(1);
			}
		}, 0, 1000);
	}

	/**
	 * Hands the last loaded state to the settings screen. Request code 2 routes its result to
	 * pollStatus when it is OK.
	 */
	public void openSettings() {
		Intent intent = new Intent();
		intent.setClass(activity, ActivitySettingDigitalLights.class);
		intent.putExtra("DEVICE_TYPE", getTabActivity()
				.getDeviceType());
		intent.putExtra("DEVICE_TITLE", getTabActivity()
				.getDeviceTitle());
		intent.putExtra("GROUP_DEVICE_MAC", getTabActivity()
				.getGroupMacs());
		intent.putExtra("Device_State", deviceState);
		startActivityForResult(intent, 2);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_digital_lights, null);
		return root;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// From the timer editor, an OK result with data replaces the list with the returned items,
		// filtered through updateTimers. Whatever the result, the clock is restarted, which onStop
		// cancels once the fragment is no longer visible.
		if (requestCode == 1) {
			if (data != null) {
				if (resultCode == Activity.RESULT_OK) {
					ArrayList<TimerDetailItem> items = data
							.getParcelableArrayListExtra("TimerItems");
					if (items != null) {
						updateTimers(items);
					}
				}
			}
			startTimer(3);
		} else if (requestCode == 2) {
			// From settings, OK re-reads the state after pollStatus's 3-second wait; any other
			// result just restarts the clock.
			if (resultCode == Activity.RESULT_OK) {
				pollStatus();
			} else {
				startTimer(3);
			}
		}
	}

	@Override
	public void onViewCreated(View root, Bundle savedInstanceState) {
		super.onViewCreated(root, savedInstanceState);
		bindViews(root);
		initDevice();
	}

	@Override
	public void onStop() {
		// Cancelling here keeps the Timer thread from posting ticks while the fragment is stopped.
		stopTimer();
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The settings button opens the brightness and volume popup, not openSettings. It wraps
		// whatever deviceState holds at that moment, which is null until a state load succeeds.
		case R.id.a_command_digital_lights_btnSetting:
			DeviceStateView stateView = new DeviceStateView(deviceState);
			showBrightnessPicker(stateView);
			break;
		case R.id.a_command_digital_lights_btnAddTimer:
			openTimerEditor(null);
			break;
		default:
			break;
		}
	}
}
