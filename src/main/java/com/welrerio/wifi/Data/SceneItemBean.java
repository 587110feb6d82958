/*
 * Parcelable record for a saved scene: id, name, creation time, a type that starts at -1, and a
 * thumbnail bitmap kept only in memory. The constructor that takes a name gives a new scene a
 * random UUID and the current time, while the no-argument one leaves the fields to the setters.
 * The thumbnail is loaded lazily from the external pictures directory and cached on the object. It
 * is not written to the parcel.
 */
package com.welrerio.wifi.Data;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.all.utils.BitmapUtils;
import com.welrerio.wifi.Common.SettingsStore;

import java.io.File;
import java.util.UUID;

public class SceneItemBean implements Parcelable {
    private String uniId;
    private String name;
    private long createTime;
    private int type = -1;
    private Bitmap thumbnail;

    public SceneItemBean() {
    }

    public SceneItemBean(String name) {
        this.uniId = UUID.randomUUID().toString();
        this.createTime = System.currentTimeMillis();
        this.name = name;
    }

    public Bitmap loadThumbnail(Context context) {
        // After the first successful load, the cached scaled bitmap is returned without touching
        // storage. A missing file leaves the cache empty, so the next call tries again.
        if (thumbnail != null) {
            return thumbnail;
        }

        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        Bitmap bitmap = SettingsStore.getInstance().loadBitmap(getUniId(), dir);
        if (bitmap != null) {
            // Stored bitmaps are passed through BitmapUtils.scaleBitmap with 200 by 200 before
            // caching.
            this.thumbnail = BitmapUtils.scaleBitmap(bitmap, 200f, 200f);
        }
        return thumbnail;
    }

    public String getUniId() {
        return uniId;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setUniId(String uniId) {
        this.uniId = uniId;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getCreateTime() {
        return this.createTime;
    }

    public int getType() {
        return this.type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "SceneItemBean [SceneUniId=" + this.uniId + ", SceneName="
                + this.name + "]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor's read order: uniId, name, createTime,
        // type.
        dest.writeString(this.uniId);
        dest.writeString(this.name);
        dest.writeLong(this.createTime);
        dest.writeInt(this.type);
    }

    protected SceneItemBean(Parcel in) {
        this.uniId = in.readString();
        this.name = in.readString();
        this.createTime = in.readLong();
        this.type = in.readInt();
    }

    public static final Parcelable.Creator<SceneItemBean> CREATOR = new Parcelable.Creator<SceneItemBean>() {
        @Override
        public SceneItemBean createFromParcel(Parcel source) {
            return new SceneItemBean(source);
        }

        @Override
        public SceneItemBean[] newArray(int size) {
            return new SceneItemBean[size];
        }
    };
}
