/*
 * Process-wide wrapper around one SharedPreferences. initialize creates the single instance under
 * a lock on the first call and ignores its argument on later calls; getInstance returns null until
 * then, and App.onCreate performs that call. Typed getters pass the caller's default through, and
 * each save or remove opens an editor and commits at once. Fixed keys cover the not-found counter,
 * its timestamp, the saved Wi-Fi info and the login check. Bitmaps live outside the preferences,
 * as PNG files named after the key in a directory the caller supplies.
 */
package com.welrerio.wifi.Common;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welrerio.wifi.Model.WifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import org.apache.commons.codec.binary.Base64;

public class SettingsStore {

    // ///////////////////////////////////////////////////////////////////
    // ///////////// Singleton Implementation ////////////////////
    // //////////////////////////////////////////////////////////////////
    public static SettingsStore getInstance() {
        return instance;
    }

    public static SettingsStore initialize(SharedPreferences preferences) {
        synchronized (lock) {
            if (SettingsStore.instance == null) {
                SettingsStore.instance = new SettingsStore();
                SettingsStore.instance.setPreferences(preferences);
            }
        }

        return SettingsStore.instance;
    }

    // ///////////////////////////////////////////////////////////////////
    // /////////// Instance Variables ////////////////////
    // //////////////////////////////////////////////////////////////////
    private static SettingsStore instance = null;

    private static Object lock = new Object();

    /**
     * Set once by initialize; every getter and save method dereferences it.
     */
    SharedPreferences preferences;

    // ///////////////////////////////////////////////////////////////////
    // ////////////// Instance Implementation ///////////////////
    // //////////////////////////////////////////////////////////////////

    private void setPreferences(SharedPreferences prefs) {
        this.preferences = prefs;
    }

    public float getFloat(String key, float def) {
        return this.preferences.getFloat(key, def);
    }

    public int getInt(String key, int def) {
        return this.preferences.getInt(key, def);
    }

    public long getLong(String key, long def) {
        return this.preferences.getLong(key, def);
    }

    public String getString(String key, String def) {
        return this.preferences.getString(key, def);
    }

    public boolean getBoolean(String key, boolean def) {
        return this.preferences.getBoolean(key, def);
    }

    /**
     * commit writes to storage before returning, so each save blocks the caller, and saving
     * several keys costs one write each.
     */
    public void saveInt(String key, int val) {
        Editor editor = this.preferences.edit();
        editor.putInt(key, val);
        editor.commit();
    }

    public void saveFloat(String key, float val) {
        Editor editor = this.preferences.edit();
        editor.putFloat(key, val);
        editor.commit();
    }

    public void saveString(String key, String val) {
        Editor editor = this.preferences.edit();
        editor.putString(key, val);
        editor.commit();
    }

    public void saveBoolean(String key, boolean val) {
        Editor editor = this.preferences.edit();
        editor.putBoolean(key, val);
        editor.commit();
    }

    public void saveLong(String key, long val) {
        Editor editor = this.preferences.edit();
        editor.putLong(key, val);
        editor.commit();
    }

    public void removePreference(String key) {
        Editor editor = this.preferences.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * Replaces any existing key.png and creates a missing directory first. I/O errors are printed,
     * not thrown, so the caller cannot tell whether the file was written.
     */
    public void saveBitmap(String key, Bitmap bmp, File filesDir) {
        if (bmp == null || filesDir == null)
            return;

        try {
            if (!filesDir.exists()) {
                filesDir.mkdirs();
            }
            File file = new File(filesDir, key + ".png");
            if (file.exists()) {
                file.delete();
            }
            FileOutputStream out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the object as Java serialization encoded in Base64 under RememberWifiInfo. WifiInfo
     * must be Serializable, and an IOException leaves the previously stored value in place.
     */
    public void saveWifiInfo(WifiInfo wifiInfo) {

        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        try {
            ObjectOutputStream objOut = new ObjectOutputStream(byteOut);
            objOut.writeObject(wifiInfo);
            String ret = new String(Base64.encodeBase64((byteOut.toByteArray())));

            Editor editor = this.preferences.edit();
            editor.putString("RememberWifiInfo", ret);
            editor.commit();
        } catch (IOException e) {
        }
        Logger.logDebug("存储成功");
    }

    /**
     * Reads key.png from filesDir; BitmapFactory gives null when that file is missing or cannot be
     * decoded.
     */
    public Bitmap loadBitmap(String key, File filesDir) {
        if (filesDir == null)
            return null;

        File file = new File(filesDir, key + ".png");
        String filePath = file.getAbsolutePath();
        Bitmap bmp = BitmapFactory.decodeFile(filePath);
        return bmp;
    }

    /**
     * Returns false when filesDir is null or the file delete does not succeed.
     */
    public boolean deleteBitmap(String key, File filesDir) {
        if (filesDir == null)
            return false;

        File file = new File(filesDir, key);
        return file.delete();
    }

    /**
     * Stored under RecentlyNotFound; getRecentlyNotFound reads it back with 0 as the default.
     */
    public void saveRecentlyNotFound(int recentlyNotFound) {
        Editor editor = this.preferences.edit();
        editor.putInt("RecentlyNotFound", recentlyNotFound);
        editor.commit();
    }

    public int getRecentlyNotFound() {
        return this.preferences.getInt("RecentlyNotFound", 0);
    }

    /**
     * Milliseconds stored under LastNotFoundTimeMillis; getLastNotFoundTime returns 0 until a
     * value is saved.
     */
    public void saveLastNotFoundTime(long lastTime) {
        Editor editor = this.preferences.edit();
        editor.putLong("LastNotFoundTimeMillis", lastTime);
        editor.commit();
    }

    /**
     * Counts as logged in only when both AccountUserID and AccountUserPwd hold non-empty strings;
     * a missing key reads as "" and so counts as logged out.
     */
    public boolean isLoggedIn() {
        String username = SettingsStore.getInstance().getString("AccountUserID", "");
        String password = SettingsStore.getInstance().getString("AccountUserPwd", "");

        return !"".equals(username) && !"".equals(password);
    }

    public long getLastNotFoundTime() {
        return this.preferences.getLong("LastNotFoundTimeMillis", 0);
    }
}
