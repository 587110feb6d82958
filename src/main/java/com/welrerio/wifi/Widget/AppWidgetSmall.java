/*
 * Runs a small home-screen widget with open and close buttons that start the service with fixed
 * actions acting on all devices. Every update also asks the service to run discovery, and removing
 * the last instance stops the service. The intents carry no widget id, so every instance behaves
 * the same.
 */
package com.welrerio.wifi.Widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.flux.wifi.R;

public class AppWidgetSmall extends AppWidgetProvider {
    /**
     * Both button intents use request code 0 but differ in action, so the system keeps them as
     * separate pending intents rather than merging them.
     */
    private PendingIntent buildOpenIntent(Context context) {
        Intent intent = new Intent(context, MagicHomeService.class);
        intent.setAction("LEDWifiMagicHome.AppWidgetMain.OPEN");
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    private PendingIntent buildCloseIntent(Context context) {
        Intent intent = new Intent(context, MagicHomeService.class);
        intent.setAction("LEDWifiMagicHome.AppWidgetMain.CLOSE");
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Runs only when the last instance of this widget is removed. Stopping the service here ends
     * the work that onUpdate started.
     */
    public void onDisabled(Context context) {
        super.onDisabled(context);
        Intent serviceIntent = new Intent(context, MagicHomeService.class);
        context.stopService(serviceIntent);
    }

    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    /**
     * One RemoteViews is applied to every id at once, because the buttons are identical for each
     * instance. The discover action is sent on every update, not just the first.
     */
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout_small);
        remoteViews.setOnClickPendingIntent(R.id.widget_layout_small_btnOpen, buildOpenIntent(context));
        remoteViews.setOnClickPendingIntent(R.id.widget_layout_small_btnClose, buildCloseIntent(context));
        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
        Intent serviceIntent = new Intent(context, MagicHomeService.class);
        serviceIntent.setAction("LEDWifiMagicHome.AppWidgetMain.Discover");

        context.startService(serviceIntent);
    }
}
