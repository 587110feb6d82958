/*
 * Watches whether the phone has left a given Wi-Fi network. Each check() compares the current SSID
 * with the one passed in; on a mismatch or with no connection, it sets networkChanged and calls
 * finish().
 */
package com.welrerio.wifi.COMM;

import com.all.wifi.AccountPrefs;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Common.Logger;

public class SetupNetworkChangeChecker extends SetupCheckerBase {

	String ssid = "";
	
	Boolean networkChanged = false;
	
	public SetupNetworkChangeChecker(String ssidFrom) {
		this.ssid = ssidFrom;
	}
	
	@Override
	protected synchronized  void check() {
		//检测用户是否切换网络了
		final AccountPrefs accountPrefs = new AccountPrefs(App.getInstance());
		String currentSsid = accountPrefs.getSsid();
		// SSIDs are compared ignoring case. A null SSID or no connection also counts as changed.
		if(!accountPrefs.isConnected() || currentSsid==null || (currentSsid!=null && !currentSsid.equalsIgnoreCase(ssid)) )	{
			//不是原来的SSID,认为网络变了，无网络也认为变了
			networkChanged = true;
			finish();
		}
		
	}
	
	public void startChecking() {
		Logger.logDebug("======================SetupNetworkChangeChecker startChecking");
		
		// Reset so a reused checker starts from unchanged.
		networkChanged = false;
		
		startTimer(15000);
	}

	
}
