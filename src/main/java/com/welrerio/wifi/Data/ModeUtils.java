/*
 * Static helpers over the mode, scene and device tables. They build new records with random UUIDs,
 * combine parent rows with their child rows, and keep related tables in step when deleting. A
 * custom mode is stored as a CustomMode row plus ModeColorItem rows whose master id is the mode's
 * uniId, so loading and deleting go through both DAOs. A scene item also owns a picture file and
 * SceneDeviceDetail rows, and deleteSceneItem removes all of them together. Library DeviceModel
 * objects are merged into NetworkModuleItem rows by MAC and SSID.
 */
package com.welrerio.wifi.Data;

import android.content.Context;
import android.graphics.Color;
import android.os.Environment;

import com.flux.wifi.R;
import com.welrerio.wifi.COMM.Model.LedDeviceInfo;
import com.welrerio.wifi.Common.SettingsStore;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.WebService.Models.SODeviceNameInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

import welrerio.wifi.library.model.DeviceModel;

public class ModeUtils {
    /**
     * Run-mode type values; createDefaultMode starts a mode at MODE_FIRST.
     */
    public static int MODE_FIRST = 0;
    public static int MODE_SECOND = 1;
    public static int MODE_THIRD = 2;
    public static int MODE_FOURTH = 3;

    /**
     * value becomes the item number that CustomMode.findItemByIndex matches, and modeUniId links
     * the item to its mode.
     */
    public static ModeColorItem createColorItem(int color, int value, String modeUniId) {
        ModeColorItem item = new ModeColorItem();

        item.setUniID(UUID.randomUUID().toString());
        item.setColorInt(color);
        item.setItemNo(value);
        item.setMasterUniID(modeUniId);

        return item;
    }

    public static NetworkModuleItem fromLibraryModel(DeviceModel model) {
        // Copies only the IP, MAC and model. The caller supplies the SSID and a unique id, as
        // syncLibraryModels does.
        NetworkModuleItem item = new NetworkModuleItem();
        item.setIpAddress(model.getIp());
        item.setMac(model.getMacAddress());
        item.setModuleID(model.getModel());
        return item;
    }

    public static SceneDeviceDetail findDeviceScene(Context context, String sceneUniId, String deviceUniId) {
        return new SceneDeviceDetailDao(context).findBySceneAndDevice(sceneUniId, deviceUniId);
    }

    public static ListValueItem findListValueItem(int b, Context context) {
        // Rebuilds the full list on every call and returns the first entry whose code equals b, or
        // null if none does. For example, 0x25 gives the entry labeled by java_Mode_01.
        for (ListValueItem item : getListValueItems(context)) {
            if (item.value == b)
                return item;
        }

        return null;
    }

    public static ArrayList<ListValueItem> getListValueItems(Context context) {
        // Builds twenty entries with consecutive codes from 0x25 to 0x38, in code order, each
        // paired with a string resource read from the context.
        ArrayList<ListValueItem> result = new ArrayList<>();

        result.add(new ListValueItem((byte) 0x25, context.getString(R.string.java_Mode_01)));
        result.add(new ListValueItem((byte) 0x26, context.getString(R.string.java_Mode_02)));
        result.add(new ListValueItem((byte) 0x27, context.getString(R.string.java_Mode_03)));
        result.add(new ListValueItem((byte) 0x28, context.getString(R.string.java_Mode_04)));
        result.add(new ListValueItem((byte) 0x29, context.getString(R.string.java_Mode_05)));
        result.add(new ListValueItem((byte) 0x2A, context.getString(R.string.java_Mode_06)));
        result.add(new ListValueItem((byte) 0x2B, context.getString(R.string.java_Mode_07)));
        result.add(new ListValueItem((byte) 0x2C, context.getString(R.string.java_Mode_08)));
        result.add(new ListValueItem((byte) 0x2D, context.getString(R.string.java_Mode_09)));
        result.add(new ListValueItem((byte) 0x2E, context.getString(R.string.java_Mode_10)));
        result.add(new ListValueItem((byte) 0x2F, context.getString(R.string.java_Mode_11)));
        result.add(new ListValueItem((byte) 0x30, context.getString(R.string.java_Mode_12)));
        result.add(new ListValueItem((byte) 0x31, context.getString(R.string.java_Mode_13)));
        result.add(new ListValueItem((byte) 0x32, context.getString(R.string.java_Mode_14)));
        result.add(new ListValueItem((byte) 0x33, context.getString(R.string.java_Mode_15)));
        result.add(new ListValueItem((byte) 0x34, context.getString(R.string.java_Mode_16)));
        result.add(new ListValueItem((byte) 0x35, context.getString(R.string.java_Mode_17)));
        result.add(new ListValueItem((byte) 0x36, context.getString(R.string.java_Mode_18)));
        result.add(new ListValueItem((byte) 0x37, context.getString(R.string.java_Mode_19)));
        result.add(new ListValueItem((byte) 0x38, context.getString(R.string.java_Mode_20)));

        return result;
    }

    public static void deleteDeviceScenes(Context context, String sceneUniId, LedDeviceInfo device) {
        new SceneDeviceDetailDao(context).deleteBySceneAndDevice(sceneUniId, device.getUniqueId());
    }

    public static void deleteSceneItem(Context context, SceneItemBean item) {
        new SceneItemDao(context).deleteById(item.getUniId());
        // The picture is stored under the item's uniId plus ".png" in the app's external pictures
        // directory. The scene's SceneDeviceDetail rows are removed after it.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        SettingsStore.getInstance().deleteBitmap(item.getUniId() + ".png", dir);

        deleteSceneDevices(context, item.getUniId());
    }

    public static void saveDeviceScene(Context context, SceneDeviceDetail detail) {
        new SceneDeviceDetailDao(context).save(detail);
    }

    public static void syncLibraryModels(Context context, Collection<DeviceModel> models, String ssid) {
        NetworkModuleItemDao dao = new NetworkModuleItemDao(context);
        ArrayList<NetworkModuleItem> needSaveItems = new ArrayList<>();

        for (DeviceModel model : models) {
            // Existing rows are matched on MAC within the given SSID, so the same module seen on
            // two networks gets two rows.
            NetworkModuleItem foundItem = dao.findByMacAndSsid(model.getMacAddress(), ssid);
            if (foundItem == null) {
                // New items are only collected here and are written together by saveAll at the
                // end. Two models with the same MAC in one call therefore both miss the lookup and
                // are both added.
                NetworkModuleItem item = fromLibraryModel(model);
                item.setSsid(ssid);
                item.setUniID(UUID.randomUUID().toString());
                needSaveItems.add(item);
            } else {
                // A known module keeps its id and SSID and only takes its current model and IP,
                // and it is saved at once.
                foundItem.setModuleID(model.getModel());
                foundItem.setIpAddress(model.getIp());
                dao.save(foundItem);
            }
        }

        dao.saveAll(needSaveItems);
    }

    public static void saveDeviceName(Context context, String macAddress, String name) {
        WaitUploadDevNameDao dao = new WaitUploadDevNameDao(context);
        // Records a MAC and name pair in the pending table that getAllDeviceNames reads and
        // clearDeviceNames empties.
        SODeviceNameInfo value = new SODeviceNameInfo();
        value.macAddress = macAddress;
        value.deviceName = name;
        dao.save(value);
    }

    public static void saveSceneItem(Context context, SceneItemBean item) {
        new SceneItemDao(context).save(item);
    }

    public static CustomMode loadCustomMode(Context context, String uniId) {
        CustomModeDao modeDao = new CustomModeDao(context);
        ModeColorItemDao itemDao = new ModeColorItemDao(context);

        CustomMode mode = modeDao.findByUniId(uniId);

        // If no mode is stored, this returns null without querying the item table.
        if (mode == null)
            return null;

        // Items are looked up with the mode's uniId as their master id.
        mode.setItems(itemDao.listItemsByMaster(mode.getUniId()));

        return mode;
    }

    public static CustomMode createDefaultMode(String name) {
        // The default mode exists only in memory until it is saved. It gets a fresh id, speed 20,
        // MODE_FIRST, and red, green, blue and white items numbered 1 to 4.
        CustomMode m = new CustomMode();
        m.setUniId(UUID.randomUUID().toString());
        m.setSpeed(20);
        m.setRunModeType(ModeUtils.MODE_FIRST);
        m.setItemName(name);
        ArrayList<ModeColorItem> items = new ArrayList<>();
        items.add(ModeUtils.createColorItem(Color.RED, 1, m.getUniId()));
        items.add(ModeUtils.createColorItem(Color.GREEN, 2, m.getUniId()));
        items.add(ModeUtils.createColorItem(Color.BLUE, 3, m.getUniId()));
        items.add(ModeUtils.createColorItem(Color.WHITE, 4, m.getUniId()));
        m.setItems(items);
        return m;
    }

    public static ArrayList<CustomMode> getAllCustomModes(Context context) {
        CustomModeDao modeDao = new CustomModeDao(context);
        ModeColorItemDao itemDao = new ModeColorItemDao(context);

        ArrayList<CustomMode> modes = modeDao.findAll();
        // Issues one item query per mode to attach its colors.
        for (CustomMode m : modes) {
            m.setItems(itemDao.listItemsByMaster(m.getUniId()));
        }

        return modes;
    }

    public static void deleteCustomMode(Context context, String uniId) {
        CustomModeDao modeDao = new CustomModeDao(context);
        ModeColorItemDao itemDao = new ModeColorItemDao(context);

        // The mode row is deleted first, then every color item whose master id is the mode's id.
        modeDao.deleteById(uniId);
        itemDao.deleteByMaster(uniId);
    }

    public static ArrayList<SODeviceNameInfo> getAllDeviceNames(Context context) {
        return new WaitUploadDevNameDao(context).getAll();
    }

    public static ArrayList<SceneItemBean> getAllSceneItems(Context context) {
        return new SceneItemDao(context).getAll();
    }

    public static ArrayList<String> getSceneNames(Context context, String sceneUniId) {
        // Returns the device unique id of each SceneDeviceDetail row for the scene, in query
        // order, rather than display names.
        ArrayList<SceneDeviceDetail> list = new SceneDeviceDetailDao(context).findByScene(sceneUniId);
        ArrayList<String> result = new ArrayList<>();
        for (SceneDeviceDetail item : list) {
            result.add(item.getDeviceUniId());
        }

        return result;
    }

    public static void deleteSceneDevices(Context context, String sceneUniId) {
        new SceneDeviceDetailDao(context).deleteByScene(sceneUniId);
    }

    public static void clearDeviceNames(Context context) {
        new WaitUploadDevNameDao(context).clear();
    }
}
