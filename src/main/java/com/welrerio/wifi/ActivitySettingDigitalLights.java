/*
 * Lets the user view and change a device's stored location and its temperature unit. On creation
 * it reads the passed device state, sets up the views and queries the location from an available
 * device, directly when it is online locally or through FluxApi when it is reachable only
 * remotely. Both replies go through parseLocationReply, which reads two numeric texts and hands
 * them to queryCityName for a GeoNames reverse lookup that fills in the place label. A place
 * picked in ActivityFindLocation is only sent when Save is pressed, while a temperature unit
 * change is sent at once. Both kinds of setting go out through sendSettings, which splits the
 * devices into local and remote payload lists.
 */
package com.welrerio.wifi;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.all.util.HexUtil;
import com.flux.wifi.R;
import com.welrerio.wifi.COMM.Model.DeviceStateInfoBase;
import com.welrerio.wifi.COMM.Model.LedDeviceInfo;
import com.welrerio.wifi.COMM.payload.CommandBuilder;
import com.welrerio.wifi.COMM.payload.DeviceQueryHelper;
import com.welrerio.wifi.COMM.payload.RawPayloadList;
import com.welrerio.wifi.Common.Logger;
import com.welrerio.wifi.Common.SettingsStore;
import com.welrerio.wifi.WebService.ApiResponse;
import com.welrerio.wifi.WebService.FluxApi;
import welrerio.wifi.library.command.Result;

import java.util.ArrayList;
import java.util.List;

import org.geonames.Style;
import org.geonames.InsufficientStyleException;
import org.geonames.Toponym;
import org.geonames.WebService;

public class ActivitySettingDigitalLights extends ActivityCMDBase {

    /**
     * First byte of the location query sent by both queryCurrentLocation and requestLocation.
     */
    private static final byte REQUEST_LOCATION = (byte) 0x82;
    /**
     * Starts at 180, which the Save handler takes to mean no location was picked; onActivityResult
     * overwrites it.
     */
    private double latitude = 180;
    private double longitude = 180;
    private TextView currentLocationView;
    private RadioButton fahrenheitButton;
    private RadioButton celsiusButton;
    /**
     * Read from the launching intent in onCreate; it may be null, and then initViews leaves both
     * unit buttons unchecked.
     */
    private DeviceStateInfoBase deviceState;

    /**
     * Runs the GeoNames lookup off the UI thread and writes the result to currentLocationView on
     * the UI thread in onPostExecute.
     */
    private void queryCityName(final double latitude, final double longitude) {
        new AsyncTask<Void, Void, List<Toponym>>() {
            @Override
            protected List<Toponym> doInBackground(Void... params) {
                Logger.logTagged("aaa", "根据坐标Latitude=" + latitude + ", Longitude=" + longitude + "搜索城市信息");
                WebService.setUserName("your_geonames_username");
                // The server comes from the stored "GeoNamesServer" setting and falls back to the
                // server the library already uses.
                WebService.setGeoNamesServer(SettingsStore.getInstance().getString("GeoNamesServer", WebService.getGeoNamesServer()));
                //定义坐标数据输出格式
                WebService.setDefaultStyle(Style.FULL);
                List<Toponym> locs = null;
                try {
                    // Looks up at most 10 nearby places with a radius of 0; any exception leaves
                    // locs null, so the label shows unknown.
                    locs = WebService.findNearbyPlaceName(latitude, longitude, 0, 10);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return locs;
            }

            @Override
            protected void onPostExecute(List<Toponym> locations) {
                //当搜索到城市信息，默认显示找到的第1个城市
                if (locations != null && locations.size() > 0) {
                    // Only the first result is shown. The area (first-level division) goes in
                    // parentheses if present, else the country, else the city stands alone.
                    Toponym location = locations.get(0);
                    String geo = null;
                    try {
                        // getAdminName1 can throw when the style is too low for that field, which
                        // is why Style.FULL is set first; on failure geo stays null and the
                        // country is used instead.
                        geo = location.getAdminName1();
                    } catch (InsufficientStyleException e) {
                        e.printStackTrace();
                    }
                    String cou = location.getCountryName();
                    String city = location.getName();
                    String area;
                    if (geo != null) {
                        area = city + "(" + geo + ")";
                    } else if (cou != null) {
                        area = city + "(" + cou + ")";
                    } else {
                        area = city;
                    }

                    currentLocationView.setText(area);
                    Logger.logTagged("aaa", "获得坐标Latitude=" + latitude + ", Longitude=" + longitude + "的城市信息：" + area);
                } else {
                    currentLocationView.setText(getString(R.string.str_unknown));
                }
            }

        }.execute();
    }

    /**
     * Loading stays visible until onPostExecute, so the user sees progress during the direct
     * device query.
     */
    private void queryCurrentLocation(LedDeviceInfo deviceInfo) {
        Logger.logTagged("aaa", "查询当前坐标");
        showLoading(getString(R.string.txt_Loading));
        final LedDeviceInfo info = deviceInfo;
        new AsyncTask<Void, Void, Result<byte[]>>() {
            @Override
            protected Result<byte[]> doInBackground(Void... params) {
                byte[] command = new byte[]{REQUEST_LOCATION, (byte) 0xFF, (byte) 0x81};
                // Waits for a 26-byte reply; an error code of 0 is treated as success, and any
                // other code shows the location as unknown.
                Result<byte[]> result = DeviceQueryHelper.sendCommandExpectLength(info.getIpAddress(), command, 26);
                return result;
            }

            @Override
            protected void onPostExecute(Result<byte[]> result) {
                dismissLoading();
                if (result.getErrorCode() == 0) {
                    parseLocationReply(result.getValue());
                } else {
                    currentLocationView.setText(getString(R.string.str_unknown));
                }
            }
        }.execute();
    }

    /**
     * The reply must hold at least 25 bytes: bytes 1 to 12 are the latitude text and bytes 13 to
     * 24 are the longitude text, both decoded with the platform default charset.
     */
    private void parseLocationReply(byte[] reply) {
        byte[] latitudeData = new byte[12];
        byte[] longitudeData = new byte[12];
        for (int i = 0; i < latitudeData.length; i++) {
            latitudeData[i] = reply[1 + i];
            longitudeData[i] = reply[13 + i];
        }

        String latitudeString = new String(latitudeData);
        String longitudeString = new String(longitudeData);
        double lat = 0.0;
        double longi = 0.0;
        // If either text fails to parse, the location is shown as unknown and no city lookup runs.
        try {
            lat = Double.valueOf(latitudeString);
            longi = Double.valueOf(longitudeString);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            currentLocationView.setText(getString(R.string.str_unknown));
            return;
        }

        // The parsed values are passed on directly and are not stored in the latitude and
        // longitude fields, so Save does not resend a location that was only read from the device.
        queryCityName(lat, longi);
    }

    /**
     * CommandBuilder turns the coordinates into the payload, which then goes to every device the
     * same way as the temperature setting.
     */
    private void sendLocation(double latitude, double longitude) {
        Logger.logTagged("aaa", "设定位置信息：latitude=" + latitude + ",,longitude=" + longitude);
        byte[] sendData = CommandBuilder.buildLocationCommand(latitude, longitude);
        sendSettings(sendData);
    }

    private void requestLocation(LedDeviceInfo deviceInfo) {
        showLoading(getString(R.string.txt_Loading));
        byte[] command = new byte[]{REQUEST_LOCATION, (byte) 0xFF, (byte) 0x81};
        // The remote route expects 26 bytes as well; the reply arrives as a hex string that is
        // turned back into the same byte layout the local query returns.
        FluxApi.sendCommand(activityContext, deviceInfo.getUniqueId(), command, 26, new FluxApi.ResultCallback<String>() {

            @Override
            public void onResult(ApiResponse<String> webServiceResult) {
                dismissLoading();
                if (webServiceResult.getErrorCode() == 0) {
                    byte[] hexs = HexUtil.hexToBytes(webServiceResult.getData());
                    parseLocationReply(hexs);
                } else {
                    currentLocationView.setText(getString(R.string.str_unknown));
                }
            }
        });
    }

    private void sendSettings(byte[] command) {
        // Marks the result as OK whenever any setting is sent, so the calling screen sees a change
        // even if the user then leaves with the home button.
        this.setResult(RESULT_OK);
        ArrayList<LedDeviceInfo> localDevices = getLocalDevices();
        ArrayList<LedDeviceInfo> remoteDevices = getRemoteDevices();
        RawPayloadList remoteList = null;

        // The remote list is only built when remote devices exist; otherwise null is passed to
        // dispatchCommands.
        if (remoteDevices.size() > 0) {
            remoteList = new RawPayloadList(remoteDevices, command);
        }

        // The local list is always built, even when there are no local devices.
        RawPayloadList localList = new RawPayloadList(localDevices, command);
        dispatchCommands(localList, remoteList, false);
    }

    private void initViews() {
        TextView loadLocationView = (TextView) findViewById(R.id.a_setting_digital_lights_tvLoadLocation);
        currentLocationView = (TextView) findViewById(R.id.a_setting_digital_lights_tvCurrentLocation);
        fahrenheitButton = (RadioButton) findViewById(R.id.a_setting_digital_lights_radioButtonFahrenheit);
        celsiusButton = (RadioButton) findViewById(R.id.a_setting_digital_lights_radioButtonCelsius);
        RadioGroup mode = (RadioGroup) findViewById(R.id.a_setting_digital_lights_RadioGroup);
        Button saveButton = (Button) findViewById(R.id.a_setting_digital_lights_btnSave);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends unless both fields still hold 180. For example, after picking 22.5/114.0
                // the location is sent, while with nothing picked the screen just closes.
                if (latitude != 180 || longitude != 180) {
                    sendLocation(latitude, longitude);
                }
                finish();
            }
        });

        // The initial radio state is set before the change listener is attached at the next step,
        // so restoring the saved unit does not send a command.
        if (deviceState != null) {
            if (deviceState.fahrenheit == (byte) 1) {
                fahrenheitButton.setChecked(true);
            } else {
                celsiusButton.setChecked(true);
            }
        }

        mode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Fires on every change in the group, and applyTemperatureUnit sends the command
                // for whichever button is now checked.
                applyTemperatureUnit();
            }
        });

        loadLocationView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activityContext, ActivityFindLocation.class);
                // Request code 13 is the one onActivityResult checks to accept the picked
                // coordinates.
                startActivityForResult(intent, 13);
            }
        });

    }

    /**
     * Fahrenheit maps to 1 and Celsius to 0, matching how initViews reads deviceState.fahrenheit;
     * if neither button is checked, nothing is sent.
     */
    private void applyTemperatureUnit() {
        if (fahrenheitButton.isChecked()) {
            sendSettings(CommandBuilder.buildTemperatureUnitCommand(1));
        } else if (celsiusButton.isChecked()) {
            sendSettings(CommandBuilder.buildTemperatureUnitCommand(0));
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 13 && resultCode == RESULT_OK && data != null) {
            // Missing extras fall back to 0.0, which is not 180, so Save would then send 0/0.
            latitude = data.getDoubleExtra("Latitude", 0.0);
            longitude = data.getDoubleExtra("Longitude", 0.0);
            String nearbyName = data.getStringExtra("NearbyName");
            // The label only changes when the picker returned a name; otherwise it keeps its
            // previous text.
            if (nearbyName != null) {
                currentLocationView.setText(nearbyName);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_digital_lights);
        Bundle extras = getIntent().getExtras();
        // deviceState is read before initViews because initViews uses it to set the radio buttons.
        deviceState = (DeviceStateInfoBase) extras.getSerializable("Device_State");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.actionBar_title_Setting));
        initViews();
        // The device choice decides the query route; initViews already ran, so currentLocationView
        // exists when a reply arrives.
        LedDeviceInfo info = LedDeviceInfo.findAvailableDevice(getDevices());
        // Locally online devices are queried directly. Remote-only devices are queried through
        // FluxApi. With no usable device, the screen closes once the dialog is confirmed.
        if (info != null && info.getConnectionStatus() == LedDeviceInfo.Connection_status.Connection_status_OnLine_Local) {
            queryCurrentLocation(info);
        } else if (info != null && info.getConnectionStatus() == LedDeviceInfo.Connection_status.Connection_status_OnLine_RemoteOnly) {
            requestLocation(info);
        } else {
            // The dialog has an empty title, and confirming it closes the activity.
            showOkDialog("", getString(R.string.LIST_no_device), new ConfirmListener() {
                @Override
                public void onConfirm(boolean isOk) {
                    finish();
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any items, so the menu stays empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The toolbar home button closes the screen without sending a picked location; only
            // Save does that.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
