/*
 * Process-wide Application subclass. Its onCreate records device and package details in public
 * fields, publishes the instance through getInstance, stores the display density for
 * scaleByDensity and initializes SettingsStore from the default shared preferences. Statics read
 * before onCreate runs see instance as null and density as 1.5.
 */
package com.welrerio.wifi.Common;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

public class App extends Application {

    private static App instance = null;

    public static App getInstance() {
        return instance;
    }

    private static float density = 1.5f;

    public static void setDensity(float density) {
        App.density = density;
    }

    private static void setInstance(App app) {
        instance = app;
    }

    @Override
    public void onCreate() {
        model = Build.MODEL;

        osVersion = Build.VERSION.RELEASE;
        // If the package lookup throws, the exception is swallowed: the version fields keep "" and
        // 0, and packageName stays null.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersionName = packageInfo.versionName;
            appVersionCode = packageInfo.versionCode;
            packageName = packageInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        Logger.logDebug("Application onCreate");

        setInstance(this);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        setDensity(metrics.density);
        SettingsStore.initialize(PreferenceManager.getDefaultSharedPreferences(this));
        super.onCreate();
    }

    /**
     * Multiplies by the stored density: 10 at density 2.0 gives 20, or 15 before onCreate, while
     * the 1.5 default is still in place.
     */
    public static float scaleByDensity(float size) {
        return size * density;
    }

    @Override
    public void onTerminate() {
        // startLogging returns at once unless debugEnabled is true.
        DebugLogger.getInstance().startLogging();
        super.onTerminate();
    }

    public String packageName;

    public String osVersion = "";
    public String appVersionName = "";
    public int appVersionCode = 0;
    public String model;
}
