package com.welrerio.wifi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.flux.wifi.R;
import com.welrerio.wifi.COMM.Model.LedDeviceInfo;
import com.welrerio.wifi.Common.DeviceUtil;
import com.welrerio.wifi.Data.DataManager;

/**
 * Final setup step: the user names the device, and it is saved before returning to the main
 * screen.
 */
public class ActivitySetupRouterOK extends ActivityBase {
  private String fromSsid;
  LedDeviceInfo deviceInfo;
  private EditText nameEditText;

  private void initViews() {
    Button finishButton = (Button) findViewById(R.id.a_setup_ok_btnFinish);
    nameEditText = (EditText) findViewById(R.id.a_setup_ok_etName);

    // Prefilled with the device's current name, which the user may edit.
    nameEditText.setText(DeviceUtil.getDeviceName(deviceInfo,activityContext));

    finishButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The name is saved exactly as typed, with no trimming or empty check.
        DataManager.saveDeviceGroup(deviceInfo,nameEditText.getText().toString(),activityContext);
        Intent myintent = new Intent(activityContext, ActivityMain.class);
        // ACTION_WIFI_CHANGE tells ActivityMain that the network setup changed.
        myintent.setAction("ACTION_WIFI_CHANGE");
        startActivity(myintent);
        finish();
      }
    });
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_setup_router_ok);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    toolbar.setTitle(R.string.actionBar_title_setup_ok);
    setSupportActionBar(toolbar);

    Intent intent = getIntent();
    fromSsid = intent.getStringExtra("FromSSID");
    deviceInfo = (LedDeviceInfo)getIntent().getSerializableExtra("LedDeviceInfo");
    initViews();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean res = false;
    // The home button still closes the screen even though the back key is ignored.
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
    // back is ignored on this screen
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
      res = true;
    }
    if(!res){
      res = super.onKeyDown(keyCode, event);
    }
    return res;
  }

}
