/*
 * Keeps the app's registry of LED controllers, merging devices found by a local network scan with
 * modules bound to the user's cloud account, and tracks each one's local and remote reachability.
 * start clears prior state, listens for connectivity broadcasts, reuses a valid session or logs in
 * to fetch bound modules and then their states, and launches the local scan. Each locally found
 * device gets a DeviceStateClient through scheduleConnect and connectDevice, and the shared
 * connectionListener retries failed links on a delay ladder. Device maps are guarded by dataLock,
 * pending connects by the instance monitor, and each change reaches Observable observers as a
 * NotifyChangedType argument.
 */
package com.welrerio.wifi.COMM;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.all.wifi.AccountPrefs;
import com.all.util.HexUtil;
import com.welrerio.wifi.COMM.Model.DeviceStateInfoBase;
import com.welrerio.wifi.COMM.Model.LedDeviceInfo;
import com.welrerio.wifi.COMM.payload.CommandBuilder;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Common.Logger;
import com.welrerio.wifi.Common.SettingsStore;
import com.welrerio.wifi.Data.DataManager;
import com.welrerio.wifi.Data.DeviceInfo;
import com.welrerio.wifi.WebService.ApiResponse;
import com.welrerio.wifi.WebService.FluxApi;
import com.welrerio.wifi.WebService.Models.SOModuleItem;
import welrerio.wifi.library.model.DeviceModel;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Observable;

/**
 * Observers registered through Observable receive one NotifyChangedType per change, so a UI can
 * refresh only the part that changed.
 */
public class ConnectionManager extends Observable implements DeviceDiscoverer.DiscoverListener {
    public enum RemoteLoginStatus
    {
        RemoteLoginStatus_UnLogin,
        RemoteLoginStatus_Logining,
        RemoteLoginStatus_LoginNetworkError,
        RemoteLoginStatus_LoginPasswordError,
        RemoteLoginStatus_LoginSuccess,
    }

    public enum RemoteLoadDevicesStatus
    {
        RemoteLoadDevicesStatus_LoadingDevices,
        RemoteLoadDevicesStatus_LoadedSuccess,
        RemoteLoadDevicesStatus_LoadFailed,
    }

    public enum LocalLoadingStatus
    {
        LocalLoadingStatus_Discoverying,
        LocalLoadingStatus_Finished,
    }

    /**
     * Passed as the argument of notifyObservers; a single operation can emit several of these in a
     * row, such as a login status change that sends both IsLoadingChanged and
     * RemoteLoginStatusChanged.
     */
    public enum NotifyChangedType
    {
        NotifyChangedType_DeviceStateChanged,
        NotifyChangedType_DeviceListChanged,
        NotifyChangedType_IsLoadingChanged,
        NotifyChangedType_RemoteLoginStatusChanged,
    }

    private static Context context;
    /**
     * Replaced on every create call, so getInstance returns null before the first create and
     * afterwards returns whichever instance was made last.
     */
    private static ConnectionManager instance;
    private static Object instanceLock = new Object();
    /**
     * Alias for this, used inside the anonymous Runnable and listener classes so they reach the
     * outer instance without a qualified this.
     */
    ConnectionManager self = this;
    /**
     * Static, so every instance made by create shares this one lock for the device and connector
     * maps.
     */
    private static Object dataLock = new Object();

    /**
     * Stores the context statically, builds a fresh manager and makes it the shared instance; any
     * earlier instance is no longer reachable through getInstance.
     */
    public static ConnectionManager create(Context context) {
        synchronized (instanceLock) {
            ConnectionManager.context = context;
            instance = new ConnectionManager();
            instance.initialize();
            return instance;
        }
    }

    public static ConnectionManager getInstance() {
        return instance;
    }

    private void initialize() {
    }

    private DeviceDiscoverer discovery;  //局域网扫描
    /**
     * Keyed by device unique id, which both creation paths set to the MAC address; holds at most
     * one live client per device.
     */
    private LinkedHashMap<String, DeviceStateClient> connectors = new LinkedHashMap<>();  //设备连接类
    /**
     * Keyed by unique id (the MAC), so the lookups by MacAddress in onDeviceFound and
     * updateRemoteDevices find entries from either source.
     */
    private HashMap<String, LedDeviceInfo> devicesByMac = new HashMap<>();  //所有设备

    private HashMap<String, LedDeviceInfo> discoveredDevices = new HashMap<>();  //局域网发现的设备
    private String currentSsid = "";  //搜索设备时的wifi名称
    private boolean wifiChanged = false;  //wifi是否发生变化
    private LocalLoadingStatus localLoadingStatus = LocalLoadingStatus.LocalLoadingStatus_Finished;  //搜索设备的状态（LocalLoadingStatus_Discoverying / LocalLoadingStatus_Finished）
    private RemoteLoginStatus remoteLoginStatus = RemoteLoginStatus.RemoteLoginStatus_UnLogin; //用户是否已登录
    private RemoteLoadDevicesStatus remoteLoadDevicesStatus = RemoteLoadDevicesStatus.RemoteLoadDevicesStatus_LoadedSuccess;  //从服务端获取用户绑定的模块信息的状态

    /**
     * Created with the constructing thread's Looper, so scheduled connects run on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Holds at most one queued connect Runnable per device id, letting a newer request cancel an
     * older one before it runs.
     */
    private HashMap<String, Runnable> pendingConnects = new HashMap<>();  //所有准备建立连接的设备

    //搜索设备成功
    @Override
    public void onFinished(DeviceDiscoverer discover, HashMap<String, DeviceModel> deviceModelHashMap) {
        // Detaching the listener and aborting first stops late callbacks from this scan; discovery
        // is cleared only when it is still the current scan, so an older scan finishing cannot
        // drop a newer one.
        discover.setListener(null);
        discover.abort();
        if (discovery == discover) {
            discovery = null;
        }

        self.setLocalLoadingStatus(LocalLoadingStatus.LocalLoadingStatus_Finished);
    }

    @Override
    public void onProgress(DeviceDiscoverer discover, int progress) {

    }

    public void setLocalLoadingStatus(LocalLoadingStatus localLoadingStatus) {
        this.localLoadingStatus = localLoadingStatus;
        this.notifyChanged(NotifyChangedType.NotifyChangedType_IsLoadingChanged);
    }

    //发现设备
    @Override
    public void onDeviceFound(DeviceDiscoverer discover, DeviceModel deviceModel) {
        LedDeviceInfo deviceInfo;
        Boolean needConnect = false;

        // The lookup and insert happen under dataLock so a device found at the same moment by
        // updateRemoteDevices is not created twice.
        synchronized (dataLock) {
            deviceInfo = self.devicesByMac.get(deviceModel.getMacAddress());
            if (deviceInfo == null) {  //设备列表中未保存此设备
                // A device new to the registry always needs a connection attempt.
                deviceInfo = createFromDiscovery(deviceModel);
                devicesByMac.put(deviceInfo.getUniqueId(), deviceInfo);
                needConnect = true;
            } else {
                if (deviceInfo.localStatus == LedDeviceInfo.Connection_Local_status.Connection_Local_status_Connected) {  //当前设备状态正常连接着
                    needConnect = false;
                } else if (deviceInfo.localStatus == LedDeviceInfo.Connection_Local_status.Connection_Local_status_Connecting) {  //当前设备正准备建立连接
                    needConnect = false;
                } else {  //当前设备未建立连接，或已失连
                    // A device seen before but not connected or connecting is reconnected only
                    // when its address changed; a cloud-only entry has an empty IP from
                    // createFromRemote, which never matches a discovered address, so it is
                    // connected the first time it is found locally.
                    if (!deviceInfo.getIpAddress().equalsIgnoreCase(deviceModel.getIp())) {
                        needConnect = true;
                    }
                }
            }
        }

        // Models accepted by isSupportedHfModel are added to the list but get no connection here;
        // for the others the discovered IP is stored before scheduling so connectDevice uses the
        // fresh address.
        if(needConnect && (!LedDeviceInfo.isSupportedHfModel(deviceModel))) {
            deviceInfo.setIpAddress(deviceModel.getIp());
            this.scheduleConnect(deviceInfo.getUniqueId(), 0);
        }

        this.notifyChanged(NotifyChangedType.NotifyChangedType_DeviceListChanged);
    }

    /**
     * Observable only delivers notifications after setChanged, and notifyObservers clears that
     * flag again, so both calls are needed for each notification.
     */
    public void notifyChanged(NotifyChangedType type) {
        setChanged();
        notifyObservers(type);
    }

    //处理从服务端获取的绑定模块信息
    private void updateRemoteDevices(List<SOModuleItem> list) {
        synchronized (dataLock) {
            // Each server item either updates the existing entry with that MAC or creates one,
            // then sets its cloud online flag and persists it.
            for (SOModuleItem item : list) {
                LedDeviceInfo dev = devicesByMac.get(item.MacAddress);
                if (dev == null) {
                    dev = createFromRemote(item);
                    self.devicesByMac.put(dev.getUniqueId(), dev);
                }
                if (item.IsOnline) {
                    dev.remoteStatus = LedDeviceInfo.Connection_Remote_status.Connection_Remote_status_OnLine;
                } else {
                    dev.remoteStatus = LedDeviceInfo.Connection_Remote_status.Connection_Remote_status_OffLine;
                }

                // A non-empty server DeviceName replaces the value set through setDeviceName,
                // including the one createFromRemote loaded from local storage.
                if (item.DeviceName != null && !item.DeviceName.isEmpty()) {
                    dev.setDeviceName(item.DeviceName);
                }
                // Saved for every item so the name and type stored locally match what the server
                // returned.
                DataManager.saveDeviceData(dev, App.getInstance().getBaseContext());

                Logger.logDebug("远程设备:" + dev.getUniqueId() + "     "
                        + (dev.remoteStatus == LedDeviceInfo.Connection_Remote_status.Connection_Remote_status_OnLine ? "在线" : "离线"));
            }
        }

        Logger.logDebug("onLoadRemoteDevicesSuccessful.....");
        this.notifyChanged(NotifyChangedType.NotifyChangedType_DeviceListChanged);
        // Runs after the list notification, so observers already see the merged list when names
        // are synced.
        FluxApi.syncDeviceNames(context);

        // 延迟1s再加载设备状态
        Handler handler = new Handler();
        // Uses a Handler bound to the calling thread's Looper; after one second loadDeviceStates
        // queries the cloud for devices that are online remotely but not connected locally.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadDeviceStates();
            }
        }, 1000);
    }

    //登录
    private void loginRemote() {
        // Credentials come from SettingsStore; empty strings are passed to the login call when
        // nothing is stored.
        String uid = SettingsStore.getInstance().getString("AccountUserID", "");
        String pwd = SettingsStore.getInstance().getString("AccountUserPwd", "");

        self.setRemoteLoginStatus(RemoteLoginStatus.RemoteLoginStatus_Logining);
        FluxApi.login(App.getInstance(), uid, pwd, new FluxApi.ResultCallback<Boolean>() {
            @Override
            public void onResult(ApiResponse<Boolean> result) {
                // Error code 0 with a true payload counts as success and chains straight into
                // fetching bound modules; code 100 maps to a password error; any other outcome
                // counts as a network error.
                if(result.getErrorCode() == 0 && result.getData().booleanValue()) {
                    self.setRemoteLoginStatus(RemoteLoginStatus.RemoteLoginStatus_LoginSuccess);
                    loadRemoteDevices();
                } else if(result.getErrorCode() == 100) {
                    self.setRemoteLoginStatus(RemoteLoginStatus.RemoteLoginStatus_LoginPasswordError);
                } else {
                    self.setRemoteLoginStatus(RemoteLoginStatus.RemoteLoginStatus_LoginNetworkError);
                }
            }
        });
    }

    /**
     * Sends IsLoadingChanged as well as RemoteLoginStatusChanged, so views showing a busy
     * indicator also update.
     */
    public void setRemoteLoginStatus(RemoteLoginStatus status) {
        this.remoteLoginStatus = status;
        this.notifyChanged(NotifyChangedType.NotifyChangedType_IsLoadingChanged);
        this.notifyChanged(NotifyChangedType.NotifyChangedType_RemoteLoginStatusChanged);
    }

    /**
     * After logout no device counts as reachable through the cloud.
     */
    public void disconnectRemote() {
        // Resets only the cloud status of each device; local connections and the login status are
        // left unchanged.
        synchronized (dataLock) {
            for (LedDeviceInfo dev : devicesByMac.values()) {
                dev.remoteStatus = LedDeviceInfo.Connection_Remote_status.Connection_Remote_status_NotFound;
            }
        }
        this.notifyChanged(NotifyChangedType.NotifyChangedType_DeviceListChanged);
    }

    //获取用户绑定的模块信息
    private void loadRemoteDevices() {
        // Captured before the request so the failure path can mark as offline the devices held in
        // the map when the request was made.
        final Collection<LedDeviceInfo> oldList = self.devicesByMac.values();

        setRemoteLoadDevicesStatus(RemoteLoadDevicesStatus.RemoteLoadDevicesStatus_LoadingDevices);
        FluxApi.getBoundModules(context, new FluxApi.ResultCallback<List<SOModuleItem>>() {
            @Override
            public void onResult(ApiResponse<List<SOModuleItem>> result) {
                // On success the registry merge runs before LoadedSuccess is announced, so
                // observers that react to the status already see the new devices.
                if(result.getErrorCode() == 0) {
                    updateRemoteDevices(result.getData());
                    setRemoteLoadDevicesStatus(RemoteLoadDevicesStatus.RemoteLoadDevicesStatus_LoadedSuccess);
                } else {
                    setRemoteLoadDevicesStatus(RemoteLoadDevicesStatus.RemoteLoadDevicesStatus_LoadFailed);
                    for (LedDeviceInfo dev : oldList) {
                        dev.remoteStatus = LedDeviceInfo.Connection_Remote_status.Connection_Remote_status_OffLine;
                    }
                }
            }
        });
    }

    public void setRemoteLoadDevicesStatus(RemoteLoadDevicesStatus status) {
        this.remoteLoadDevicesStatus = status;
        this.notifyChanged(NotifyChangedType.NotifyChangedType_IsLoadingChanged);
    }

    //从服务端加载设备的状态
    private void loadDeviceStates() {
        // Collected under dataLock, but the network requests are sent after the lock is released
        // so slow replies do not block the maps.
        ArrayList<LedDeviceInfo> needCheckList = new ArrayList<>();
        synchronized (dataLock) {
            for (LedDeviceInfo device : self.devicesByMac.values()) {
                if (device.remoteStatus == LedDeviceInfo.Connection_Remote_status.Connection_Remote_status_OnLine) {
                    if (device.localStatus != LedDeviceInfo.Connection_Local_status.Connection_Local_status_Connected) {
                        needCheckList.add(device);
                    }
                }
            }
        }

        // One state query payload is built and reused for every device in the pass.
        byte[] data = com.welrerio.wifi.COMM.payload.CommandBuilder.buildStateCommand();

        for (final LedDeviceInfo device : needCheckList) {
            // Devices that already hold a state are skipped, for example one given a placeholder
            // by an earlier failed query.
            if (device.getState() == null) {
                FluxApi.sendCommand(App.getInstance(), device.getUniqueId(), data, 14, new FluxApi.ResultCallback<String>() {
                    @Override
                    public void onResult(ApiResponse<String> result) {
                        // The reply is a hex string decoded to bytes before parsing; the parsed
                        // state is applied only if none arrived meanwhile, so a state already set
                        // through a local connection is not overwritten.
                        if (result.getErrorCode() == 0) {
                            String s = result.getData();
                            byte[] data = HexUtil.hexToBytes(s);
                            DeviceStateInfoBase state = CommandBuilder.ResponseParser.parseState(data);
                            if (state != null) {
                                if (device.getState() == null) {
                                    device.setState(state);
                                }
                            }
                            Logger.logDebug("loadSendCommandAnsyByMacAddress OK:" + device.getUniqueId());

                            self.notifyChanged(NotifyChangedType.NotifyChangedType_DeviceStateChanged);
                        } else {
                            // On failure an empty DeviceStateInfoBase is stored, which makes
                            // getState non-null and excludes the device from later passes.
                            if (device.getState() == null) {
                                device.setState(new DeviceStateInfoBase());
                            }
                        }
                    }
                });
            }
        }
    }

    //搜索局域网设备
    private void startLocalDiscovery() {
        AccountPrefs accountPrefs = new AccountPrefs(App.getInstance());
        // Scans only while AccountPrefs reports a connection, using its IP address as the
        // scanner's base; otherwise the status stays as it was.
        if (accountPrefs.isConnected()) {
            discovery = new DeviceDiscoverer(accountPrefs.getIpAddress());
            discovery.setListener(this);
            try {
                discovery.startDeepScan();
            } catch (SocketException e) {
                e.printStackTrace();
                stopLocalDiscovery();
                return;
            }

            self.setLocalLoadingStatus(LocalLoadingStatus.LocalLoadingStatus_Discoverying);
        }
    }

    /**
     * Builds a device known only from the cloud: the name comes from local storage when present,
     * type and version from the server record, and the IP is left empty until a local scan
     * supplies one.
     */
    public LedDeviceInfo createFromRemote(SOModuleItem module) {
        String mac = module.MacAddress;
        LedDeviceInfo dev = new LedDeviceInfo();
        dev.setUniqueId(mac);

        //从本地获取设备信息
        DeviceInfo data = DataManager.findDeviceData(mac, App.getInstance());
        if (data != null) {
            dev.setDeviceName(data.getDeviceName());
        }

        dev.initialize(module.DeviceType, module.LedVersionNum, module.ModuleID);
        dev.setIpAddress("");
        return dev;
    }

    /**
     * Initializes first with zero type and version, then, if local storage holds a record for this
     * MAC, applies the stored name, type and version while keeping the model reported by
     * discovery.
     */
    public LedDeviceInfo createFromDiscovery(DeviceModel m) {
        String ip = m.getIp();
        String uid = m.getMacAddress();
        LedDeviceInfo info = new LedDeviceInfo();
        info.setIpAddress(ip);
        info.setUniqueId(uid);
        info.initialize(0, 0, m.getModel());

        DeviceInfo data = DataManager.findDeviceData(uid, App.getInstance());
        if (data != null) {
            info.setDeviceName(data.getDeviceName());
            info.initialize(data.getDeviceType(), data.getLedVersionNum(), m.getModel());
        }
        return info;
    }

    /**
     * Callable again: reset first disconnects clients, cancels queued connects, aborts any scan
     * and unregisters the previous receiver before a new one is registered.
     */
    public void start(String ssid) {
        Logger.logDebug("ConnectionManager startLoadDevices:curSSID" + ssid);
        reset();
        this.currentSsid = ssid;
        // The change flag is cleared only here; the receiver sets it and nothing else clears it
        // until the next start.
        wifiChanged = false;

        //开始监听网络变换
        Logger.logDebug("ConnectionManager 开始监听网络是否发生改变");
        wifiChangeReceiver = new WifiChangeBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        App.getInstance().registerReceiver(wifiChangeReceiver, filter);

        boolean b = FluxApi.isLoginValid();

        // A still-valid session skips the login call and fetches modules at once; otherwise a
        // login is tried only when settings say the user is logged in. The local scan starts in
        // every case.
        if (b) {
            setRemoteLoginStatus(RemoteLoginStatus.RemoteLoginStatus_LoginSuccess);
            loadRemoteDevices();
        } else if (SettingsStore.getInstance().isLoggedIn()) {
            loginRemote();
        }

        startLocalDiscovery();
        Logger.logDebug("ConnectionManager startLoadDevices End");
    }


    /**
     * The delay is in milliseconds; any connect already queued for this id is cancelled first, so
     * repeated calls leave exactly one pending attempt, and its Runnable stays in pendingConnects
     * after running until replaced or reset.
     */
    public void scheduleConnect(final String uid, long delay) {
        synchronized (self) {
            Runnable now = pendingConnects.get(uid);
            if (now != null) {
                handler.removeCallbacks(now);
                pendingConnects.remove(uid);
            }

            Runnable newRunnable = new Runnable() {
                @Override
                public void run() {
                    self.connectDevice(uid);
                }
            };
            handler.postDelayed(newRunnable, delay);
            pendingConnects.put(uid, newRunnable);
        }
    }

    /**
     * Does nothing for an id not in the registry.
     */
    public void connectDevice(String uniqueId) {
        synchronized (dataLock) {
            LedDeviceInfo device = self.devicesByMac.get(uniqueId);
            if (device != null) {
                DeviceStateClient oldConnect = self.connectors.get(device.getUniqueId());
                // The previous client is disconnected before the new one replaces it in
                // connectors, so one device never keeps two open links.
                if (oldConnect != null) {
                    oldConnect.disconnect();
                }

                com.welrerio.wifi.COMM.payload.DeviceStateQuery conClient = new com.welrerio.wifi.COMM.payload.DeviceStateQuery(device.getIpAddress(), device);
                DeviceStateClient client = conClient;
                client.setListener(connectionListener);
                client.connect();
                // Marked Connecting so onDeviceFound does not schedule another attempt while this
                // one is in progress.
                device.localStatus = LedDeviceInfo.Connection_Local_status.Connection_Local_status_Connecting;
                self.connectors.put(device.getUniqueId(), client);
                Logger.logDebug("连接LEDControllerClient ip:" + device.getIpAddress() + "   mac:" + device.getUniqueId() + ",tryCount:" + device.errorCode);
                self.notifyChanged(NotifyChangedType.NotifyChangedType_DeviceStateChanged);
            }
        }
    }

    /**
     * Tears down in a fixed order: queued connects, the scanner, then clients and device maps
     * under dataLock, and finally the connectivity receiver.
     */
    public synchronized void reset() {
        synchronized (self) {
            for (Runnable r : self.pendingConnects.values()) {
                self.handler.removeCallbacks(r);
            }
            self.pendingConnects = new HashMap<>();
        }
        if(self.discovery != null){
            self.discovery.setListener(null);
            self.discovery.abort();
            self.discovery = null;
        }
        synchronized (dataLock) {
            if(connectors == null) return;
            // Each client's listener is cleared before disconnecting so its disconnect callback
            // cannot schedule a reconnect into the emptied registry.
            for (DeviceStateClient cli : self.connectors.values()) {
                cli.setListener(null);
                cli.disconnect();
            }
            self.connectors = new LinkedHashMap<>();
            self.devicesByMac = new HashMap<>();
        }

        if(wifiChangeReceiver != null) {
            App.getInstance().unregisterReceiver(wifiChangeReceiver);
            wifiChangeReceiver = null;
        }
    }

    DeviceStateClient.DeviceStateListener connectionListener = new DeviceStateClient.DeviceStateListener() {
        @Override
        public void onStateReceived(DeviceStateClient conn, DeviceStateInfoBase state) {

            // The device comes from the client rather than the registry, so a callback from a
            // client of a removed device still updates that device object.
            LedDeviceInfo device = conn.getDeviceInfo();
            if (device != null) {
                Logger.logDebug("LEDControllerClientBase onConnected:" + state.getStatusText(App.getInstance()) + " MacAddress:" + device.getUniqueId());

                LedDeviceInfo.Connection_Local_status old = device.localStatus;
                device.localStatus = LedDeviceInfo.Connection_Local_status.Connection_Local_status_Connected;
                device.errorCode = 0;  //连接失败次数：3次以内立即重连，之后每10秒重连一次
                // The device is re-initialized from the reported mode and scene while keeping its
                // model, then the state object is stored.
                device.initialize(state.getMode(), state.getScene(), device.getModel());
                device.setState(state);

                self.notifyChanged(NotifyChangedType.NotifyChangedType_DeviceStateChanged);
                // Persisting and time sync run only on the transition into Connected, not on each
                // later state report from the same link.
                if (old != LedDeviceInfo.Connection_Local_status.Connection_Local_status_Connected) {

                   DataManager.saveDeviceData(device, App.getInstance().getBaseContext());

                    syncTime(device);
                }
            }
        }

        // The year is sent as an offset from 2000, the zero-based Calendar month is shifted to
        // 1–12 and the weekday is converted by CommandBuilder; the command is built and sent only
        // when the device's retry count equals 3.
        private void syncTime(LedDeviceInfo device) {
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR) - 2000;
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int min = calendar.get(Calendar.MINUTE);
            int second = calendar.get(Calendar.SECOND);
            int dayOfWeek = com.welrerio.wifi.COMM.payload.CommandBuilder.toWeekDay(calendar.get(Calendar.DAY_OF_WEEK));
            if (device.getRetryCount() == 3) {
                byte[] data = com.welrerio.wifi.COMM.payload.CommandBuilder.buildSetTime(year, month, day, hour, min, second, dayOfWeek, false);
                sendCommand(device, data);
            }
        }

        @Override
        public void onConnectFailed(DeviceStateClient conn) {
            conn.setListener(null);
            LedDeviceInfo device = conn.getDeviceInfo();

            Logger.logDebug("onConnecteFailed:" + conn.ip + "   mac:" + device.getUniqueId());

            device.localStatus = LedDeviceInfo.Connection_Local_status.Connection_Local_status_Failed;

            // errorCode counts consecutive failures: attempts 1 to 3 reconnect at once, 4 to 20
            // after ten seconds. Once it reaches 20, a failure schedules nothing, so retrying
            // stops; for example 19 becomes 20 with a ten-second retry, and the next failure ends
            // the ladder.
            if (device.errorCode < 20) {
                device.errorCode++;
                if (device.errorCode < 4) {
                    scheduleConnect(device.getUniqueId(), 0);
                } else {
                    scheduleConnect(device.getUniqueId(), 10000);
                }
            }

            self.notifyChanged(NotifyChangedType.NotifyChangedType_DeviceStateChanged);
        }

        @Override
        public void onDisconnected(DeviceStateClient conn) {
            // A link that was up and then dropped resets the failure count, so it gets the full
            // ladder again starting with an immediate retry.
            conn.setListener(null);
            LedDeviceInfo device = conn.getDeviceInfo();

            Logger.logDebug("onLostConnect:" + conn.ip + "   mac:" + device.getUniqueId());

            device.errorCode = 0;
            device.localStatus = LedDeviceInfo.Connection_Local_status.Connection_Local_status_Failed;
            scheduleConnect(device.getUniqueId(), 0);
            self.notifyChanged(NotifyChangedType.NotifyChangedType_DeviceStateChanged);
        }
    };

    /**
     * Copies the argument into the stopped field of every client currently held; clients created
     * later are unaffected.
     */
    public void setAutoReconnect(boolean autoReconnect) {
        synchronized (dataLock) {
            if (self.connectors != null) {
                for (DeviceStateClient con : self.connectors.values()) {
                    con.stopped = autoReconnect;
                }
            }
        }
    }

    /**
     * Removes the device from the registry and disconnects its client with the listener cleared
     * first, so no reconnect is scheduled for it.
     */
    public void removeDevice(LedDeviceInfo device) {
        synchronized (dataLock) {
            devicesByMac.remove(device.getUniqueId());
            DeviceStateClient cli = connectors.remove(device.getUniqueId());
            if (cli != null) {
                cli.setListener(null);
                cli.disconnect();
            }
        }
    }

    /**
     * Silently drops the data when the device has no client.
     */
    public void sendCommand(LedDeviceInfo device, byte[] data) {
        synchronized (dataLock) {
            DeviceStateClient con = self.connectors.get(device.getUniqueId());
            if (con != null) {
                con.send(data);
            }
        }
    }

    public RemoteLoginStatus getRemoteLoginStatus() {
        return this.remoteLoginStatus;
    }

    public LedDeviceInfo getDevice(String mac) {
        return self.devicesByMac.get(mac);
    }

    public LocalLoadingStatus getLocalLoadingStatus() {
        return localLoadingStatus;
    }

    /**
     * Returns a snapshot copy, so callers can iterate while the registry changes.
     */
    public ArrayList<LedDeviceInfo> getDeviceList() {
        return new ArrayList<LedDeviceInfo>(self.devicesByMac.values());
    }

    public void refreshDevices() {
        //删除未发现的设备
        synchronized (dataLock) {
            // Iterates over a copy because entries are removed from devicesByMac during the loop.
            for (LedDeviceInfo dev : new ArrayList<LedDeviceInfo>(self.devicesByMac.values())) {
                if (dev.localStatus == LedDeviceInfo.Connection_Local_status.Connection_Local_status_NotFound) {
                    self.devicesByMac.remove(dev.getUniqueId());
                }
            }
        }

        notifyChanged(NotifyChangedType.NotifyChangedType_DeviceListChanged);

        // Only the cloud side is reloaded here; the local scan is not restarted.
        if (FluxApi.isLoginValid()) {
            loadRemoteDevices();
        } else if (SettingsStore.getInstance().isLoggedIn()) {
            loginRemote();
        }
    }

    /**
     * Safe to call with no scan running: it still reports Finished, which is how the
     * SocketException path in startLocalDiscovery ends the loading state.
     */
    public void stopLocalDiscovery() {
        synchronized (dataLock) {
            if (self.discovery != null) {
                self.discovery.setListener(null);
                self.discovery.abort();
                self.discovery = null;
            }

            self.setLocalLoadingStatus(LocalLoadingStatus.LocalLoadingStatus_Finished);
        }
    }

    WifiChangeBroadcastReceiver wifiChangeReceiver;

    public class WifiChangeBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo gprs = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                NetworkInfo info = connectivityManager.getActiveNetworkInfo();

                // With a known SSID, the flag is set when no network is active, when the SSID
                // reads empty, or when it differs ignoring case; returning to the same network
                // leaves the flag as it was.
                if (!currentSsid.isEmpty()) {
                    if (info == null) {
                        Logger.logDebug("网络不可用");
                        wifiChanged = true;
                    } else {
                        String newSsid = new AccountPrefs(App.getInstance()).getSsid();
                        if (newSsid.isEmpty()) {
                            Logger.logDebug("WiFi未连接");
                            wifiChanged = true;
                        } else if (!newSsid.equalsIgnoreCase(currentSsid)) {
                            Logger.logDebug("wifi变更为:" + newSsid + " (原来:" + currentSsid + ")");
                            wifiChanged = true;
                        }
                    }
                } else {
                    // With no SSID recorded at start, the flag is set once a connected network
                    // reports a non-empty SSID.
                    if (info != null)
                        if (info.isConnected()) {
                            String newSsid = new AccountPrefs(App.getInstance()).getSsid();
                            if (newSsid != null)
                                if (!newSsid.isEmpty()) {
                                    Logger.logDebug("wifi变更为:" + newSsid + " (原来不可用)");
                                    wifiChanged = true;
                                }
                        }
                }
            }
        }
    }

    /**
     * Stays true after any change until the next start call clears it.
     */
    public boolean isWifiChanged() {
        return wifiChanged;
    }
}
