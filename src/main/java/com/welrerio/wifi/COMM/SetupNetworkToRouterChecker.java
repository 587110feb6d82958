/*
 * Connects the phone to a given Wi-Fi network and reports the outcome through the connected flag
 * and finish(). If the phone is already on that SSID, it finishes at once. Otherwise
 * WifiConnectUtils connects and its callbacks set the flag, and a 25-second timer is started after
 * the connect call.
 */
package com.welrerio.wifi.COMM;

import com.all.wifi.AccountPrefs;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Common.Logger;

import welrerio.wifi.library.net.WifiConnectUtils;

public class SetupNetworkToRouterChecker extends SetupCheckerBase {

	String ssid;
	String password = "";
	int securityType = 0;
	
	Boolean connected = false;
	
	public SetupNetworkToRouterChecker(String ssid,String password,int securityType) {
		this.ssid = ssid;
		this.password = password;
		this.securityType = securityType;
	}
	
	@Override
	protected synchronized  void check() {
	
	}
	
	public void startChecking() {
		Logger.logDebug("======================SetupNetworkToRouterChecker startChecking");
		
		//连接网络
		final AccountPrefs accountPrefs = new AccountPrefs(App.getInstance());
		if(accountPrefs.isConnected())	{
			//有网络
			String currentSsid = accountPrefs.getSsid();
			// Returning here skips both the connect attempt and the timer.
			if(currentSsid!=null && !currentSsid.isEmpty() && currentSsid.equalsIgnoreCase(ssid))	{
				//已连接网络
				connected = true;
				finish();
				return;
			}
		}
		
		final WifiConnectUtils wifiUtil = new WifiConnectUtils(App.getInstance());
		wifiUtil.setListener(new WifiConnectUtils.ConnectListener() {
			@Override
			public void onConnected(String ssid) {
				Logger.logDebug("SetupNetworkToRouterChecker onWifiConnectSuccessful: ssID="+ssid);
				
				connected = true;
				finish();
			}

			@Override
			public void onTimeout(String ssID) {
				Logger.logDebug("SetupNetworkToRouterChecker onWifiConnectFailed: ssID=" + ssID);

				// A timeout still calls finish(), so callers must read connected to tell success
				// from failure.
				connected = false;
				finish();
			}
		});
		wifiUtil.connect(ssid, password, securityType);
		
		//连网最多耗费25秒
		startTimer(25000);
	}
	
	
}
