/*
 * Runs two tasks side by side to confirm a newly joined device. The first binds the device to the
 * user's account through FluxApi: it is first tried 5 seconds after startChecking and retried
 * every 5 seconds on error. The second, started from check() whenever no scan is running, scans
 * the local network for the device's MAC address. Whichever succeeds first sets authorized or
 * deviceFound and calls finish(), which cancels a queued retry and releases the scanner.
 */
package com.welrerio.wifi.COMM;

import android.os.Handler;

import com.all.wifi.AccountPrefs;
import com.all.util.IpAddressUtil;
import com.welrerio.wifi.COMM.Model.LedDeviceInfo;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Common.Logger;
import com.welrerio.wifi.WebService.ApiResponse;
import com.welrerio.wifi.WebService.FluxApi;
import com.welrerio.wifi.WebService.Models.SOModuleItem;
import welrerio.wifi.library.model.DeviceModel;

import java.net.SocketException;
import java.util.HashMap;
import java.util.TimeZone;

public class SetupDiscoverDeviceChecker extends SetupCheckerBase {

	SetupDiscoverDeviceChecker lock = this;
	DeviceDiscoverer localScanner;
	Boolean deviceFound = false; //是否找找到设备
	Boolean authorized = false; //是否已和服务器绑定
	String wifiSsid = "";
	String wifiPassword = "";
	LedDeviceInfo deviceInfo = null;
	/**
	 * new Handler() binds to the Looper of the constructing thread, so this checker must be built
	 * on such a thread, and the retries run there.
	 */
	private Handler handler2 = new Handler();
	private  Runnable retryTask;
	
	DeviceModel discoveredDevice;
	String userToken;
	
	public SetupDiscoverDeviceChecker(String ssid,String password,LedDeviceInfo deviceInfo,String usertoken)	{
		this.wifiSsid = ssid;
		this.wifiPassword = password;
		this.deviceInfo = deviceInfo;
		this.userToken = usertoken;
	}
	
	
	private synchronized void releaseScanner() {
		if (this.localScanner != null) {
			// The listener is detached before abort so the scanner can no longer call back into
			// this checker.
			this.localScanner.setListener(null);
			this.localScanner.abort();
			this.localScanner = null;
		}
	}
	
	private synchronized void startLocalDiscovery() {
		Logger.logDebug("SetupDiscorveDeviceChecker startDiscoverLocalDevice");
		// Only one scan runs at a time. onFinished releases the scanner, so a later call starts a
		// fresh scan.
		if(localScanner==null)		{
			final AccountPrefs accountPrefs = new AccountPrefs(App.getInstance());
			if(accountPrefs.isConnected()) {   //有网络处理
				int currentIp = accountPrefs.getIpAddress();
				Logger.logDebug("SetupDiscorveDeviceChecker startDiscoverLocalDevice currentIp:"+IpAddressUtil.intToIp(currentIp));
				localScanner = new DeviceDiscoverer(currentIp);
				
				localScanner.setListener(new DeviceDiscoverer.DiscoverListener() {
					@Override
					public void onProgress(DeviceDiscoverer deviceDiscoverer,
										   int val) {

					}

					@Override
					public void onFinished(DeviceDiscoverer deviceDiscoverer,
										   HashMap<String, DeviceModel> devices) {
						releaseScanner();
						
					}

					@Override
					public void onDeviceFound(DeviceDiscoverer deviceDiscoverer,
											  final DeviceModel deviceModel) {
						// Results arriving after finish() are ignored.
						if(finished)
							return;

						if (deviceModel.getMacAddress().equalsIgnoreCase(deviceInfo.getUniqueId())) {
							discoveredDevice = deviceModel;
							deviceFound = true;
							finish();
						}

					}
				});

				try {
					
					localScanner.startDeepScan();
				} catch (SocketException e) {
					e.printStackTrace();
					releaseScanner();
				}
			}
		}
	}
	
	
	private void saveAuthorization()	{
		Logger.logDebug("======================SetupDiscorveDeviceChecker saveAuthorizationUserAnsy");
		if(finished)
			return;
		
		//搜索完后保存设备到服务器
		final SOModuleItem item = new SOModuleItem();
		item.DeviceType = deviceInfo.getDeviceType();
		item.LedVersionNum = deviceInfo.getVersion();
		item.ModuleID = deviceInfo.getModel();
		item.MacAddress = deviceInfo.getUniqueId();
		TimeZone tz = TimeZone.getDefault();
		item.TimeZoneID = tz.getID();
		// TimeZone gives milliseconds, so both offsets are sent in seconds, e.g. a raw offset of
		// 3600000 ms becomes 3600.
		item.DSToffset = tz.getDSTSavings() / 1000;
		item.RawOffset = tz.getRawOffset() / 1000;
		
		
		FluxApi.bindModule(App.getInstance(), item, userToken, new FluxApi.ResultCallback<Boolean>() {
			@Override
			public void onResult(ApiResponse<Boolean> result) {

				if(result.getErrorCode()==0)		{
					Logger.logDebug("======================SetupDiscorveDeviceChecker saveAuthorizationUserAnsy uccessful");
					authorized = true;
					finish();
				}
				else		{
					Logger.logDebug("======================SetupDiscorveDeviceChecker saveAuthorizationUserAnsy Error:"+result.getErrorMessage());

					//绑定失败，5秒后重试
					if(!finished) {
						synchronized (lock) {
							retryTask = new Runnable() {
								@Override
								public void run() {
									saveAuthorization();
									synchronized (lock) {
										retryTask = null;
									}
								}
							};
							handler2.postDelayed(retryTask, 5000);
						}
					}
				}
			}
		});
		
	}

	@Override
	protected void finish() {
		super.finish();

		synchronized (lock)
		{
			// Removing the queued retry keeps saveAuthorization from firing after finish; an
			// attempt already running returns early on the finished check.
			if(retryTask!=null)
			{
				handler2.removeCallbacks(retryTask);
			}
		}
		releaseScanner();
	}
	
	@Override
	protected synchronized  void check() {
		//定时检查
        startLocalDiscovery();
	}

	public void startChecking() {
		Logger.logDebug("======================SetupDiscorveDeviceChecker startChecking");
		// The base timer is started with 20000 ms, and the first bind attempt is queued 5 seconds
		// later on handler2.
		startTimer(20000);
		
		synchronized (lock)		{
			retryTask = new Runnable() {
				@Override
				public void run() {
					saveAuthorization();
					synchronized (lock) {
						retryTask = null;
					}
				}
			};
			handler2.postDelayed(retryTask, 5000);
		}
	}
	
	public void stopChecking()	{
		cancelTimer();
		listener = null;
		releaseScanner();
	}
	
	public String getIpAddress()	{
		// Empty until the scan has matched the device.
		if(discoveredDevice==null) {
			return "";
		}
		return discoveredDevice.getIp();
	}
	
}
