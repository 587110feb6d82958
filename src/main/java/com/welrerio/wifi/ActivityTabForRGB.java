/*
 * Builds the tab set of a light-control screen from the device type and, for one device type, the
 * wiring type. It also runs the power and timer menu. setupTabs calls one setup routine. That
 * routine appends every fragment it creates to tabFragments and only then registers the tabs with
 * addTab, so the list is complete before the first tab is added. When isOnlyRemote() is true, the
 * music, mic and camera fragments are neither created nor shown. The power item flips the shared
 * powerOn flag, and the timer item opens a timer list that carries the device details.
 */
package com.welrerio.wifi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.flux.wifi.R;

import java.util.ArrayList;

public class ActivityTabForRGB extends ActivityTabBase {
    /**
     * Holds every fragment made for the current device, in creation order. This is not always tab
     * order: music is appended before mic, but the mic tab is added before the music tab.
     * setupTabs replaces it with an empty list before any setup routine runs.
     */
    private ArrayList<Fragment> tabFragments;

    /**
     * Tabs are colours and dynamic modes, then mic, music and camera unless the device is only
     * remote. The optional fragments start as null and stay null in remote-only mode. The addTab
     * calls for them sit behind the same isOnlyRemote() check, so the two checks must stay in
     * step.
     */
    private void setupRgbDiyTabs() {
        Fragment fragmentColor;
        Fragment fragmentFunction;
        Fragment fragmentMusic = null;
        Fragment fragmentMic = null;
        Fragment fragmentCamera = null;

        fragmentColor = new RgbDiyFragment();
        tabFragments.add(fragmentColor);

        fragmentFunction = new DynamicFragment();
        tabFragments.add(fragmentFunction);

        if (!isOnlyRemote()) {
            fragmentMusic = new MusicFragment();
            tabFragments.add(fragmentMusic);

            fragmentMic = new MicFragment();
            tabFragments.add(fragmentMic);

            fragmentCamera = new CameraFragment();
            tabFragments.add(fragmentCamera);
        }

        // The first argument is the list size after all fragments were added, so every addTab call
        // here gets the same number: 5 normally, or 2 in remote-only mode.
        addTab(tabFragments.size(), R.string.tab_name_colors, R.drawable.sel_img_tab_color, fragmentColor);
        addTab(tabFragments.size(), R.string.tab_name_dynamic, R.drawable.sel_img_tab_function, fragmentFunction);

        if (!isOnlyRemote()) {
            addTab(tabFragments.size(), R.string.tab_name_mic, R.drawable.sel_img_tab_mic, fragmentMic);
            addTab(tabFragments.size(), R.string.tab_name_music, R.drawable.sel_img_tab_music, fragmentMusic);
            addTab(tabFragments.size(), R.string.tab_name_camera, R.drawable.sel_img_tab_camera, fragmentCamera);
        }
    }

    /**
     * Like the RGB DIY set, but with a CctFragment tab between colours and dynamic modes. That
     * gives 6 tabs, or 3 when only remote, and each addTab call receives that count.
     */
    private void setupRgbWwTabs() {
        Fragment fragmentColor;
        Fragment fragmentLight;
        Fragment fragmentFunction;
        Fragment fragmentMusic = null;
        Fragment fragmentMic = null;
        Fragment fragmentCamera = null;

        fragmentColor = new RgbDiyFragment();
        tabFragments.add(fragmentColor);

        fragmentLight = new CctFragment();
        tabFragments.add(fragmentLight);

        fragmentFunction = new DynamicFragment();
        tabFragments.add(fragmentFunction);


        if (!isOnlyRemote()) {
            fragmentMusic = new MusicFragment();
            tabFragments.add(fragmentMusic);

            fragmentMic = new MicFragment();
            tabFragments.add(fragmentMic);

            fragmentCamera = new CameraFragment();
            tabFragments.add(fragmentCamera);
        }

        addTab(tabFragments.size(), R.string.tab_name_colors, R.drawable.sel_img_tab_color, fragmentColor);
        addTab(tabFragments.size(), R.string.tab_name_cct, R.drawable.sel_img_tab_cct, fragmentLight);

        addTab(tabFragments.size(), R.string.tab_name_dynamic, R.drawable.sel_img_tab_function, fragmentFunction);

        if (!isOnlyRemote()) {
            addTab(tabFragments.size(), R.string.tab_name_mic, R.drawable.sel_img_tab_mic, fragmentMic);
            addTab(tabFragments.size(), R.string.tab_name_music, R.drawable.sel_img_tab_music, fragmentMusic);
            addTab(tabFragments.size(), R.string.tab_name_camera, R.drawable.sel_img_tab_camera, fragmentCamera);
        }
    }

    /**
     * Same layout as the RGB plus CCT set, except the second tab is a WarmFragment with the warm
     * label and icon.
     */
    private void setupWwTabs() {
        Fragment fragmentLight;
        Fragment fragmentColor;
        Fragment fragmentFunction;
        Fragment fragmentMusic = null;
        Fragment fragmentMic = null;
        Fragment fragmentCamera = null;

        fragmentColor = new RgbDiyFragment();
        tabFragments.add(fragmentColor);

        fragmentLight = new WarmFragment();
        tabFragments.add(fragmentLight);

        fragmentFunction = new DynamicFragment();
        tabFragments.add(fragmentFunction);

        if (!isOnlyRemote()) {
            fragmentMusic = new MusicFragment();
            tabFragments.add(fragmentMusic);

            fragmentMic = new MicFragment();
            tabFragments.add(fragmentMic);

            fragmentCamera = new CameraFragment();
            tabFragments.add(fragmentCamera);
        }

        addTab(tabFragments.size(), R.string.tab_name_colors, R.drawable.sel_img_tab_color, fragmentColor);
        addTab(tabFragments.size(), R.string.tab_name_warm, R.drawable.sel_img_tab_warm, fragmentLight);

        addTab(tabFragments.size(), R.string.tab_name_dynamic, R.drawable.sel_img_tab_function, fragmentFunction);

        if (!isOnlyRemote()) {
            addTab(tabFragments.size(), R.string.tab_name_mic, R.drawable.sel_img_tab_mic, fragmentMic);
            addTab(tabFragments.size(), R.string.tab_name_music, R.drawable.sel_img_tab_music, fragmentMusic);
            addTab(tabFragments.size(), R.string.tab_name_camera, R.drawable.sel_img_tab_camera, fragmentCamera);
        }
    }

    /**
     * Two base tabs, where the tab labelled dynamic is backed by a SymphonyFragment instead of the
     * DynamicFragment used by the other sets.
     */
    private void setupRgbBasicTabs() {
        Fragment fragmentColor;
        Fragment fragmentFunction;
        Fragment fragmentMusic = null;
        Fragment fragmentMic = null;
        Fragment fragmentCamera = null;

        fragmentColor = new RgbDiyFragment();
        tabFragments.add(fragmentColor);

        fragmentFunction = new SymphonyFragment();
        tabFragments.add(fragmentFunction);

        if (!isOnlyRemote()) {
            fragmentMusic = new MusicFragment();
            tabFragments.add(fragmentMusic);

            fragmentMic = new MicFragment();
            tabFragments.add(fragmentMic);

            fragmentCamera = new CameraFragment();
            tabFragments.add(fragmentCamera);
        }
        addTab(tabFragments.size(), R.string.tab_name_colors, R.drawable.sel_img_tab_color, fragmentColor);


        addTab(tabFragments.size(), R.string.tab_name_dynamic, R.drawable.sel_img_tab_function, fragmentFunction);

        if (!isOnlyRemote()) {
            addTab(tabFragments.size(), R.string.tab_name_mic, R.drawable.sel_img_tab_mic, fragmentMic);


            addTab(tabFragments.size(), R.string.tab_name_music, R.drawable.sel_img_tab_music, fragmentMusic);

            addTab(tabFragments.size(), R.string.tab_name_camera, R.drawable.sel_img_tab_camera, fragmentCamera);
        }
    }

    /**
     * The colour tab is an RgbwUnitizeFragment, followed by CCT and dynamic tabs, plus the three
     * media tabs when not remote-only.
     */
    private void setupRgbwFewSeriesTabs() {
        Fragment fragmentColor;
        Fragment fragmentLight;
        Fragment fragmentFunction;
        Fragment fragmentMusic = null;
        Fragment fragmentMic = null;
        Fragment fragmentCamera = null;

        fragmentColor = new RgbwUnitizeFragment();
        tabFragments.add(fragmentColor);

        fragmentLight = new CctFragment();
        tabFragments.add(fragmentLight);

        fragmentFunction = new DynamicFragment();
        tabFragments.add(fragmentFunction);

        if (!isOnlyRemote()) {
            fragmentMusic = new MusicFragment();
            tabFragments.add(fragmentMusic);

            fragmentMic = new MicFragment();
            tabFragments.add(fragmentMic);

            fragmentCamera = new CameraFragment();
            tabFragments.add(fragmentCamera);
        }

        addTab(tabFragments.size(), R.string.tab_name_colors, R.drawable.sel_img_tab_color, fragmentColor);
        addTab(tabFragments.size(), R.string.tab_name_cct, R.drawable.sel_img_tab_cct, fragmentLight);

        addTab(tabFragments.size(), R.string.tab_name_dynamic, R.drawable.sel_img_tab_function, fragmentFunction);

        if (!isOnlyRemote()) {
            addTab(tabFragments.size(), R.string.tab_name_mic, R.drawable.sel_img_tab_mic, fragmentMic);


            addTab(tabFragments.size(), R.string.tab_name_music, R.drawable.sel_img_tab_music, fragmentMusic);

            addTab(tabFragments.size(), R.string.tab_name_camera, R.drawable.sel_img_tab_camera, fragmentCamera);
        }
    }

    /**
     * The colour tab is an RgbwWithWhiteFragment and there is no colour-temperature tab, giving 2
     * tabs, or 5 with media.
     */
    private void setupRgbwOnlyTabs() {
        Fragment fragmentColor;
        Fragment fragmentFunction;
        Fragment fragmentMusic = null;
        Fragment fragmentMic = null;
        Fragment fragmentCamera = null;

        fragmentColor = new RgbwWithWhiteFragment();
        tabFragments.add(fragmentColor);

        fragmentFunction = new DynamicFragment();
        tabFragments.add(fragmentFunction);

        if (!isOnlyRemote()) {
            fragmentMusic = new MusicFragment();
            tabFragments.add(fragmentMusic);

            fragmentMic = new MicFragment();
            tabFragments.add(fragmentMic);

            fragmentCamera = new CameraFragment();
            tabFragments.add(fragmentCamera);
        }
        addTab(tabFragments.size(), R.string.tab_name_colors, R.drawable.sel_img_tab_color, fragmentColor);


        addTab(tabFragments.size(), R.string.tab_name_dynamic, R.drawable.sel_img_tab_function, fragmentFunction);

        if (!isOnlyRemote()) {
            addTab(tabFragments.size(), R.string.tab_name_mic, R.drawable.sel_img_tab_mic, fragmentMic);


            addTab(tabFragments.size(), R.string.tab_name_music, R.drawable.sel_img_tab_music, fragmentMusic);

            addTab(tabFragments.size(), R.string.tab_name_camera, R.drawable.sel_img_tab_camera, fragmentCamera);
        }
    }

    /**
     * The second tab is a ColorTempFragment shown with the CCT label and icon, unlike the
     * CctFragment used by the RGB plus CCT and few-series sets.
     */
    private void setupRgbCctTabs() {
        Fragment fragmentColor;
        Fragment fragmentLight;
        Fragment fragmentFunction;
        Fragment fragmentMusic = null;
        Fragment fragmentMic = null;
        Fragment fragmentCamera = null;

        fragmentColor = new RgbDiyFragment();
        tabFragments.add(fragmentColor);

        fragmentLight = new ColorTempFragment();
        tabFragments.add(fragmentLight);

        fragmentFunction = new DynamicFragment();
        tabFragments.add(fragmentFunction);

        if (!isOnlyRemote()) {
            fragmentMusic = new MusicFragment();
            tabFragments.add(fragmentMusic);

            fragmentMic = new MicFragment();
            tabFragments.add(fragmentMic);

            fragmentCamera = new CameraFragment();
            tabFragments.add(fragmentCamera);
        }

        addTab(tabFragments.size(), R.string.tab_name_colors, R.drawable.sel_img_tab_color, fragmentColor);
        addTab(tabFragments.size(), R.string.tab_name_cct, R.drawable.sel_img_tab_cct, fragmentLight);

        addTab(tabFragments.size(), R.string.tab_name_dynamic, R.drawable.sel_img_tab_function, fragmentFunction);

        if (!isOnlyRemote()) {
            addTab(tabFragments.size(), R.string.tab_name_mic, R.drawable.sel_img_tab_mic, fragmentMic);


            addTab(tabFragments.size(), R.string.tab_name_music, R.drawable.sel_img_tab_music, fragmentMusic);

            addTab(tabFragments.size(), R.string.tab_name_camera, R.drawable.sel_img_tab_camera, fragmentCamera);
        }
    }

    /**
     * Uses the same fragment classes as other sets, an RgbwUnitizeFragment colour tab and a
     * ColorTempFragment second tab, but the second tab carries the night-light label and icon.
     */
    private void setupNightLightTabs() {
        Fragment fragmentColor;
        Fragment fragmentNight;
        Fragment fragmentFunction;
        Fragment fragmentMusic = null;
        Fragment fragmentMic = null;
        Fragment fragmentCamera = null;

        fragmentColor = new RgbwUnitizeFragment();
        tabFragments.add(fragmentColor);

        fragmentNight = new ColorTempFragment();
        tabFragments.add(fragmentNight);

        fragmentFunction = new DynamicFragment();
        tabFragments.add(fragmentFunction);

        if (!isOnlyRemote()) {
            fragmentMusic = new MusicFragment();
            tabFragments.add(fragmentMusic);

            fragmentMic = new MicFragment();
            tabFragments.add(fragmentMic);

            fragmentCamera = new CameraFragment();
            tabFragments.add(fragmentCamera);
        }

        addTab(tabFragments.size(), R.string.tab_name_colors, R.drawable.sel_img_tab_color, fragmentColor);
        addTab(tabFragments.size(), R.string.tab_name_nightlight, R.drawable.sel_img_tab_night, fragmentNight);
        addTab(tabFragments.size(), R.string.tab_name_dynamic, R.drawable.sel_img_tab_function, fragmentFunction);

        if (!isOnlyRemote()) {
            addTab(tabFragments.size(), R.string.tab_name_mic, R.drawable.sel_img_tab_mic, fragmentMic);
            addTab(tabFragments.size(), R.string.tab_name_music, R.drawable.sel_img_tab_music, fragmentMusic);
            addTab(tabFragments.size(), R.string.tab_name_camera, R.drawable.sel_img_tab_camera, fragmentCamera);
        }
    }

    /**
     * Adds a single cool tab and hides the tab strip, since a one-tab screen has nothing to switch
     * between.
     */
    private void initViews() {
        Fragment fragmentCool = new CoolFragment();
        tabFragments.add(fragmentCool);
        addTab(tabFragments.size(), R.string.tab_name_cool, R.drawable.sel_img_tab_c, fragmentCool);

        setTabLayoutVisible(false);
    }

    /**
     * Adds three white-only tabs: CCT, warm and cool. There are no colour, dynamic or media tabs
     * and no isOnlyRemote() check, so each addTab call receives 3.
     */
    private void hasBothDeviceTypes() {
        Fragment fragmentLight;
        Fragment fragmentWarm;
        Fragment fragmentCool;

        fragmentLight = new CctFragment();
        tabFragments.add(fragmentLight);

        fragmentWarm = new WarmFragment();
        tabFragments.add(fragmentWarm);

        fragmentCool = new CoolFragment();
        tabFragments.add(fragmentCool);

        addTab(tabFragments.size(), R.string.tab_name_cct, R.drawable.sel_img_tab_cct, fragmentLight);
        addTab(tabFragments.size(), R.string.tab_name_warm, R.drawable.sel_img_tab_ww, fragmentWarm);
        addTab(tabFragments.size(), R.string.tab_name_cool, R.drawable.sel_img_tab_cw, fragmentCool);
    }

    @Override
    protected void setupTabs(Bundle savedInstanceState) {
        // The list is recreated on every call, so fragments from an earlier setup are not carried
        // over.
        tabFragments = new ArrayList<>();
        // Each matching branch runs one setup routine. A device type that matches no branch leaves
        // the list empty and adds no tabs.
        int deviceType = getDeviceType();
        if (deviceType == 300
                || deviceType == 84
                || deviceType == 68) {
            setupNightLightTabs();
        } else if (deviceType == 4) {
            setupRgbwOnlyTabs();
        } else if (deviceType == 53) {
            setupRgbwFewSeriesTabs();
        } else if (deviceType == 301) {
            setupRgbDiyTabs();
        } else if (deviceType == 51) {
            setupRgbCctTabs();
        } else if (deviceType == 82) {
            hasBothDeviceTypes();
        } else if (deviceType == 33) {
            initViews();
        } else if (deviceType == 37) {
            // Type 37 defers to the wiring type. Value 1 gives the single cool tab, 2 the three
            // white tabs, 3 the RGB DIY set, 4 the warm set, and 5 or any other value the RGB plus
            // CCT set.
            switch (getWiringType()) {
                case 1:
                    initViews();
                    break;
                case 2:
                    hasBothDeviceTypes();
                    break;
                case 3:
                    setupRgbDiyTabs();
                    break;
                case 4:
                    setupWwTabs();
                    break;
                case 5:
                    setupRgbWwTabs();
                    break;
                default:
                    setupRgbWwTabs();
                    break;
            }
        } else if (deviceType == 161) {
            setupRgbBasicTabs();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the base command menu and sets the power icon from the current powerOn value.
        // Both findItem results are null-checked, so a menu missing either item is tolerated.
        getMenuInflater().inflate(R.menu.menu_command_base, menu);

        MenuItem menuItemPower = menu.findItem(R.id.menu_command_base_Switch);
        MenuItem menuItemTimer = menu.findItem(R.id.menu_command_base_Timer);
        if (menuItemPower != null) {
            if (powerOn) {
                menuItemPower.setIcon(R.drawable.icon_menu_power_on);
            } else {
                menuItemPower.setIcon(R.drawable.icon_menu_power_off);
            }
        }
        if (menuItemTimer != null) {
            // The timer item is hidden for device types 301, 300 and 302 and shown for every other
            // type.
            if (getDeviceType() == 301
                    || getDeviceType() == 300
                    || getDeviceType() == 302) {
                menuItemTimer.setVisible(false);
            } else {
                menuItemTimer.setVisible(true);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        int id = item.getItemId();
        // Home finishes the activity and returns true without asking the base class.
        if (id == android.R.id.home) {
            finish();
        } else {
            if (id == R.id.menu_command_base_Switch) {
                // powerOn still holds the old state here. The command sends its negation, the icon
                // is switched to match that new state, and only then is the flag flipped. Example:
                // with powerOn true, false is sent, the off icon is shown, and powerOn ends as
                // false.
                sendPower(!powerOn, true);
                if (powerOn) {
                    item.setIcon(R.drawable.icon_menu_power_off);
                } else {
                    item.setIcon(R.drawable.icon_menu_power_on);
                }
                powerOn = !powerOn;
            } else if (id == R.id.menu_command_base_Timer) {
                openTimerList();
            }
            // Every non-home item, including power and timer, is also passed to the base
            // implementation, and its return value becomes the result.
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void openTimerList() {
        // The timer list gets the title, device type, group MACs and wiring type under these extra
        // keys. It is started without expecting a result.
        Intent intent = new Intent(activity, ActivityCMDTimerList.class);
        intent.putExtra("DEVICE_TITLE", getDeviceTitle());
        intent.putExtra("DEVICE_TYPE", getDeviceType());
        intent.putExtra("GROUP_DEVICE_MAC", getGroupMacs());
        intent.putExtra("WIRING_TYPE", getWiringType());
        startActivity(intent);
    }
}
