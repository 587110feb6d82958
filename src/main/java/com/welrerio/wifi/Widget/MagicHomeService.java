/*
 * Background service that turns widget button presses into power commands. onStartCommand maps
 * each intent action to one of three jobs: discovery, power for every module saved for the current
 * Wi-Fi network, or power for the devices bound to one widget. Power for all modules goes to each
 * module directly over TCP and also as one batch through sendCommandBatch. Widget power goes only
 * through the batch, and that widget's progress overlay shows until the reply arrives.
 */
package com.welrerio.wifi.Widget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.all.wifi.AccountPrefs;
import com.all.util.HexUtil;
import com.flux.wifi.R;
import com.welrerio.wifi.COMM.payload.CommandBuilder;
import com.welrerio.wifi.Data.NetworkModuleItem;
import com.welrerio.wifi.Data.NetworkModuleItemDao;
import com.welrerio.wifi.Data.WidgetConfigHelper;
import com.welrerio.wifi.WebService.ApiResponse;
import com.welrerio.wifi.WebService.FluxApi;
import com.welrerio.wifi.WebService.Models.SODataCommandItem;
import welrerio.wifi.library.command.AsyncCommandClient;

import java.util.ArrayList;
import java.util.List;

public class MagicHomeService extends Service {
    private void discoverDevices() {
        WidgetSyncManager.getInstance().refresh();
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Looks up the MAC addresses bound to this widget. An id of -1, which comes from a missing
     * extra, is passed on unchanged.
     */
    private void setWidgetPower(int widgetId, boolean power) {
        sendWidgetPowerCommand(WidgetConfigHelper.getMacAddresses(widgetId, MagicHomeService.this), power, widgetId);
    }

    /**
     * Shows a toast and stops when the account preferences report Wi-Fi off. Otherwise it takes
     * every module saved for the current SSID, gathers its MAC for the batch call and opens a
     * separate client to that module's IP on port 5577.
     */
    private void setAllPower(boolean power) {
        AccountPrefs accountPrefs = new AccountPrefs(this);
        if (!accountPrefs.isWifiEnabled()) {
            Toast.makeText(MagicHomeService.this, getString(R.string.Power_on_failed_WiFi_on), 0).show();
            return;
        }
        NetworkModuleItemDao modulesContext = new NetworkModuleItemDao(MagicHomeService.this);
        java.util.ArrayList<NetworkModuleItem> modules = modulesContext.listBySsid(accountPrefs.getSsid());
        java.util.ArrayList<String> macAddressList = new java.util.ArrayList<String>();
        for (NetworkModuleItem deviceModule : modules) {
            macAddressList.add(deviceModule.getMac());
            final byte[] instruction = CommandBuilder.buildPowerCommand(power, false);
            final AsyncCommandClient asyncCommandClient = new AsyncCommandClient(deviceModule.getIpAddress());
            // Sends the command and closes as soon as the connection is up. A failed connection is
            // ignored, so the batch call is the only other route to that device.
            asyncCommandClient.connectAsync(5577, new AsyncCommandClient.StateCallback() {
                public void onConnected(AsyncCommandClient client) {
                    client.send(instruction);
                    client.close();
                }

                public void onFailed(AsyncCommandClient client) {

                }
            });
        }
        sendPowerCommand(macAddressList, power);
    }

    /**
     * Uses partiallyUpdateAppWidget so that only the overlay's visibility changes and the button
     * bindings set by the provider stay in place.
     */
    private void setProgressVisible(int widgetId, boolean visible) {
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.widget_layout_main);
        if (visible) {
            remoteViews.setViewVisibility(R.id.widget_layout_main_ProgressLayout, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.widget_layout_main_ProgressLayout, View.GONE);
        }
        AppWidgetManager.getInstance(this).partiallyUpdateAppWidget(widgetId, remoteViews);
    }

    public void onCreate() {
    }

    public void onDestroy() {
    }

    /**
     * Builds one item per MAC, each with the same power command as hex text, and sends them all in
     * one batch. The reply is not acted on whether it succeeds or fails, and an empty list still
     * sends an empty batch.
     */
    public void sendPowerCommand(List<String> macAddressList, boolean argBoolean) {
        ArrayList<SODataCommandItem> soDataCommandItems = new ArrayList<SODataCommandItem>();
        byte[] commandByteArray = CommandBuilder.buildPowerCommand(argBoolean, false);
        for (String macAddress : macAddressList) {
            String hexString = HexUtil.toHex(commandByteArray);
            SODataCommandItem soDataCommandItem = new SODataCommandItem();
            soDataCommandItem.macAddress = macAddress;
            soDataCommandItem.hexData = hexString;
            soDataCommandItems.add(soDataCommandItem);
        }
        FluxApi.sendCommandBatch(MagicHomeService.this, soDataCommandItems ,new FluxApi.ResultCallback<String>() {
            @Override
            public void onResult(ApiResponse<String> response) {
                if (response.getErrorCode() == 0) {
                    return;
                }
            }
        });
    }

    /**
     * Builds the items the same way as sendPowerCommand. It also shows the widget's overlay before
     * the request and hides it in the callback on both success and failure, with a toast only on a
     * non-zero error code.
     */
    public void sendWidgetPowerCommand(List<String> macAddressList, boolean argBoolean, final int widgetId) {
        ArrayList<SODataCommandItem> soDataCommandItems = new ArrayList<SODataCommandItem>();
        byte[] commandByteArray = CommandBuilder.buildPowerCommand(argBoolean, false);
        for (String macAddress : macAddressList) {
            String hexString = HexUtil.toHex(commandByteArray);
            SODataCommandItem soDataCommandItem = new SODataCommandItem();
            soDataCommandItem.macAddress = macAddress;
            soDataCommandItem.hexData = hexString;
            soDataCommandItems.add(soDataCommandItem);
        }
        setProgressVisible(widgetId, true);
        FluxApi.sendCommandBatch(MagicHomeService.this, soDataCommandItems ,new FluxApi.ResultCallback<String>() {
            @Override
            public void onResult(ApiResponse<String> response) {
                if (response.getErrorCode() != 0) {
                    Toast.makeText(MagicHomeService.this, "2131231495," + response.getErrorMessage(), Toast.LENGTH_SHORT).show();
                }
                setProgressVisible(widgetId , false);
            }
        });
    }

    /**
     * Actions are compared without regard to case. The first three actions come from the small
     * widget and the activity and act on all devices. "AppWidget.OPEN" and "AppWidget.CLOSE" carry
     * a widget id. A null intent does nothing, and START_NOT_STICKY keeps the system from
     * recreating the service after it is killed.
     */
    public int onStartCommand(Intent intent, int flags , int startId) {
        if (intent != null) {
            String actionStr = intent.getAction();
            if (actionStr.equalsIgnoreCase("LEDWifiMagicHome.AppWidgetMain.OPEN")) {
                setAllPower(true);
            } else if (actionStr.equalsIgnoreCase("LEDWifiMagicHome.AppWidgetMain.CLOSE")) {
                setAllPower(false);
            } else if (actionStr.equalsIgnoreCase("LEDWifiMagicHome.AppWidgetMain.Discover")) {
                discoverDevices();
            } else if (actionStr.equalsIgnoreCase("AppWidget.OPEN")) {
                int widgetId = intent.getIntExtra("WidgetId", -1);
                setWidgetPower(widgetId, true);
            } else if (actionStr.equalsIgnoreCase("AppWidget.CLOSE")) {
                int widgetId = intent.getIntExtra("WidgetId", -1);
                setWidgetPower(widgetId, false);
            }
        }
        return Service.START_NOT_STICKY;
    }


}
