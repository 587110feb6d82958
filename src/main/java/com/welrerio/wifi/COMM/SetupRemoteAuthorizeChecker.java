/*
 * Binds a device to the user's account on the server, retrying 5 seconds after each error. check()
 * does nothing, so progress comes only from the bind callbacks. On success the callback sets
 * authorized and calls finish(), which removes any queued retry.
 */
package com.welrerio.wifi.COMM;

import android.os.Handler;

import com.welrerio.wifi.COMM.Model.LedDeviceInfo;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Common.Logger;
import com.welrerio.wifi.WebService.ApiResponse;
import com.welrerio.wifi.WebService.FluxApi;
import com.welrerio.wifi.WebService.Models.SOModuleItem;

import java.util.TimeZone;

public class SetupRemoteAuthorizeChecker extends SetupCheckerBase {

		SetupRemoteAuthorizeChecker lock = this;
		Boolean authorized = false; //是否已和服务器绑定
		String userToken = "";
		LedDeviceInfo deviceInfo = null;
		private Handler handler3 = new Handler();
		private  Runnable retryTask;
		
		public SetupRemoteAuthorizeChecker(LedDeviceInfo deviceInfo,String token)	{
			this.deviceInfo = deviceInfo;
			this.userToken = token;
		}
	

		private void saveAuthorizationRemote()	{
			Logger.logDebug("======================SetupRemoteAuthorizeChecker saveAuthorizationUserAnsy");
			if(finished)
				return;
			
			//搜索完后保存设备到服务器
			final SOModuleItem item = new SOModuleItem();
			item.DeviceType = deviceInfo.getDeviceType();
			item.LedVersionNum = deviceInfo.getVersion();
			item.ModuleID = deviceInfo.getModel();
			item.MacAddress = deviceInfo.getUniqueId();
			// This request also carries the device name, alongside the type, version, model, MAC
			// and time zone.
			item.DeviceName = deviceInfo.getDeviceName();
			TimeZone tz = TimeZone.getDefault();
			item.TimeZoneID = tz.getID();
			item.DSToffset = tz.getDSTSavings() / 1000;
			item.RawOffset = tz.getRawOffset() / 1000;

			FluxApi.bindModule(App.getInstance(), item, userToken, new FluxApi.ResultCallback<Boolean>() {
				@Override
				public void onResult(ApiResponse<Boolean> result) {

					if(result.getErrorCode()==0)		{
						Logger.logDebug("======================SetupRemoteAuthorizeChecker saveAuthorizationUserAnsy uccessful");
							authorized = true;
							finish();
					}
					else		{
						Logger.logDebug("======================SetupRemoteAuthorizeChecker saveAuthorizationUserAnsy Error:"+result.getErrorMessage());

						//绑定失败，5秒后重试
						if(!finished) {
							synchronized (lock) {
								retryTask = new Runnable() {
									@Override
									public void run() {
										saveAuthorizationRemote();
										synchronized (lock) {
											retryTask =null;
										}
									}
								};

								handler3.postDelayed(retryTask, 5000);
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
				// Only a retry still waiting is removed; an attempt already running returns early
				// on the finished check.
				if(retryTask!=null)
				{
					handler3.removeCallbacks(retryTask);
				}
			}
		}
		
		@Override
		protected synchronized  void check() {

		}

		public void startCheckingCached(Boolean checkCached) {
			Logger.logDebug("======================SetupRemoteAuthorizeChecker startChecking");
			
			// checkCached true skips the server and reports success at once, and a null
			// checkCached throws NullPointerException on unboxing. Otherwise the first bind
			// attempt runs immediately rather than after 5 seconds.
			if(!checkCached)	{
				startTimer(20000);
				saveAuthorizationRemote();
			}
			else		{
				authorized = true;
				finish();
			}
		}
	
	
}
