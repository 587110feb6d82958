/*
 * Base screen that turns a group of LED devices, passed in the launching intent, into lighting
 * commands. onCreate resolves the devices once and splits them into locally reachable and
 * remote-only lists. onStart then starts a QueryScheduler whose queries are written straight to
 * the local devices, and onStop stops it unless disconnectOnStop was cleared. Each send method
 * builds one payload for the local list and, when asked and remote-only devices exist, a second
 * one for them. It hands both to dispatchCommands and then writes the sent value into each
 * device's cached state. Commands are dropped once the screen is finishing or the scheduler has
 * been stopped.
 */
package com.welrerio.wifi;

import android.content.Intent;
import android.os.Bundle;

import com.flux.wifi.R;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.Model.DeviceStateInfoBase;
import com.welrerio.wifi.COMM.Model.LedDeviceInfo;
import com.welrerio.wifi.COMM.payload.BrightnessPayloadList;
import com.welrerio.wifi.COMM.payload.ColorBrightnessPayloadList;
import com.welrerio.wifi.COMM.payload.ColorPayloadList;
import com.welrerio.wifi.COMM.payload.ColorWhitePayloadList;
import com.welrerio.wifi.COMM.payload.PayloadList;
import com.welrerio.wifi.COMM.payload.PowerPayloadList;
import com.welrerio.wifi.COMM.payload.RatioPayloadList;
import com.welrerio.wifi.COMM.payload.TimerFramePayloadList;
import com.welrerio.wifi.COMM.payload.WhitePayloadList;
import com.welrerio.wifi.COMM.payload.WhiteTempPayloadList;
import com.welrerio.wifi.COMM.payload.ZonePayloadList;
import com.welrerio.wifi.COMM.QueryScheduler;
import com.welrerio.wifi.Data.CustomMode;
import com.welrerio.wifi.Data.CustomSymphonyMode;
import com.welrerio.wifi.Data.ModeColorItem;

import java.util.ArrayList;

public class ActivityCMDBase extends ActivityBase {
    /**
     * Reference to this instance so the anonymous ActionCallback classes below can call
     * dismissLoading on the activity.
     */
    ActivityCMDBase activity = ActivityCMDBase.this;

    /**
     * Devices resolved from the MAC list in onCreate; MACs that ConnectionManager does not know
     * are left out, so this can be shorter than groupMacs.
     */
    private ArrayList<LedDeviceInfo> devices = new ArrayList<LedDeviceInfo>();

    /**
     * Stays null when the intent carries no GROUP_DEVICE_MAC extra, and getGroupMacs passes that
     * null on to callers.
     */
    private ArrayList<String> groupMacs;
    private int deviceType = 0;
    /**
     * Lowest getVersion() value across the devices, found in onCreate by taking the minimum from a
     * start of 0xFF; versions 3 and 7 give 3, and with no devices it stays 255.
     */
    private int minLevel = 0xFF;
    /**
     * Same default as the WIRING_TYPE lookup in onCreate, so the value is 5 whether or not
     * onCreate has run.
     */
    private int wiringType = 5;
    private String deviceTitle = "";
    /**
     * Filled in onCreate; a device whose status is neither online-local nor remote-only ends up in
     * neither list and never receives commands from this class.
     */
    private ArrayList<LedDeviceInfo> localDevices = new ArrayList<LedDeviceInfo>();
    private ArrayList<LedDeviceInfo> remoteDevices = new ArrayList<LedDeviceInfo>();
    /**
     * When false, onStop leaves the scheduler running; the next onStart still replaces it, because
     * connect stops any existing scheduler.
     */
    private boolean disconnectOnStop = true;

    protected QueryScheduler connection;

    protected void setDisconnectOnStop(boolean disconnectOnStop) {
        this.disconnectOnStop = disconnectOnStop;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Each MAC is looked up in turn, so the order of devices follows the order of the extra.
        groupMacs = intent.getStringArrayListExtra("GROUP_DEVICE_MAC");
        if (groupMacs != null) {
            for (String s : groupMacs) {
                // The singleton is checked for every MAC; if it is absent, no device is added and
                // all three lists stay empty.
                if (ConnectionManager.getInstance() != null) {
                    LedDeviceInfo info = ConnectionManager.getInstance().getDevice(s);
                    if (info != null) {
                        devices.add(info);
                    }
                }
            }
        }

        deviceType = intent.getIntExtra("DEVICE_TYPE", 0);
        wiringType = intent.getIntExtra("WIRING_TYPE", 5);
        // getStringExtra returns null when the extra is absent, which then replaces the
        // empty-string default.
        deviceTitle = intent.getStringExtra("DEVICE_TITLE");
        for (LedDeviceInfo info : devices) {
            // Running minimum: each smaller version lowers minLevel, larger ones leave it
            // unchanged.
            if (info.getVersion() < minLevel) {
                minLevel = info.getVersion();
            }

            // The two status checks split the same devices into the local and remote lists that
            // every send method reads later.
            if (info.getConnectionStatus() == LedDeviceInfo.Connection_status.Connection_status_OnLine_Local) {
                localDevices.add(info);
            }

            if (info.getConnectionStatus() == LedDeviceInfo.Connection_status.Connection_status_OnLine_RemoteOnly) {
                remoteDevices.add(info);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starts a fresh scheduler every time the screen becomes visible, pairing with the stop in
        // onStop.
        connectDefault();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Skipped when a subclass has called setDisconnectOnStop(false), leaving connection set so
        // commands can still be dispatched.
        if (disconnectOnStop) {
            disconnect();
        }
    }

    public int getDeviceType() {
        return deviceType;
    }

    public int getMinLevel() {
        return minLevel;
    }

    public ArrayList<String> getGroupMacs() {
        return groupMacs;
    }

    public ArrayList<LedDeviceInfo> getDevices() {
        return devices;
    }

    public ArrayList<LedDeviceInfo> getLocalDevices() {
        // The list built in onCreate is returned as is; the rebuild below runs only when the field
        // is null.
        if (localDevices != null) {
            return localDevices;
        }

        localDevices = new ArrayList<LedDeviceInfo>();

        for (LedDeviceInfo info : devices) {
            if (info.getConnectionStatus() == LedDeviceInfo.Connection_status.Connection_status_OnLine_Local) {
                localDevices.add(info);
            }
        }
        return localDevices;

    }

    public ArrayList<LedDeviceInfo> getRemoteDevices() {
        if (remoteDevices != null) {
            return remoteDevices;
        }

        remoteDevices = new ArrayList<LedDeviceInfo>();

        for (LedDeviceInfo info : devices) {
            if (info.getConnectionStatus() == LedDeviceInfo.Connection_status.Connection_status_OnLine_RemoteOnly) {
                remoteDevices.add(info);
            }
        }
        return remoteDevices;
    }

    public String getDeviceTitle() {
        getTitle();
        return deviceTitle;
    }

    public int getWiringType() {
        return wiringType;
    }

    public void connectDefault() {
        // Default connection passes a timeout argument of 100 and a single attempt to the
        // scheduler.
        connect(100, 1);
    }

    public void disconnect() {
        if (connection != null) {
            connection.stop();
            // Clearing the field makes dispatchCommands drop further commands until connect runs
            // again.
            connection = null;
        }
    }

    public void connect(int timeout, int attempts) {
        // Only one scheduler may run at a time, so the old one is stopped before its replacement
        // is created.
        if (connection != null) {
            connection.stop();
            connection = null;
        }

        // Each query the scheduler produces is sent the same way as a direct local command,
        // through toCommandItems.
        connection = new QueryScheduler() {
            @Override
            public void sendQuery(PayloadList commands) {
                toCommandItems(commands);
            }
        };

        connection.start(timeout, attempts);
    }

    public void sendPower(boolean state, boolean remote) {
        ArrayList<LedDeviceInfo> localDevices = getLocalDevices();
        ArrayList<LedDeviceInfo> remoteDevices = getRemoteDevices();

        // The local payload is always built, even when the local list is empty.
        PayloadList localPayload = new PowerPayloadList(localDevices, state);

        PayloadList remotePayload = null;
        // Remote devices are only addressed when the caller asks and at least one remote-only
        // device exists; otherwise remotePayload stays null and dispatchCommands skips the remote
        // step.
        if (remote && remoteDevices.size() > 0) {
            remotePayload = new PowerPayloadList(remoteDevices, state);
        }

        dispatchCommands(localPayload, remotePayload, false);

        // Cached state is updated right after dispatch without waiting for a reply, and devices
        // with no state object are skipped.
        for (LedDeviceInfo info : localDevices) {
            DeviceStateInfoBase deviceInfoBase = info.getState();
            if (deviceInfoBase != null) {
                deviceInfoBase.setPowerOn(state);
            }
        }

        // Same condition as the remote payload, so remote caches change only when a remote command
        // was built.
        if (remote && remoteDevices.size() > 0) {
            for (LedDeviceInfo info : remoteDevices) {
                DeviceStateInfoBase deviceInfoBase = info.getState();
                if (deviceInfoBase != null) {
                    deviceInfoBase.setPowerOn(state);
                }
            }
        }
    }

    public void sendColorArray(int[] colors, int speed, int step, boolean remote) {
        ArrayList<LedDeviceInfo> localDevices = getLocalDevices();
        ArrayList<LedDeviceInfo> remoteDevices = getRemoteDevices();

        PayloadList localPayload = new ZonePayloadList(localDevices, colors, step, speed);

        PayloadList remotePayload = null;
        if (remote && remoteDevices.size() > 0) {
            remotePayload = new ZonePayloadList(remoteDevices, colors, step, speed);
        }

        dispatchCommands(localPayload, remotePayload, false);

        for (LedDeviceInfo info : localDevices) {
            DeviceStateInfoBase deviceInfoBase = info.getState();
            if (deviceInfoBase != null) {
                // After a zone colour array is sent, each cached state gets the fixed status flag
                // 96 rather than the colours themselves.
                deviceInfoBase.setStatusFlag((byte) 96);
            }
        }

        if (remote && remoteDevices.size() > 0) {
            for (LedDeviceInfo info : remoteDevices) {
                DeviceStateInfoBase deviceInfoBase = info.getState();
                if (deviceInfoBase != null) {
                    deviceInfoBase.setStatusFlag((byte) 96);
                }
            }
        }
    }

    /**
     * value1 and value2 go to WhiteTempPayloadList in the same order and are cached together
     * through setWhiteLevels.
     */
    public void sendTwoValues(int value1, int value2, boolean remote) {
        ArrayList<LedDeviceInfo> localDevices = getLocalDevices();
        ArrayList<LedDeviceInfo> remoteDevices = getRemoteDevices();

        PayloadList localPayload = new WhiteTempPayloadList(localDevices, value1, value2);

        PayloadList remotePayload = null;
        if (remote && remoteDevices.size() > 0) {
            remotePayload = new WhiteTempPayloadList(remoteDevices, value1, value2);
        }

        dispatchCommands(localPayload, remotePayload, false);

        for (LedDeviceInfo info : localDevices) {
            DeviceStateInfoBase deviceInfoBase = info.getState();
            if (deviceInfoBase != null) {
                deviceInfoBase.setWhiteLevels(value1, value2);
            }
        }

        if (remote && remoteDevices.size() > 0) {
            for (LedDeviceInfo info : remoteDevices) {
                DeviceStateInfoBase deviceInfoBase = info.getState();
                if (deviceInfoBase != null) {
                    deviceInfoBase.setWhiteLevels(value1, value2);
                }
            }
        }
    }

    /**
     * mode is sent as a WhitePayloadList and cached through setWarmWhite.
     */
    public void sendMode(int mode, boolean remote) {
        ArrayList<LedDeviceInfo> localDevices = getLocalDevices();
        ArrayList<LedDeviceInfo> remoteDevices = getRemoteDevices();
        PayloadList localPayload = new WhitePayloadList(localDevices, mode);

        PayloadList remotePayload = null;
        if (remote && remoteDevices.size() > 0) {
            remotePayload = new WhitePayloadList(remoteDevices, mode);
        }

        dispatchCommands(localPayload, remotePayload, false);
        for (LedDeviceInfo info : localDevices) {
            DeviceStateInfoBase deviceInfoBase = info.getState();
            if (deviceInfoBase != null) {
                deviceInfoBase.setWarmWhite(mode);
            }
        }

        if (remote && remoteDevices.size() > 0) {
            for (LedDeviceInfo info : remoteDevices) {
                DeviceStateInfoBase deviceInfoBase = info.getState();
                if (deviceInfoBase != null) {
                    deviceInfoBase.setWarmWhite(mode);
                }
            }
        }
    }

    /**
     * Presets go only to local devices and are queued on the scheduler instead of being written at
     * once; no cached state is changed.
     */
    public void sendPreset(int preset) {
        ArrayList<LedDeviceInfo> localDevices = getLocalDevices();
        PayloadList localPayload = new ColorWhitePayloadList(localDevices, preset);
        dispatchCommands(localPayload, null, true);
    }

    public void sendSpeed(int speed, boolean effect) {
        ArrayList<LedDeviceInfo> localDevices = getLocalDevices();
        ArrayList<LedDeviceInfo> remoteDevices = getRemoteDevices();
        PayloadList localPayload = new BrightnessPayloadList(localDevices, speed);

        PayloadList remotePayload = null;
        // Here the effect flag, not a remote flag, decides whether remote-only devices get the
        // command; the speed is cached through setColdWhite.
        if (effect && remoteDevices.size() > 0) {
            remotePayload = new BrightnessPayloadList(remoteDevices, speed);
        }

        dispatchCommands(localPayload, remotePayload, false);

        for (LedDeviceInfo info : localDevices) {
            DeviceStateInfoBase deviceInfoBase = info.getState();
            if (deviceInfoBase != null) {
                deviceInfoBase.setColdWhite(speed);
            }
        }

        if (effect && remoteDevices.size() > 0) {
            for (LedDeviceInfo info : remoteDevices) {
                DeviceStateInfoBase deviceInfoBase = info.getState();
                if (deviceInfoBase != null) {
                    deviceInfoBase.setColdWhite(speed);
                }
            }
        }

    }

    public void sendSwitch(int index, boolean remote) {
        ArrayList<LedDeviceInfo> localDevices = getLocalDevices();
        ArrayList<LedDeviceInfo> remoteDevices = getRemoteDevices();
        PayloadList localPayload = new ColorPayloadList(localDevices, index);

        PayloadList remotePayload = null;
        if (remote && remoteDevices.size() > 0) {
            remotePayload = new ColorPayloadList(remoteDevices, index);
        }

        dispatchCommands(localPayload, remotePayload, false);

        for (LedDeviceInfo info : localDevices) {
            DeviceStateInfoBase deviceInfoBase = info.getState();
            if (deviceInfoBase != null) {
                deviceInfoBase.setColor(index);
            }
        }

        if (remote && remoteDevices.size() > 0) {
            for (LedDeviceInfo info : remoteDevices) {
                DeviceStateInfoBase deviceInfoBase = info.getState();
                if (deviceInfoBase != null) {
                    deviceInfoBase.setColor(index);
                }
            }
        }
    }

    /**
     * subtype shapes only the payload; the cache stores just value, through setColor.
     */
    public void sendValue(int value, int subtype, boolean remote) {
        ArrayList<LedDeviceInfo> localDevices = getLocalDevices();
        ArrayList<LedDeviceInfo> remoteDevices = getRemoteDevices();

        PayloadList localPayload = new ColorBrightnessPayloadList(localDevices, value, subtype);

        PayloadList remotePayload = null;
        if (remote && remoteDevices.size() > 0) {
            remotePayload = new ColorBrightnessPayloadList(remoteDevices, value, subtype);
        }

        dispatchCommands(localPayload, remotePayload, false);

        for (LedDeviceInfo info : localDevices) {
            DeviceStateInfoBase deviceInfoBase = info.getState();
            if (deviceInfoBase != null) {
                deviceInfoBase.setColor(value);
            }
        }

        if (remote && remoteDevices.size() > 0) {
            for (LedDeviceInfo info : remoteDevices) {
                DeviceStateInfoBase deviceInfoBase = info.getState();
                if (deviceInfoBase != null) {
                    deviceInfoBase.setColor(value);
                }
            }
        }
    }

    public void sendLevel(int key, float value, boolean remote) {
        ArrayList<LedDeviceInfo> localDevices = getLocalDevices();
        ArrayList<LedDeviceInfo> remoteDevices = getRemoteDevices();
        PayloadList localPayload = new RatioPayloadList(localDevices, key, value);

        PayloadList remotePayload = null;
        if (remote && remoteDevices.size() > 0) {
            remotePayload = new RatioPayloadList(remoteDevices, key, value);
        }

        dispatchCommands(localPayload, remotePayload, false);

        for (LedDeviceInfo info : localDevices) {
            DeviceStateInfoBase deviceInfoBase = info.getState();
            if (deviceInfoBase != null) {
                // The cast keeps only the low 8 bits of key, so a key of 300 would be cached as
                // 44.
                deviceInfoBase.setStatusFlag((byte) key);
            }
        }

        if (remote && remoteDevices.size() > 0) {
            for (LedDeviceInfo info : remoteDevices) {
                DeviceStateInfoBase deviceInfoBase = info.getState();
                if (deviceInfoBase != null) {
                    deviceInfoBase.setStatusFlag((byte) key);
                }
            }
        }
    }

    /**
     * Unlike the other senders, the remote payload is built without a remote flag or a size check,
     * and no cached state is updated.
     */
    public void sendScene(CustomSymphonyMode mode) {
        ArrayList<LedDeviceInfo> localDevices = getLocalDevices();
        ArrayList<LedDeviceInfo> remoteDevices = getRemoteDevices();
        ArrayList<PayloadList> localPayload = new ArrayList();
        PayloadList local = new TimerFramePayloadList(localDevices, mode);
        localPayload.add(local);

        ArrayList<PayloadList> remotePayloads = new ArrayList();
        PayloadList remote = new TimerFramePayloadList(remoteDevices, mode);
        remotePayloads.add(remote);

        // The loading indicator is dismissed by the callback handed to sendCommandLists.
        showLoading(getString(R.string.txt_Loading));
        sendCommandLists(localPayload, remotePayloads, new ActionCallback() {
            @Override
            public void onAction() {
                activity.dismissLoading();
            }
        });
    }

    public void sendDataPacket(CustomMode mode, boolean remote) {
        // Sixteen slots: the item with index i + 1 fills slot i, so index 1 lands in array[0] and
        // index 16 in array[15]; slots without an item stay 0.
        int[] array = new int[16];
        for (int i = 0; i < array.length; i++) {
            ModeColorItem item = mode.findItemByIndex(i + 1);
            if (item != null) {
                array[i] = item.getColorInt();
            }
        }
        // The mode's run type is passed as the step argument of sendColorArray, after the speed.
        sendColorArray(array, mode.getSpeed(), mode.getRunModeType(), remote);
    }


    // Local payloads are either queued on the scheduler or written directly;
    // remote payloads are sent separately while a loading indicator is shown.
    public void dispatchCommands(PayloadList localPayload, PayloadList remotePayload, boolean isPreset) {
        // Nothing is sent, local or remote, once the screen is finishing or after disconnect has
        // cleared connection.
        if (isFinishing() || connection == null) {
            return;
        }

        // Only sendPreset passes true; every other sender writes its local payload immediately.
        if (isPreset) {
            connection.enqueue(localPayload);
        } else {
            toCommandItems(localPayload);
        }

        if (remotePayload != null) {
            // Literal text here, whereas sendScene takes its loading text from resources.
            showLoading("Loading");
            sendCommands(remotePayload, new ActionCallback() {
                @Override
                public void onAction() {
                    activity.dismissLoading();
                }
            });
        }
    }

    /**
     * Sends every entry with a non-null payload to its own device through ConnectionManager at
     * once, in list order, and skips entries whose payload is null; both direct local commands and
     * the scheduler's sendQuery come through here.
     */
    public void toCommandItems(PayloadList localPayload) {
        ArrayList<PayloadList.Entry> entryList = localPayload.getEntries();

        for (PayloadList.Entry item : entryList) {
            if (item.payload != null) {
                ConnectionManager.getInstance().sendCommand(item.device, item.payload);
            }
        }
    }
}
