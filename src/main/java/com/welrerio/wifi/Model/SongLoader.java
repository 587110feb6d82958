/*
 * Reads the device's external audio library through MediaStore, sorted by title, and turns each
 * row into a DeviceSettings whose generic fields carry song data: title in remark, artist in
 * password, album in name, byte size in createTime, duration in updateTime, file path in note, and
 * display name without extension in ssid. stripExtension is the helper that trims that display
 * name.
 */
package com.welrerio.wifi.Model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;

public class SongLoader {
    public static ArrayList<DeviceSettings> songs = new ArrayList<DeviceSettings>();

    /**
     * Cuts at the last dot, so "live.set.mp3" becomes "live.set" and ".hidden" becomes an empty
     * string; a name with no dot, an empty string or null comes back unchanged.
     */
    public static String stripExtension(String filename) {
        if (filename != null && filename.length() > 0) {
            int i = filename.lastIndexOf('.');
            if (i > -1 && i < filename.length())
                filename = filename.substring(0, i);
        }

        return filename;
    }

    public static ArrayList<DeviceSettings> loadSongs(Context context) {

        // A fresh list per call, which stays empty when no resolver or no cursor is available.
        ArrayList<DeviceSettings> songs = new ArrayList<DeviceSettings>();
        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver != null) {
            String orderBy = MediaStore.Audio.Media.TITLE;
            Cursor cursor =
                    contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            null, null, null, orderBy);
            if (cursor != null) {
                try {
                int len = cursor.getCount();
                for (int i = 0; i < len; i++) {
                    cursor.moveToPosition(i);
                    DeviceSettings ds = new DeviceSettings();
                    String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    String singer = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    // MediaStore marks a missing artist with the literal "<unknown>", which is
                    // swapped here for a readable label.
                    if ("<unknown>".equals(singer)) {
                        singer = "Unknown Artist";
                    }
                    String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                    long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE));
                    long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    String filename = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
                    filename = stripExtension(filename);

                    ds.setRemark(title);
                    ds.setPassword(singer);
                    ds.setName(album);
                    ds.setCreateTime(size);
                    ds.setUpdateTime(duration);
                    ds.setNote(path);
                    ds.setSsid(filename);
                    songs.add(ds);
                }
                } finally {
                    // Closing in finally releases the cursor even if a column read throws partway
                    // through the loop.
                    cursor.close();
                }
            }
        }
        return songs;
    }
}
