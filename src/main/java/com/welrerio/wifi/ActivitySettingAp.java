/*
 * Screen that reads a device's soft-AP configuration, displays it, and lets the user change SSID
 * and password, restore factory defaults, or reboot. Each device operation runs in an AsyncTask
 * with a loading indicator shown first and dismissed in onPostExecute. The apSettings field filled
 * by loadSettings is the shared state: showSettings reads it, the change popup is prefilled from
 * it, and saveApSettings updates it after a successful write. A successful save prompts for a
 * restart, and both reset and restart end in an 18-step countdown dialog that closes the screen.
 */
package com.welrerio.wifi;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.flux.wifi.R;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.Model.LedDeviceInfo;
import com.welrerio.wifi.UserControl.ApWifiInfoPopup;
import com.welrerio.wifi.countdown.CountdownTimer;
import welrerio.wifi.library.command.Result;
import welrerio.wifi.library.discovery.WifiModuleCommands;

import java.util.ArrayList;

/**
 * Shows and edits the soft-AP settings of the first device in ConnectionManager's list. Every
 * module command addresses the device by its IP address.
 */
public class ActivitySettingAp extends ActivityBase implements View.OnClickListener {

    private View rootView;
    /**
     * Settings last read from the device; null until loadSettings succeeds, and changeApSettings
     * passes it to the popup as is.
     */
    WifiModuleCommands.WifiInfo2 apSettings;

    /**
     * Target device, set in onCreate to element 0 of ConnectionManager's list.
     */
    LedDeviceInfo device;

    private TextView ssidView;
    private TextView macView;
    private TextView ipView;
    private TextView securityView;

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_ap);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        bindViews();

        ArrayList<LedDeviceInfo> items = ConnectionManager.getInstance().getDeviceList();
        if(items.size() > 0){
            device = items.get(0);
        }else{
            device = null;
        }

        // With an empty list the screen toasts and finishes; return stops onCreate before any
        // device call.
        if (device == null) {
            showToastRes(R.string.LIST_no_device);
            finish();
            return;
        }else {

            loadSettings();
        }


    }

    /**
     * The query depends on the model: isLpb100Model devices use getStaWifiInfo, others getWifiInfo
     * with false.
     */
    private void loadSettings(){
        showLoading(getString(R.string.txt_Loading));
        new AsyncTask<String, Void, Result<WifiModuleCommands.WifiInfo2>>() {
            @Override
            protected Result<WifiModuleCommands.WifiInfo2> doInBackground(String... params) {
                String ip = params[0];

                if(device.isLpb100Model()){

                    Result<WifiModuleCommands.WifiInfo2> result = WifiModuleCommands.getStaWifiInfo(ip);
                    return result;
                }else{
                    Result<WifiModuleCommands.WifiInfo2> result = WifiModuleCommands.getWifiInfo(ip, false);
                    return result;
                }


            }

            @Override
            protected void onPostExecute(Result<WifiModuleCommands.WifiInfo2> result) {
                dismissLoading();
                if(result.getErrorCode() == 0){
                    apSettings = result.getValue();
                    showSettings(apSettings);
                }else{
                    // Confirming starts a fresh loadSettings task, so the user can retry any
                    // number of times; declining finishes the screen.
                    showConfirmDialog(getString(R.string.java_Cannot_load_settings),getString(R.string.java_Do_you_want_try_again), new ConfirmListener() {
                        @Override
                        public void onConfirm(boolean ok) {
                            if(ok){
                                loadSettings();
                            }else{
                                finish();
                            }
                        }
                    });
                }
            }
        }.execute(device.getIpAddress());
    }

    /**
     * The SSID label shows the apMode field; the password label shows the localized none text when
     * apEncryption equals NONE ignoring case, otherwise the stored password in plain text.
     */
    private void showSettings(WifiModuleCommands.WifiInfo2 apSettings) {

        ipView.setText("IP: " + device.getIpAddress());
        macView.setText("MAC: " + device.getUniqueId() + ", v" + device.getVersion());

        ssidView.setText("SSID: " + apSettings.apMode);

        if(apSettings.apEncryption.equalsIgnoreCase("NONE")){

            securityView.setText(getString(R.string.setup_input_password) + ": " + getString(R.string.srt_none));
        }else{
            securityView.setText(getString(R.string.setup_input_password)+ ": " + apSettings.apPassword);
        }


    }

    /**
     * On success the reset countdown runs and then the screen closes; on failure only a toast
     * appears and the screen stays open.
     */
    private void loadDefaults() {


        showLoading(getString(R.string.txt_Loading));

        new AsyncTask<String, Void, Result<Boolean>>() {
            @Override
            protected Result<Boolean> doInBackground(String... params) {
                String ip = params[0];
                Result<Boolean> result = WifiModuleCommands.restoreDefaults(ip);
                return result;
            }

            @Override
            protected void onPostExecute(Result<Boolean> result) {
                dismissLoading();
                if(result.getErrorCode() == 0){
                    showResetProgress();

                }else{
                    Toast.makeText(activityContext, R.string.java_SetDef_failed_try_again, Toast.LENGTH_SHORT).show();
                }
                super.onPostExecute(result);
            }
        }.execute(device.getIpAddress());
    }

    /**
     * Progress is scaled by 18 and truncated, so a reported 0.5 shows 9 of 18; the dialog cannot
     * be cancelled, so the user waits for onFinished.
     */
    private void showResetProgress() {
        final ProgressDialog progressDialog = new ProgressDialog(ActivitySettingAp.this);

        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        progressDialog.setMessage(getString(R.string.java_reseting_wait));
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(18);
        progressDialog.setCancelable(false);
        progressDialog.show();


        CountdownTimer counter = new CountdownTimer();
        counter.setListener(new CountdownTimer.ProgressListener() {
            @Override
            public void onProgress(CountdownTimer timer, double progress) {
                progressDialog.setProgress((int) (18 * progress));
            }

            @Override
            public void onFinished(CountdownTimer timer) {
                // Dismissed before finish so the dialog does not outlive the activity window.
                progressDialog.dismiss();
                finish();
            }
        });
        counter.start();
    }

    /**
     * Only OK triggers restartDevice; declining does nothing further.
     */
    private void confirmRestart(String message) {
        showConfirmDialog(getString(R.string.java_Confirm_restart_device), message, new ConfirmListener() {
            @Override
            public void onConfirm(boolean ok) {
                if(ok){
                    restartDevice();
                }
            }
        });
    }

    /**
     * onApply forwards the popup's three values to saveApSettings.
     */
    private void changeApSettings() {

        ApWifiInfoPopup apWifiInfoPopup = new ApWifiInfoPopup(activityContext) {

            @Override
            public void onApply(String ssidName, boolean withPassword, String password) {
                saveApSettings(ssidName, withPassword, password);

            }
        };

    apWifiInfoPopup.fillFromInfo(apSettings);

    apWifiInfoPopup.show(rootView);

}

    /**
     * Sends reboot; on success the same countdown as a factory reset runs before the screen
     * closes.
     */
    private void restartDevice() {
        showLoading(getString(R.string.txt_Loading));

        new AsyncTask<String, Void, Result<Boolean>>() {
            @Override
            protected Result<Boolean> doInBackground(String... params) {
                String ip = params[0];
                Result<Boolean> result = WifiModuleCommands.reboot(ip);
                return result;
            }

            @Override
            protected void onPostExecute(Result<Boolean> result) {

                dismissLoading();
                if(result.getErrorCode() == 0){

                    showResetProgress();

                }else{
                    Toast.makeText(activityContext, getString(R.string.java_Restart_failed_try_again), Toast.LENGTH_SHORT).show();
                }
            }
        }.execute(device.getIpAddress());
    }

    /**
     * The entered name always gets the fixed prefix FluxNet before sending, so Kitchen becomes
     * FluxNetKitchen.
     */
    public void saveApSettings(final String ssidName, final boolean withPassword, final String password) {
        showLoading(getString(R.string.txt_Loading));
        new AsyncTask<String, Void, Result<Boolean>>() {
            @Override
            protected Result<Boolean> doInBackground(String... params) {
                String ip = params[0];

                String newSsid = "FluxNet" + ssidName;
                Result<Boolean> result = WifiModuleCommands.setApConfig(ip, newSsid, withPassword, password);
                    return result;
            }

            @Override
            protected void onPostExecute(Result<Boolean> result) {

                dismissLoading();
                if(result.getErrorCode() == 0){
                    // Same prefix as the request, so the displayed SSID matches what was written.
                    apSettings.apMode = "FluxNet" + ssidName;
                    if(withPassword == false){
                        // No password maps to OPEN with encryption "NONE"; a password
                        // maps to WPA2PSK with AES.
                        apSettings.apAuthMode = "OPEN";
                        apSettings.apEncryption = "NONE";
                    }else{
                        apSettings.apAuthMode = "WPA2PSK";
                        apSettings.apEncryption = "AES";
                    }

                    // The password is kept even without one being enabled; showSettings then shows
                    // none because encryption is NONE.
                    apSettings.apPassword = password;

                    showSettings(apSettings);

                    // The change is followed by a prompt to reboot the device, handled by
                    // confirmRestart.
                    confirmRestart(getString(R.string.java_ModifySuccessfuly_Restarted));

                }else{
                    Toast.makeText(activityContext, R.string.java_not_save_try_again, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute(device.getIpAddress());
    }

    /**
     * Both buttons register this activity as listener, so clicks land in onClick.
     */
    private void bindViews() {
        rootView = findViewById(R.id.root_layout);
        ssidView = (TextView) findViewById(R.id.a_setting_ap_tvSSID);
        macView = (TextView) findViewById(R.id.a_setting_ap_tvMAC);
        ipView = (TextView) findViewById(R.id.a_setting_ap_tvIP);
        securityView = (TextView) findViewById(R.id.a_setting_ap_tvSecurity);



        findViewById(R.id.a_setting_ap_btnLoadDefault).setOnClickListener(this);
        findViewById(R.id.a_setting_ap_btnAPChange).setOnClickListener(this);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the toolbar has no menu items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.a_setting_ap_btnAPChange:
                changeApSettings();
                break;

            case R.id.a_setting_ap_btnLoadDefault:
                // Factory reset needs confirmation, with an empty title and the message as the
                // question.
                showConfirmDialog("", getString(R.string.java_Confirm_to_load_factory), new ConfirmListener() {
                    @Override
                    public void onConfirm(boolean ok) {
                        if(ok) {
                            loadDefaults();
                        }
                    }
                });
                break;


        }

    }
}
