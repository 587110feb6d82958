/*
 * Runs the configurable main widget. Each instance gets open, close and settings buttons whose
 * intents carry its own widget id, plus an optional title stored under "WidgetName_" followed by
 * the id. WidgetManagerActivity saves that title, onUpdate reads it and onDeleted removes it, so
 * the key format must stay the same in all three places.
 */
package com.welrerio.wifi.Widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.flux.wifi.R;
import com.welrerio.wifi.Common.SettingsStore;

public class ExampleAppWidgetProvider extends AppWidgetProvider {
    /**
     * Uses the widget id as request code together with FLAG_CANCEL_CURRENT, so a rebuilt intent
     * replaces the old one for that widget only. The "appWidgetId" extra tells the activity which
     * widget to edit.
     */
    public static PendingIntent buildSettingsIntent(Context context, int widgetId) {
        Intent intent = new Intent();
        intent.setClass(context, WidgetManagerActivity2.class);
        intent.putExtra("appWidgetId", widgetId);
        return PendingIntent.getActivity(context, widgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static PendingIntent buildOpenIntent(Context context, int widgetId) {
        Intent intent = new Intent(context, MagicHomeService.class);
        intent.setAction("AppWidget.OPEN");
        intent.putExtra("WidgetId", widgetId);
        // the widget id is the request code so each widget gets its own PendingIntent
        return PendingIntent.getService(context, widgetId, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Follows the same scheme as the open intent. Only the action differs, which lets the service
     * tell the buttons apart while reading the id from "WidgetId".
     */
    public static PendingIntent buildCloseIntent(Context context, int widgetId) {
        Intent intent = new Intent(context, MagicHomeService.class);
        intent.setAction("AppWidget.CLOSE");
        intent.putExtra("WidgetId", widgetId);
        return PendingIntent.getService(context, widgetId, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
    }

    /**
     * Clears each deleted widget's stored title before the default handling, so no name for that
     * id is left in the store.
     */
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int widgetId : appWidgetIds) {
            SettingsStore.getInstance().removePreference("WidgetName_" + widgetId);
        }
        super.onDeleted(context, appWidgetIds);
    }

    public void onDisabled(Context context) {
    }

    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    /**
     * All three button bindings are rebuilt for each id on every update, because updateAppWidget
     * replaces the views whole. An empty stored title leaves the layout's default text in place.
     */
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int argInt : appWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout_main);
            remoteViews.setOnClickPendingIntent(R.id.widget_layout_main_btnClose, buildCloseIntent(context, argInt));
            remoteViews.setOnClickPendingIntent(R.id.widget_layout_main_btnOpen, buildOpenIntent(context, argInt));
            remoteViews.setOnClickPendingIntent(R.id.widget_layout_main_btnSet, buildSettingsIntent(context, argInt));

            String str = SettingsStore.getInstance().getString("WidgetName_" + argInt, "");
            if (!str.equals("")) {
                remoteViews.setTextViewText(R.id.widget_layout_main_tvMagicColor, str);
            }
            appWidgetManager.updateAppWidget(argInt, remoteViews);
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
