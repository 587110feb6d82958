package com.welrerio.wifi;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.all.util.HexUtil;
import com.flux.wifi.R;
import com.welrerio.wifi.COMM.Model.LedDeviceInfo;
import com.welrerio.wifi.COMM.payload.CommandBuilder;
import com.welrerio.wifi.COMM.payload.DeviceQueryHelper;
import com.welrerio.wifi.COMM.payload.TimerPayloadList;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.Model.TimerDetailItem;
import com.welrerio.wifi.Model.TimerSchedule;
import com.welrerio.wifi.UserControl.ActionSheetPopup;
import com.welrerio.wifi.WebService.ApiResponse;
import com.welrerio.wifi.WebService.FluxApi;
import com.welrerio.wifi.adapter.TimerListAdapter;

import java.util.ArrayList;

import welrerio.wifi.library.command.Result;

/**
 * The timers of the devices a tab screen controls. They are read from the first available device,
 * edited in ActivityCMDTimerEditor (sunrise/sunset timers in ActivityCMDTimerEditorSun), and the
 * whole list is sent again after a switch or a delete.
 */
public class ActivityCMDTimerList extends ActivityCMDBase {
    private View rootView;
    private ArrayList<TimerDetailItem> timerItems = new ArrayList<>();
    private TimerListAdapter timerAdapter;

    /**
     * The bulb types and 37 use the longer timer record, as TimerPayloadList sends it.
     */
    private boolean isBulbTimer() {
        return LedDeviceInfo.isBublRgbcwType(getDeviceType()) || getDeviceType() == 37;
    }

    private void loadTimers() {
        final LedDeviceInfo device = LedDeviceInfo.findAvailableDevice(getDevices());
        if (device == null) {
            showOkDialog("", getString(R.string.LIST_no_device), new ConfirmListener() {
                @Override
                public void onConfirm(boolean ok) {
                    finish();
                }
            });
            return;
        }

        showLoading(getString(R.string.txt_Loading));
        if (device.getConnectionStatus() == LedDeviceInfo.Connection_status.Connection_status_OnLine_Local) {
            new AsyncTask<Void, Void, Result<TimerSchedule>>() {
                @Override
                protected Result<TimerSchedule> doInBackground(Void... params) {
                    if (isBulbTimer()) {
                        return DeviceQueryHelper.queryTimerRepeat(device.getIpAddress());
                    } else if (getDeviceType() == 161) {
                        return DeviceQueryHelper.queryTimerDetails(device.getIpAddress());
                    }
                    return DeviceQueryHelper.queryTimerSettings(device.getIpAddress());
                }

                @Override
                protected void onPostExecute(Result<TimerSchedule> result) {
                    showTimers(result.getErrorCode() == 0 ? result.getValue().items : null);
                }
            }.execute();
        } else {
            byte[] query = CommandBuilder.buildTimerListCommand(true);
            FluxApi.sendCommand(this, device.getUniqueId(), query, isBulbTimer() ? 94 : 88, new FluxApi.ResultCallback<String>() {
                @Override
                public void onResult(ApiResponse<String> response) {
                    ArrayList<TimerDetailItem> items = null;
                    if (response.getErrorCode() == 0) {
                        byte[] reply = HexUtil.hexToBytes(response.getData());
                        if (isBulbTimer()) {
                            items = CommandBuilder.ResponseParser.parseTimerRepeat(reply);
                        } else if (getDeviceType() == 161) {
                            items = CommandBuilder.ResponseParser.parseTimerDetails(reply);
                        } else {
                            items = CommandBuilder.ResponseParser.parseTimerSettings(reply);
                        }
                    }
                    showTimers(items);
                }
            });
        }
    }

    /**
     * null means the timers could not be read: OK tries again, cancel closes the screen.
     */
    private void showTimers(ArrayList<TimerDetailItem> items) {
        dismissLoading();
        if (items == null) {
            showConfirmDialog("", getString(R.string.digital_lights_load_timer_fail), new ConfirmListener() {
                @Override
                public void onConfirm(boolean ok) {
                    if (ok) {
                        loadTimers();
                    } else {
                        finish();
                    }
                }
            });
        } else {
            updateTimers(items);
        }
    }

    /**
     * Refills the adapter's list in place; only upcoming timers are kept, as in
     * DigitalLightsFragment. The argument must not be timerItems itself.
     */
    private void updateTimers(ArrayList<TimerDetailItem> items) {
        timerItems.clear();
        for (TimerDetailItem item : items) {
            if (item.isUpcoming()) {
                timerItems.add(item);
            }
        }
        timerAdapter.notifyDataSetChanged();
    }

    private void saveTimers() {
        final ArrayList<TimerDetailItem> items = new ArrayList<>(timerItems);
        showLoading(getString(R.string.txt_Loading));
        sendCommandsAsync(new TimerPayloadList(getLocalDevices(), items), new TimerPayloadList(getRemoteDevices(), items), new ActionCallback() {
            @Override
            public void onAction() {
                updateTimers(items);
                dismissLoading();
            }
        });
    }

    private void openEditor(TimerDetailItem item, boolean sun) {
        Intent intent = new Intent(this, sun ? ActivityCMDTimerEditorSun.class : ActivityCMDTimerEditor.class);
        intent.putExtra("DEVICE_TITLE", getDeviceTitle());
        intent.putExtra("DEVICE_TYPE", getDeviceType());
        intent.putExtra("WIRING_TYPE", getWiringType());
        intent.putExtra("GROUP_DEVICE_MAC", getGroupMacs());
        intent.putParcelableArrayListExtra("TimerItems", timerItems);
        if (item != null) {
            intent.putExtra("EditUniID", item.id);
        }
        startActivityForResult(intent, 1);
    }

    private void showTimerMenu(final TimerDetailItem timerItem) {
        ArrayList<ListValueItem> items = new ArrayList<>();
        items.add(new ListValueItem(1, getString(R.string.TIMER_Item_Edit)));
        items.add(new ListValueItem(2, getString(R.string.TIMER_Item_Delete)));
        ActionSheetPopup menu = new ActionSheetPopup(this) {
            @Override
            public void onItemChosen(int index, ListValueItem item) {
                if (item.value == 1) {
                    int action = timerItem.value & 0xFF;
                    openEditor(timerItem, action == 0xA1 || action == 0xA2);
                } else if (item.value == 2) {
                    timerItems.remove(timerItem);
                    saveTimers();
                }
            }
        };
        menu.setItems(items);
        menu.show(rootView);
    }

    /**
     * The white bulbs (0x35, 0x52) also offer a sunrise/sunset timer.
     */
    private void addTimer() {
        if (getDeviceType() != 0x35 && getDeviceType() != 0x52) {
            openEditor(null, false);
            return;
        }
        ArrayList<ListValueItem> items = new ArrayList<>();
        items.add(new ListValueItem(0, getString(R.string.timer_EditTitle)));
        items.add(new ListValueItem(1, getString(R.string.TIMER_SUN_Sunrise) + " / " + getString(R.string.TIMER_SUN_Sunset)));
        ActionSheetPopup menu = new ActionSheetPopup(this) {
            @Override
            public void onItemChosen(int index, ListValueItem item) {
                openEditor(null, item.value == 1);
            }
        };
        menu.setItems(items);
        menu.show(rootView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.timer_EditTitle);
        setSupportActionBar(toolbar);

        rootView = findViewById(R.id.root_layout);
        timerAdapter = new TimerListAdapter(this, timerItems, getDeviceType(), getWiringType());
        timerAdapter.setListener(new TimerListAdapter.OnItemChangedListener() {
            @Override
            public void onItemChanged(TimerDetailItem item) {
                saveTimers();
            }
        });
        ListView listView = (ListView) findViewById(R.id.a_timer_list_ListView);
        listView.setAdapter(timerAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showTimerMenu(timerItems.get(position));
            }
        });
        findViewById(R.id.a_timer_list_btnAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addTimer();
            }
        });
        loadTimers();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            ArrayList<TimerDetailItem> items = data.getParcelableArrayListExtra("TimerItems");
            if (items != null) {
                updateTimers(items);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
