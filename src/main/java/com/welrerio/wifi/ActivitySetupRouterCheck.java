package com.welrerio.wifi;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.all.wifi.AccountPrefs;
import com.flux.wifi.R;
import com.welrerio.wifi.COMM.Model.LedDeviceInfo;
import com.welrerio.wifi.COMM.SetupConnectToWiFiManager;
import com.welrerio.wifi.Common.Logger;
import com.welrerio.wifi.Common.SettingsStore;
import welrerio.wifi.library.discovery.WifiModuleCommands;

/**
 * Follows the device as it joins the chosen router, then either moves on to the success screen or
 * offers retry or Wi-Fi settings.
 */
public class ActivitySetupRouterCheck extends ActivityBase {
  ActivitySetupRouterCheck activity = this;
  private ProgressBar progressBar;
  private TextView statusText, contentText3, detailText, hideText, helperText;
  private Button tryAgainButton, wifiSettingButton;

  private String toSsid, fromSsid, routerPassword, macId;
  private int authModeType;
  private LedDeviceInfo deviceInfo;

  private SetupConnectToWiFiManager connectManager;

  private void setVisibilities(int visibility, View... views) {
    for (View view : views) {
      view.setVisibility(visibility);
    }
  }

  /**
   * The command runs on its own thread so the network call stays off the UI thread. Its result is
   * ignored.
   */
  private void sendRemoteSetup(String qoteId) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        // The SSID is written into "{ToSSID}" and the password into "{PWD}".
        WifiModuleCommands.setSocket(qoteId ,deviceInfo.getServerEndpoint()); ;
      }
    }).start();
  }

  private void initViews() {
    progressBar = (ProgressBar)findViewById(R.id.a_setup_router_check_progressBar);
    statusText = (TextView)findViewById(R.id.a_setup_router_check_tvContent2);
    contentText3 = (TextView)findViewById(R.id.a_setup_router_check_tvContent3);
    detailText = (TextView)findViewById(R.id.a_setup_router_check_tvContent4);
    hideText = (TextView)findViewById(R.id.a_setup_router_check_tvHide);
    helperText = (TextView)findViewById(R.id.a_setup_router_check_tvHelper);

    tryAgainButton = (Button)findViewById(R.id.a_setup_router_check_btnTryAgain);
    wifiSettingButton = (Button)findViewById(R.id.a_setup_router_check_btnWiFiSetting);

    helperText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openWebPage(getString(R.string.actionBar_title_help), "https://helpdesk.example/support/solutions/9000107600");
      }
    });

    tryAgainButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startSetup();
      }
    });

    hideText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(detailText.getVisibility() == View.GONE){
          detailText.setVisibility(View.VISIBLE);
          hideText.setText(getString(R.string.text_hide));
        }else{
          detailText.setVisibility(View.GONE);
          hideText.setText(getString(R.string.text_more));
        }
      }
    });

    wifiSettingButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
          //跳转Wifi页面
          Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
          startActivityForResult(intent,13);
      }
    });
  }

  private void startSetup(){
    progressBar.setVisibility(View.VISIBLE);
    tryAgainButton.setVisibility(View.GONE);
    wifiSettingButton.setVisibility(View.GONE);
    contentText3.setVisibility(View.GONE);
    detailText.setVisibility(View.GONE);
    hideText.setVisibility(View.GONE);
    helperText.setVisibility(View.GONE);
    statusText.setText(getString(R.string.setup_router_check_text1));
    // Each call builds a fresh manager and listener from the intent values, so retries start from
    // scratch.
    connectManager = new SetupConnectToWiFiManager(toSsid, fromSsid, deviceInfo, authModeType, routerPassword, macId);
    connectManager.setListener(new SetupConnectToWiFiManager.SetupListener() {
      @Override
      public void onProgress(SetupConnectToWiFiManager manager, float per) {
        // per is scaled to the bar's default 0–100 range, so 0.42 shows as 42.
        progressBar.setProgress(Math.round(per * 100));
      }

      @Override
      public void onFinished(SetupConnectToWiFiManager manager, SetupConnectToWiFiManager.FinishedType finishType) {
        // Shared layout for every outcome. The cases below then adjust it.
        setVisibilities(View.GONE, progressBar, detailText, hideText, wifiSettingButton );
        setVisibilities(View.VISIBLE, tryAgainButton, contentText3, helperText );
        switch (finishType) {
          case FinishedType_NetworkNotChange:
            statusText.setText(getString(R.string.setup_router_check_text2));
            break;

          case FinishedType_Success:
            setVisibilities(View.GONE, tryAgainButton, contentText3, detailText, helperText, hideText );
            // Local and remote status are set before deviceInfo is passed on in finishWithSuccess.
            deviceInfo.remoteStatus = LedDeviceInfo.Connection_Remote_status.Connection_Remote_status_OnLine;
            deviceInfo.localStatus = LedDeviceInfo.Connection_Local_status.Connection_Local_status_Connected;
            deviceInfo.setIpAddress(manager.getIpAddress());
            statusText.setText(getString(R.string.connect_successful));
            finishWithSuccess();
            break;

          case FinishedType_Success_RemoteOnly:
            setVisibilities(View.GONE, tryAgainButton, contentText3, detailText, helperText, hideText );
            deviceInfo.remoteStatus = LedDeviceInfo.Connection_Remote_status.Connection_Remote_status_OnLine;
            // No name is taken from the manager when the device was reached only remotely.
            deviceInfo.localStatus = LedDeviceInfo.Connection_Local_status.Connection_Local_status_NotFound;
            statusText.setText(getString(R.string.connect_successful));
            finishWithSuccess();
            break;

          case FinishedType_Success_LocalOnly:
            setVisibilities(View.GONE, tryAgainButton, contentText3, detailText, helperText, hideText );
            deviceInfo.remoteStatus = LedDeviceInfo.Connection_Remote_status.Connection_Remote_status_NotFound;
            deviceInfo.localStatus = LedDeviceInfo.Connection_Local_status.Connection_Local_status_Connected;
            deviceInfo.setIpAddress(manager.getIpAddress());
            statusText.setText(getString(R.string.connect_successful));
            finishWithSuccess();
            break;

          // String.replace throws on a null replacement, so toSsid, routerPassword and the unique
          // id must be non-null here.
          case FinishedType_DiscorveDeviceFailed:{
            hideText.setVisibility(View.VISIBLE);
            String text1 = getString(R.string.setup_router_check_text4);
            String text2 = getString(R.string.setup_router_check_text5);
            String statusStr = text1.replace("{ToSSID}", toSsid);
            statusStr = statusStr.replace("{PWD}", routerPassword);

            String detailStr = text2.replace("{MAC}", deviceInfo.getUniqueId());

            statusText.setText(statusStr);
            detailText.setText(detailStr);
          }
            break;

          case FinishedType_NetworkToRouterFailed:{
            // A router join failure swaps "try again" for the Wi-Fi settings button, and request
            // code 13 is answered in onActivityResult.
            setVisibilities(View.GONE, progressBar, detailText, hideText, tryAgainButton );
            setVisibilities(View.VISIBLE, wifiSettingButton, contentText3, helperText );
            String text = getString(R.string.setup_router_check_text3_New);
            String statusStr = text.replace("{ToSSID}", toSsid);
            statusStr = statusStr.replace("{PWD}", routerPassword);
            statusText.setText(statusStr);
          }
            break;
        }
      }

      @Override
      public void onDevice(SetupConnectToWiFiManager manager, String deviceId) {
        // This is the same type and version list that sent these modules through configureSta in
        // ActivitySetupConnectRouter, so remote access is turned on here once the device shows up
        // locally.
        if(activity.deviceInfo.isAkModel() &&
               (activity.deviceInfo.getDeviceType() == 0x44 && activity.deviceInfo.getVersion() <= 7 ||
               activity.deviceInfo.getDeviceType() == 0x35 && activity.deviceInfo.getVersion() <= 3 ||
               activity.deviceInfo.getDeviceType() == 0x33 && activity.deviceInfo.getVersion() <= 3 ||
               activity.deviceInfo.getDeviceType() == 0x04 && activity.deviceInfo.getVersion() <= 3)){
          Logger.logDebug("========已经发现本地设备（AK模块）, 再打开远程功能并重启.");
          sendRemoteSetup(deviceId);
        }
      }
    });
    connectManager.start();
  }

  private void finishWithSuccess(){
    // This stores the password under the plain SSID, the key ActivitySetupConnectRouter reads to
    // prefill its prompt.
    SettingsStore.getInstance().saveString(toSsid, routerPassword);
    Intent myintent = new Intent();
    myintent.putExtra("LedDeviceInfo", deviceInfo);
    myintent.putExtra("FromSSID", fromSsid);
    myintent.setClass(activityContext, ActivitySetupRouterOK.class);
    startActivity(myintent);
    finish();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Setup restarts only if the phone is back on the target SSID, compared ignoring case.
    // Otherwise the screen stays as it was.
    if(requestCode==13){
      AccountPrefs preference = new AccountPrefs(activityContext);
      if (preference.isConnected()) {
        String ssid = preference.getSsid();
        if (
            ssid !=null && !ssid.isEmpty() &&
            ssid.equalsIgnoreCase(this.toSsid)
        ) {
          startSetup();
        }
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_setup_router_check);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    toolbar.setTitle(R.string.actionBar_title_Setup);
    setSupportActionBar(toolbar);

    Intent intent = getIntent();
    deviceInfo = (LedDeviceInfo)intent.getSerializableExtra("LedDeviceInfo");
    fromSsid = intent.getStringExtra("FromSSID");
    toSsid = intent.getStringExtra("ToSSID");
    macId = intent.getStringExtra("MAC_ID");
    routerPassword = intent.getStringExtra("ToRouterPassword");
    // If the extra is absent the auth mode type defaults to 0.
    authModeType = intent.getIntExtra("ToRouterAuthModeType", 0);
    initViews();
    startSetup();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean res = false;
    if (item.getItemId() == android.R.id.home) {

      finish();
      res = true;
    }else{
      res = super.onOptionsItemSelected(item);
    }

    return res;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean res = false;
    // Back is always consumed here. Confirming goes to ActivityMain with ACTION_WIFI_CHANGE.
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
      showConfirmDialog("", getString(R.string.setup_connect_cancel),
              new ConfirmListener() {
                @Override
                public void onConfirm(boolean confirm) {
                  if (confirm) {
                    connectManager.setListener(null);
                    connectManager.stop();
                    Intent intent = new Intent(activityContext, ActivityMain.class);
                    intent.setAction("ACTION_WIFI_CHANGE");
                    startActivity(intent);
                    finish();
                  }
                }
              });
      // the dialog decides whether to leave
      res = true;
    }
    if(!res){
      res = super.onKeyDown(keyCode, event);
    }
    return res;
  }

}
