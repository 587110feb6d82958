package com.welrerio.wifi;

import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.flux.wifi.R;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.Model.LedDeviceInfo;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Tabbed control screen: a toolbar, one page per tab that a subclass adds in setupTabs, and a tab
 * bar that switches them. While refresh is enabled, powerOn follows the devices' reported state.
 */
public abstract class ActivityTabBase extends ActivityCMDBase implements Observer {
    protected boolean powerOn;
    private boolean refreshEnabled = true;
    private TabLayout tabLayout;
    private ArrayList<Fragment> pages = new ArrayList<>();

    protected abstract void setupTabs(Bundle savedInstanceState);

    /**
     * Screens with a timer list open it here.
     */
    protected void openTimerList() {
    }

    /**
     * Pages follow the order of the addTab calls. The first argument, the number of fragments the
     * caller holds, is not needed for that.
     */
    protected void addTab(int count, @StringRes int title, @DrawableRes int icon, Fragment fragment) {
        pages.add(fragment);
        tabLayout.addTab(tabLayout.newTab().setText(title).setIcon(icon));
    }

    public boolean isOnlyRemote() {
        return getLocalDevices().isEmpty() && !getRemoteDevices().isEmpty();
    }

    public void setTabLayoutVisible(boolean visible) {
        tabLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Off while a screen streams colours (music), so state reports don't redraw the power button.
     * Sending is not affected.
     */
    public void setRefreshEnabled(boolean enabled) {
        refreshEnabled = enabled;
        if (enabled) {
            refreshPowerState();
        }
    }

    private void refreshPowerState() {
        LedDeviceInfo device = LedDeviceInfo.findAvailableDevice(getDevices());
        if (device != null && device.getState() != null && device.getState().isPowerOn() != powerOn) {
            powerOn = device.getState().isPowerOn();
            invalidateOptionsMenu();
        }
    }

    @Override
    public void update(Observable observable, Object arg) {
        if (refreshEnabled && arg == ConnectionManager.NotifyChangedType.NotifyChangedType_DeviceStateChanged) {
            refreshPowerState();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_base);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getDeviceTitle());
        setSupportActionBar(toolbar);

        tabLayout = (TabLayout) findViewById(R.id.a_tab_tabLayout);
        ViewPager viewPager = (ViewPager) findViewById(R.id.a_tab_viewPager);
        refreshPowerState();
        setupTabs(savedInstanceState);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pages.get(position);
            }

            @Override
            public int getCount() {
                return pages.size();
            }
        });
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));

        if (ConnectionManager.getInstance() != null) {
            ConnectionManager.getInstance().addObserver(this);
        }
    }

    @Override
    protected void onDestroy() {
        if (ConnectionManager.getInstance() != null) {
            ConnectionManager.getInstance().deleteObserver(this);
        }
        super.onDestroy();
    }
}
