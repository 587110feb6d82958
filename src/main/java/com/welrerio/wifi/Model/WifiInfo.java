/*
 * Turns Wi-Fi scan results into serializable entries. Each entry holds the SSID without quotes,
 * the signal level, an auth mode and cipher label derived from the capabilities text, and the
 * original ScanResult. The ScanResult field is transient, so an entry loses it when serialized.
 * getSecurityType reduces the auth mode and algorithm to one of three numeric codes.
 */
package com.welrerio.wifi.Model;

import android.net.wifi.ScanResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WifiInfo implements Serializable{
	private String authMode;
	private String algorithm;

	private String ssid;
	private transient ScanResult scanResult;
	private int level=0;

	public static ArrayList<WifiInfo> parseScanResults(List<ScanResult> mWifiList) {
		ArrayList<WifiInfo> wifiLists = new ArrayList();
		for (ScanResult scanResult : mWifiList) {
			// Removes every double quote in the SSID, not only the surrounding ones.
			String ssid = scanResult.SSID.replace("\"", "");
			WifiInfo wifiInfo = new WifiInfo();
			wifiInfo.setLevel(scanResult.level);
			wifiInfo.setSsid(ssid);
			wifiInfo.setScanResult(scanResult);
			String capabilities = scanResult.capabilities;
			// WPA2-PSK is tested before WPA-PSK. In both cases, TKIP anywhere in the text selects
			// TKIP and otherwise AES is assumed, so [WPA2-PSK-CCMP][ESS] gives WPA2PSK with AES.
			if (capabilities.indexOf("WPA2-PSK") >= 0) {
				wifiInfo.setAuthMode("WPA2PSK");
				if (capabilities.indexOf("TKIP") > -1) {
					wifiInfo.setAlgorithm("TKIP");
				} else {
					wifiInfo.setAlgorithm("AES");
				}
			} else if (capabilities.indexOf("WPA-PSK") >= 0) {
				wifiInfo.setAuthMode("WPAPSK");
				if (capabilities.indexOf("TKIP") > -1) {
					wifiInfo.setAlgorithm("TKIP");
				} else {
					wifiInfo.setAlgorithm("AES");
				}
			} else if (capabilities.indexOf("WEP") >= 0) {
				wifiInfo.setAuthMode("OPEN");
				wifiInfo.setAlgorithm("WEP");
			} else {
				wifiInfo.setAuthMode("OPEN");
				wifiInfo.setAlgorithm("NONE");
			}
			wifiLists.add(wifiInfo);
		}
		return wifiLists;
	}

	public ScanResult getScanResult() {
		return scanResult;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setScanResult(ScanResult scanResult) {
		this.scanResult = scanResult;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	public String getAlgorithm() {
		return algorithm;
	}
	public void setAuthMode(String authMode) {
		this.authMode = authMode;
	}
	public String getAuthMode() {
		return authMode;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public String getSsid() {
		return ssid;
	}

	/**
	 * Any auth mode starting with WPA takes priority over the algorithm; otherwise WEP is told
	 * apart from the rest. Both fields must be set first, as parseScanResults does, or the call
	 * throws NullPointerException.
	 */
	public int getSecurityType(){
		if (authMode.startsWith("WPA")) {
			return 19;
		} else if (algorithm.equalsIgnoreCase("WEP")) {
			return 18;
		} else {
			return 17;
		}
	}
}
