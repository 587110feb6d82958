/*
 * Base activity that sends lighting commands to a list of LED devices, splitting them by
 * connection status into locally reachable and remote-only groups. Local payloads are queued on a
 * QueryScheduler created in onStart and stopped in onStop while disconnectOnStop is set; the
 * scheduler's sendQuery hands each entry to ConnectionManager. Remote payloads go through
 * sendCommands behind a loading indicator. After queuing, each typed send method writes the new
 * value into the cached state of the devices it addressed. requestData does a single
 * request/response exchange, on a background task for local devices or through FluxApi for
 * remote-only ones, and reports through Callback.
 */
package com.welrerio.wifi;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.all.util.HexUtil;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.QueryScheduler;
import com.welrerio.wifi.COMM.Model.DeviceStateInfoBase;
import com.welrerio.wifi.COMM.Model.LedDeviceInfo;
import com.welrerio.wifi.COMM.payload.BrightnessPayloadList;
import com.welrerio.wifi.COMM.payload.ColorPayloadList;
import com.welrerio.wifi.COMM.payload.DeviceQueryHelper;
import com.welrerio.wifi.COMM.payload.PayloadList;
import com.welrerio.wifi.COMM.payload.PowerPayloadList;
import com.welrerio.wifi.COMM.payload.RawPayloadList;
import com.welrerio.wifi.COMM.payload.WhitePayloadList;
import com.welrerio.wifi.COMM.payload.WhiteTempPayloadList;
import com.welrerio.wifi.WebService.ApiResponse;
import com.welrerio.wifi.WebService.FluxApi;
import welrerio.wifi.library.command.Result;

import java.util.ArrayList;
import java.util.Iterator;

public class ActivityOtherBase extends ActivityBase{

    /**
     * When true, onStop tears down the scheduler; it starts true and nothing in this class changes
     * it.
     */
    private boolean disconnectOnStop = true;
    /**
     * Scheduler for local payloads; null before onStart and after disconnect, and while null
     * sendCommandBatch drops every request.
     */
    protected QueryScheduler connection;

    /**
     * Result sink for requestData: onSuccess gets the response bytes, onError the message and the
     * nonzero error code.
     */
    public interface Callback<T>{
        void onSuccess(T value);
        void onError(String message, int code);
    }

    /**
     * Builds a new list of devices whose status is local online, keeping input order; offline and
     * remote-only devices are dropped, and an empty input gives an empty list.
     */
    public ArrayList<LedDeviceInfo> filterLocalOnline(ArrayList<LedDeviceInfo> list) {
        ArrayList<LedDeviceInfo> result = new ArrayList<>();
        for (LedDeviceInfo device : list) {
            if (device.getConnectionStatus() == LedDeviceInfo.Connection_status.Connection_status_OnLine_Local) {
                result.add(device);
            }
        }
        return result;
    }

    /**
     * Counterpart of filterLocalOnline; each status is compared with a single different constant,
     * so no device lands in both lists.
     */
    public ArrayList<LedDeviceInfo> filterRemoteOnly(ArrayList<LedDeviceInfo> list) {
        ArrayList<LedDeviceInfo> result = new ArrayList<>();
        for (LedDeviceInfo device : list) {
            if (device.getConnectionStatus() == LedDeviceInfo.Connection_status.Connection_status_OnLine_RemoteOnly) {
                result.add(device);
            }
        }
        return result;
    }

    /**
     * Any running scheduler is stopped first so at most one is active; periodMs and maxAttempts go
     * unchanged to QueryScheduler.start.
     */
    public void startConnection(int periodMs, int maxAttempts) {
        if (connection != null) {
            connection.stop();
            connection = null;
        }
        // Each query the scheduler emits comes back through toCommandItems, so every local send
        // ends in ConnectionManager.
        connection = new QueryScheduler() {
            @Override
            public void sendQuery(PayloadList q) {
                toCommandItems(q);
            }
        };
        connection.start(periodMs, maxAttempts);
    }

    /**
     * With no scheduler this does nothing; afterwards sendCommandBatch ignores calls until
     * startConnection runs again.
     */
    public void disconnect(){
        if (connection != null){
            connection.stop();
            connection = null;
        }
    }

    /**
     * Sends each entry that has a payload to its device via the ConnectionManager singleton;
     * entries with a null payload are skipped.
     */
    public void toCommandItems(PayloadList q){
        for (Iterator<PayloadList.Entry> it = q.getEntries().iterator(); it.hasNext();) {
            PayloadList.Entry e = it.next();
            if (e.payload != null){
                ConnectionManager.getInstance().sendCommand(e.device, e.payload);
            }
        }
    }

    /**
     * Local payloads are enqueued for the scheduler rather than sent at once; a remote list, when
     * given, is sent via sendCommands while a loading indicator is shown, and the action callback
     * dismisses it.
     */
    public void sendCommandBatch(PayloadList local, PayloadList remote) {
        if (isFinishing() || connection == null) return;
        connection.enqueue(local);
        if (remote != null) {
            showLoading("Loading");
            sendCommands(remote, new ActionCallback() {
                @Override
                public void onAction() {
                    dismissLoading();
                }
            });
        }
    }

    /**
     * Remote-only devices are included only when isMultiSect is true and at least one exists;
     * otherwise remote stays null and only local devices are sent to. For example, 3 local and 2
     * remote devices with isMultiSect false give a 3-entry local list, no remote call, and cached
     * power updated on the 3 local devices.
     */
    public void sendPowerCommand(boolean powerOn, boolean isMultiSect, ArrayList<LedDeviceInfo> devices) {
        ArrayList<LedDeviceInfo> localDevs = filterLocalOnline(devices);
        ArrayList<LedDeviceInfo> remoteDevs = filterRemoteOnly(devices);
        PayloadList local = new PowerPayloadList(localDevs, powerOn);
        PayloadList remote = null;
        if (isMultiSect && remoteDevs.size() > 0) remote = new PowerPayloadList(remoteDevs, powerOn);
        sendCommandBatch(local, remote);
        // The cache update does not depend on the send: it runs even when sendCommandBatch
        // returned early, and before any device reply.
        for (LedDeviceInfo d : localDevs) {
            DeviceStateInfoBase s = d.getState();
            if (s != null) s.setPowerOn(powerOn);
        }
        if (isMultiSect && remoteDevs.size() > 0) {
            for (LedDeviceInfo d : remoteDevs) {
                DeviceStateInfoBase s = d.getState();
                if (s != null) s.setPowerOn(powerOn);
            }
        }
    }

    /**
     * Same split-and-send flow as sendPowerCommand, with a WhitePayloadList built from level; the
     * cached warm-white value is set to level.
     */
    public void sendModeCommand(int level, boolean isMultiSect, ArrayList<LedDeviceInfo> devices) {
        ArrayList<LedDeviceInfo> localDevs = filterLocalOnline(devices);
        ArrayList<LedDeviceInfo> remoteDevs = filterRemoteOnly(devices);
        PayloadList local = new WhitePayloadList(localDevs, level);
        PayloadList remote = null;
        if (isMultiSect && remoteDevs.size() > 0) remote = new WhitePayloadList(remoteDevs, level);
        sendCommandBatch(local, remote);
        for (LedDeviceInfo d : localDevs) {
            DeviceStateInfoBase s = d.getState();
            if (s != null) s.setWarmWhite(level);
        }
        if (isMultiSect && remoteDevs.size() > 0) {
            for (LedDeviceInfo d : remoteDevs) {
                DeviceStateInfoBase s = d.getState();
                if (s != null) s.setWarmWhite(level);
            }
        }
    }

    /**
     * Same flow with a WhiteTempPayloadList; setWhiteLevels receives v1 and v2 in the order given.
     */
    public void sendDualValueCommand(int v1, int v2, boolean isMultiSect, ArrayList<LedDeviceInfo> devices) {
        ArrayList<LedDeviceInfo> localDevs = filterLocalOnline(devices);
        ArrayList<LedDeviceInfo> remoteDevs = filterRemoteOnly(devices);
        PayloadList local = new WhiteTempPayloadList(localDevs, v1, v2);
        PayloadList remote = null;
        if (isMultiSect && remoteDevs.size() > 0) remote = new WhiteTempPayloadList(remoteDevs, v1, v2);
        sendCommandBatch(local, remote);
        for (LedDeviceInfo d : localDevs) {
            DeviceStateInfoBase s = d.getState();
            if (s != null) s.setWhiteLevels(v1, v2);
        }
        if (isMultiSect && remoteDevs.size() > 0) {
            for (LedDeviceInfo d : remoteDevs) {
                DeviceStateInfoBase s = d.getState();
                if (s != null) s.setWhiteLevels(v1, v2);
            }
        }
    }

    /**
     * Same flow with a BrightnessPayloadList built from speed, and that value is written as the
     * cached cold-white level.
     */
    public void sendSpeedCommand(int speed, boolean isMultiSect, ArrayList<LedDeviceInfo> devices) {
        ArrayList<LedDeviceInfo> localDevs = filterLocalOnline(devices);
        ArrayList<LedDeviceInfo> remoteDevs = filterRemoteOnly(devices);
        PayloadList local = new BrightnessPayloadList(localDevs, speed);
        PayloadList remote = null;
        if (isMultiSect && remoteDevs.size() > 0) remote = new BrightnessPayloadList(remoteDevs, speed);
        sendCommandBatch(local, remote);
        for (LedDeviceInfo d : localDevs) {
            DeviceStateInfoBase s = d.getState();
            if (s != null) s.setColdWhite(speed);
        }
        if (isMultiSect && remoteDevs.size() > 0) {
            for (LedDeviceInfo d : remoteDevs) {
                DeviceStateInfoBase s = d.getState();
                if (s != null) s.setColdWhite(speed);
            }
        }
    }

    /**
     * Unlike the other send methods, this skips the scheduler and isMultiSect: local entries go
     * straight to ConnectionManager, remote-only devices always get the bytes through sendCommands
     * with no callback or loading indicator, no cached state changes, and it runs even when
     * connection is null.
     */
    public void sendRawCommand(byte[] command, ArrayList<LedDeviceInfo> devices) {
        ArrayList<LedDeviceInfo> localDevs = filterLocalOnline(devices);
        ArrayList<LedDeviceInfo> remoteDevs = filterRemoteOnly(devices);
        PayloadList local = new RawPayloadList(localDevs, command);
        PayloadList remote = null;
        if (remoteDevs.size() > 0) remote = new RawPayloadList(remoteDevs, command);
        for (PayloadList.Entry e : local.getEntries()) {
            if (e.payload != null) {
                ConnectionManager.getInstance().sendCommand(e.device, e.payload);
            }
        }
        if (remote != null) {
            sendCommands(remote, null);
        }
    }

    /**
     * Same flow with a ColorPayloadList; the cached color is set to the same int.
     */
    public void sendSingleValueCommand(int valueHex, boolean isMultiSect, ArrayList<LedDeviceInfo> devices) {
        ArrayList<LedDeviceInfo> localDevs = filterLocalOnline(devices);
        ArrayList<LedDeviceInfo> remoteDevs = filterRemoteOnly(devices);
        PayloadList local = new ColorPayloadList(localDevs, valueHex);
        PayloadList remote = null;
        if (isMultiSect && remoteDevs.size() > 0) remote = new ColorPayloadList(remoteDevs, valueHex);
        sendCommandBatch(local, remote);
        for (LedDeviceInfo d : localDevs) {
            DeviceStateInfoBase s = d.getState();
            if (s != null) s.setColor(valueHex);
        }
        if (isMultiSect && remoteDevs.size() > 0) {
            for (LedDeviceInfo d : remoteDevs) {
                DeviceStateInfoBase s = d.getState();
                if (s != null) s.setColor(valueHex);
            }
        }
    }

    /**
     * Scheduler defaults: period 100 and at most 2 attempts.
     */
    public void connectDefault() {
        startConnection(100, 2);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every onStart, so returning to the activity builds a fresh scheduler.
        connectDefault();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (disconnectOnStop) disconnect();
    }

    /**
     * Devices whose status is neither local online nor remote-only get no request and no callback.
     */
    public void requestData(Context context, LedDeviceInfo ledDeviceInfo, final byte[] mCommandData, int apiCommond, final Callback<byte[]> callback) {
        if (ledDeviceInfo.getConnectionStatus() == LedDeviceInfo.Connection_status.Connection_status_OnLine_Local) {

            // onPostExecute runs on the main thread, so the callback is invoked there.
            new AsyncTask<String, Void, Result<byte[]>>() {
                @Override
                protected Result<byte[]> doInBackground(String... params) {
                    String name = params[0];
                    // Runs off the main thread, using the device's IP address and 5000 as
                    // the response timeout.
                    return DeviceQueryHelper.sendCommandWithResponse(name, mCommandData, 5000);
                }

                @Override
                protected void onPostExecute(Result<byte[]> result) {

                    // Error code 0 means success; any other code goes to onError with the task's
                    // message.
                    if (result.getErrorCode() == 0) {
                        callback.onSuccess(result.getValue());
                    } else {
                        callback.onError(result.getErrorMessage(), result.getErrorCode());
                    }

                    super.onPostExecute(result);
                }
            }.execute(ledDeviceInfo.getIpAddress());
        } else if (ledDeviceInfo.getConnectionStatus() == LedDeviceInfo.Connection_status.Connection_status_OnLine_RemoteOnly) {

            // apiCommond is passed through as is; the service returns hex text that HexUtil turns
            // into bytes before onSuccess.
            FluxApi.sendCommand(context, ledDeviceInfo.getUniqueId(), mCommandData, apiCommond, new FluxApi.ResultCallback<String>() {
                @Override
                public void onResult(ApiResponse<String> rsp) {

                    if (rsp.getErrorCode() == 0) {
                        String value = rsp.getData();
                        byte[] data = HexUtil.hexToBytes(value);
                        callback.onSuccess(data);
                    } else {
                        callback.onError(rsp.getErrorMessage(), rsp.getErrorCode());
                    }
                }
            });
        }
    }
}
