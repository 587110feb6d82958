/*
 * Rescans the current Wi-Fi network for LED devices and passes the results to ModeUtils to sync
 * stored models for that SSID. refresh aborts any running scan and reads connection details from
 * AccountPrefs. It returns early when not connected or when the SSID, router MAC or address is
 * missing, and otherwise starts a new search. The search runs a fast scan of IP addresses already
 * stored for the SSID and falls back to a deep scan when there are none. One shared instance and a
 * static lock guard the current searcher.
 */
package com.welrerio.wifi.Widget;

import android.content.Context;

import com.welrerio.wifi.COMM.DeviceDiscoverer;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.ModeUtils;
import com.welrerio.wifi.Data.NetworkModuleItemDao;
import com.all.wifi.AccountPrefs;
import com.all.util.IpAddressUtil;
import welrerio.wifi.library.model.DeviceModel;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class WidgetSyncManager {

	private DeviceDiscoverer searcher;

	static WidgetSyncManager instance;
	static Object lock = new Object();
	Context context = App.getInstance();

	public static WidgetSyncManager getInstance() {
		synchronized (lock) {
			if (instance != null)
				return instance;

			instance = new WidgetSyncManager();
			return instance;
		}
	}

	private void startSearch(int id, final String ssid) {
		searcher = new DeviceDiscoverer(id);
		// 注册设备搜索监听器
		searcher.setListener(new DeviceDiscoverer.DiscoverListener() {
			@Override
			public void onProgress(DeviceDiscoverer searcher, int progress) {

			}

			@Override
			public void onDeviceFound(DeviceDiscoverer searcher,
					DeviceModel deviceInfo) {

			}

			@Override
			public void onFinished(DeviceDiscoverer searcher,
					HashMap<String, DeviceModel> deviceInfos) {
				// Clears the field only if no newer search has replaced this one, so a late
				// callback does not drop a running scan.
				searcher.abort();
				if (searcher == WidgetSyncManager.this.searcher)
					WidgetSyncManager.this.searcher = null;
				Collection<DeviceModel> distinctArray = deviceInfos.values();
				ModeUtils.syncLibraryModels(context, distinctArray,
						ssid);
			}
		});

		try {
			NetworkModuleItemDao moduleDao = new NetworkModuleItemDao(context);
			ArrayList<String> list = moduleDao.listIpAddressesBySsid(ssid);
			if (list.size() > 0)
				searcher.startFastScan(list);
			else
				searcher.startDeepScan();
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}

	public void refresh() {
		synchronized (lock) {
			if (searcher != null) {
				searcher.abort();
				searcher = null;
			}
		}

		AccountPrefs store = new AccountPrefs(context);
		if (!store.isConnected()) {
			return;
		}
		String ssid = store.getSsid();
		String routerMacAddr = store.getBssid().toUpperCase();
		String routerAddress = IpAddressUtil.intToIp(store
				.getIpAddress());
		// The integer form of the address doubles as the searcher id.
		int id = store.getIpAddress();

		if (ssid == null || ssid.isEmpty()) {// SSID为空
			return;
		}

		if (routerMacAddr == null || routerMacAddr.isEmpty()) {// MAC地址为空
			return;
		}

		if (routerAddress == null || routerAddress.isEmpty()
				|| routerAddress.equalsIgnoreCase("0.0.0.0")) { // 路由器地址无效
			return;
		}

		synchronized (lock) {
			if (searcher != null)
				searcher.abort();
			startSearch(id, ssid);
		}
	}

}
