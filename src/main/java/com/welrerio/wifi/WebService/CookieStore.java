/*
 * Mirrors every cookie between a HashMap and the SharedPreferences file "Cookies", both under the
 * same domain+path+name key. The constructor rebuilds the map from the file. add writes through to
 * both stores. getCookies returns the unexpired cookies that match a URL, and prunes expired ones
 * from both stores as it scans. Both public methods are synchronized, so the map and the file
 * change together under one lock.
 */
package com.welrerio.wifi.WebService;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * The cookies of AsyncRequest's cookie jar, kept in memory and in the SharedPreferences file
 * "Cookies" so the cloud session outlives the process. Expired cookies are dropped.
 */
public class CookieStore {

    private final SharedPreferences preferences;
    /** Keyed by domain + path + ";" + name, so a cookie set again replaces the old one. */
    private final Map<String, Cookie> cookies = new HashMap<>();

    public CookieStore(Context context) {
        preferences = context.getSharedPreferences("Cookies", Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            String key = entry.getKey();
            // The host is the key up to its first '/', which is where the cookie's path begins.
            // The http scheme is there only so Cookie.parse has a URL; entries it returns null for
            // are skipped.
            HttpUrl url = new HttpUrl.Builder().scheme("http").host(key.substring(0, key.indexOf('/'))).build();
            Cookie cookie = Cookie.parse(url, (String) entry.getValue());
            if (cookie != null) {
                cookies.put(key, cookie);
            }
        }
    }

    public synchronized List<Cookie> getCookies(HttpUrl url) {
        List<Cookie> result = new ArrayList<>();
        Iterator<Map.Entry<String, Cookie>> it = cookies.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Cookie> entry = it.next();
            // Expired entries are removed through the iterator, so the map can change during the
            // loop, and their keys are dropped from the file too.
            if (entry.getValue().expiresAt() < System.currentTimeMillis()) {
                it.remove();
                preferences.edit().remove(entry.getKey()).apply();
            } else if (entry.getValue().matches(url)) {
                result.add(entry.getValue());
            }
        }
        return result;
    }

    public synchronized void add(HttpUrl url, Cookie cookie) {
        String key = cookie.domain() + cookie.path() + ";" + cookie.name();
        // A cookie whose expiry is already past is how a server deletes one, so the stored copy is
        // removed instead of saved.
        if (cookie.expiresAt() < System.currentTimeMillis()) {
            cookies.remove(key);
            preferences.edit().remove(key).apply();
        } else {
            cookies.put(key, cookie);
            preferences.edit().putString(key, cookie.toString()).apply();
        }
    }
}
