package com.welrerio.wifi;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.flux.wifi.R;
import com.welrerio.wifi.COMM.Model.LedDeviceInfo;
import com.welrerio.wifi.COMM.payload.CommandBuilder;
import com.welrerio.wifi.COMM.payload.RawPayloadList;

import java.util.ArrayList;

/**
 * Control screen of a digital-lights clock (type 209): one page, DigitalLightsFragment, and a
 * settings entry in the menu.
 */
public class ActivityTabForDigitalLights extends ActivityTabBase {
    private DigitalLightsFragment fragment;

    @Override
    protected void setupTabs(Bundle savedInstanceState) {
        fragment = new DigitalLightsFragment();
        addTab(1, R.string.default_device_name_TimeLamp, R.drawable.sel_img_tab_color, fragment);
        setTabLayoutVisible(false);
    }

    /**
     * The device reports volume in the red byte and brightness in the green byte, so both are
     * written as a colour.
     */
    public void sendColor(int brightness, int volume, boolean remote) {
        sendLevels(volume, brightness, 0, 0xF0, remote);
    }

    /**
     * Brightness alone, written as the white level so the volume is left as it is.
     */
    public void sendWhiteLevel(int level, boolean remote) {
        sendLevels(0, 0, level, 0x0F, remote);
    }

    /**
     * 0x31 R G B W mask; mask 0xF0 writes the colour bytes, 0x0F the white byte.
     */
    private void sendLevels(int red, int green, int white, int mask, boolean remote) {
        ArrayList<LedDeviceInfo> remoteDevices = getRemoteDevices();
        RawPayloadList remotePayload = null;
        if (remote && remoteDevices.size() > 0) {
            remotePayload = new RawPayloadList(remoteDevices, CommandBuilder.frame(true, 0x31, red, green, 0, white, mask));
        }
        dispatchCommands(new RawPayloadList(getLocalDevices(), CommandBuilder.frame(false, 0x31, red, green, 0, white, mask)), remotePayload, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_digital_lights, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.menu_digital_lights_Setting) {
            fragment.openSettings();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
