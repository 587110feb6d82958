/*
 * Static helpers that link LedDeviceInfo objects from the communication layer to stored DeviceInfo
 * records and to scenes. A scene is a GroupInfo row plus GroupDevice link rows. Each call builds
 * fresh DAOs from the given context. Scene membership is kept only as links from a group id to a
 * device id, so deleting or rebuilding a scene goes through GroupDeviceDao as well as
 * GroupInfoDao.
 */
package com.welrerio.wifi.Data;

import android.content.Context;

import com.welrerio.wifi.COMM.Model.LedDeviceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DataManager {
    public static DeviceInfo findDeviceData(String deviceUniId, Context mContext) {
        DeviceInfoDao dao = new DeviceInfoDao(mContext);

        return dao.findDeviceInfo(deviceUniId);
    }

    private static DeviceInfo buildDeviceData(String uniId, LedDeviceInfo model) {
        DeviceInfo deviceData = new DeviceInfo();
        // Copies the name, type, unique id, model and version from the live device into a new
        // record.
        deviceData.setDeviceName(model.getDeviceName());
        deviceData.setDeviceType(model.getDeviceType());
        deviceData.setUniID(model.getUniqueId());
        deviceData.setModuleID(model.getModel());
        deviceData.setLedVersionNum(model.getVersion());
        return deviceData;
    }

    public static void deleteDeviceData(String deviceUniId, Context context) {
        DeviceInfoDao dao = new DeviceInfoDao(context);
        dao.deleteById(deviceUniId);
    }

    // 场景
    public static ArrayList<GroupInfo> getAllScenes(Context context) {
        GroupInfoDao dao = new GroupInfoDao(context);
        return dao.listGroups();
    }

    // 设备组名
    public static void saveDeviceGroup(LedDeviceInfo deviceInfo, String groupName, Context context) {
        DeviceInfoDao dao = new DeviceInfoDao(context);
        DeviceInfo deviceData = dao.findDeviceInfo(deviceInfo.getUniqueId());
        if (deviceData == null) {
            deviceData = new DeviceInfo();
            deviceData = buildDeviceData(deviceInfo.getUniqueId(), deviceInfo);
        }
        // The group name replaces the device name, whether the record was found or freshly built
        // from the live device.
        deviceData.setDeviceName(groupName);
        dao.save(deviceData);
    }

    public static void saveDeviceData(LedDeviceInfo info, Context mContext) {
        DeviceInfoDao dao = new DeviceInfoDao(mContext);
        DeviceInfo deviceData = dao.findDeviceInfo(info.getUniqueId());

        // A new device is stored with everything buildDeviceData copies. A known device keeps its
        // stored name, for example one set by saveDeviceGroup, and only its type, version and
        // model are refreshed.
        if (deviceData == null) {
            deviceData = new DeviceInfo();
            dao.save(buildDeviceData(info.getUniqueId(), info));
        } else {
            deviceData.setDeviceType(info.getDeviceType());
            deviceData.setLedVersionNum(info.getVersion());
            deviceData.setModuleID(info.getModel());
            dao.save(deviceData);
        }
    }

    // 删除场景
    public static void deleteScene(Context context, String id) {
        new GroupInfoDao(context).deleteById(id);
        // The scene row is deleted first, then all of its device links, so no links remain for the
        // deleted id.
        new GroupDeviceDao(context).deleteByGroup(id);
    }

    // 创建场景
    public static GroupInfo createScene(String sceneName, Context context) {
        GroupInfoDao dao = new GroupInfoDao(context);
        GroupInfo groupInfo = new GroupInfo();

        groupInfo.setUniID(UUID.randomUUID().toString());
        groupInfo.setGroupName(sceneName);
        groupInfo.setImageName("");
        groupInfo.setCreateDate(System.currentTimeMillis());

        dao.save(groupInfo);
        return groupInfo;
    }

    // 重置场景下的设备关系
    public static void replaceSceneDevices(Context context, GroupInfo scene) {
        GroupDeviceDao dao = new GroupDeviceDao(context);
        // Clears every existing link first, so afterwards only the devices in scene.getDevices()
        // are linked to the scene.
        dao.deleteByGroup(scene.getUniID());
        for (LedDeviceInfo deviceInfo : scene.getDevices()) {
            addDeviceToScene(context, deviceInfo, scene);
        }
    }

    // 添加设备到场景
    public static void addDeviceToScene(Context context, LedDeviceInfo device, GroupInfo gp) {
        GroupDeviceDao dao = new GroupDeviceDao(context);
        GroupDevice groupDevice = new GroupDevice();

        // The link id is the device id followed by the group id; for example "A1" and "G9" give
        // "A1G9". The same pair therefore always maps to the same key.
        groupDevice.setUniID(device.getUniqueId() + gp.getUniID());
        groupDevice.setDevUuid(device.getUniqueId());
        groupDevice.setGroupUuid(gp.getUniID());

        dao.save(groupDevice);
    }

    // 从场景中获取设备
    public static ArrayList<LedDeviceInfo> filterDevicesByGroup(Context context, String sceneUniId, List<LedDeviceInfo> devices) {
        ArrayList<LedDeviceInfo> result = new ArrayList<>();

        GroupDeviceDao gripDao = new GroupDeviceDao(context);
        List<String> deviceUniIds = gripDao.findDevUuidsByGroup(sceneUniId);

        // Keeps the group's link order and skips links whose device has no stored DeviceInfo. Only
        // devices present in the given list are returned, once per matching entry.
        for(String deviceUniId: deviceUniIds) {
            DeviceInfo deviceData = findDeviceData(deviceUniId, context);
            if (deviceData != null) {
                for (LedDeviceInfo info : devices) {
                    if (deviceData.getUniID().equals(info.getUniqueId())) {
                        result.add(info);
                    }
                }
            }
        }

        return result;
    }

    // 重命名
    public static void renameScene(GroupInfo scene, String newName, Context context) {
        GroupInfoDao dao = new GroupInfoDao(context);
        // Changes the caller's object in place before saving it.
        scene.setGroupName(newName);
        dao.save(scene);
    }
}
