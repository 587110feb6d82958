/*
 * Checks that device groups made through DataManager and scenes made through ModeUtils survive a
 * save and a read back under Robolectric, so that what the main screen stores is what it later
 * shows. Devices are first stored with saveDeviceData, and groups then link to them by id. Each
 * test builds its records, reads them back and compares them, changes or deletes them, and then
 * checks that nothing of them is left: group membership, scene device details and the scene's
 * picture file.
 */
package com.welrerio.wifi.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.welrerio.wifi.COMM.Model.LedDeviceInfo;
import com.welrerio.wifi.Common.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Groups and scenes saved as the main screen saves them, read back as it reads them. */
@RunWith(RobolectricTestRunner.class)
public class GroupsAndScenesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Saves the device before returning it, so group membership links refer to a device that is
     * already stored.
     */
    private LedDeviceInfo device(String mac, String name) {
        LedDeviceInfo device = new LedDeviceInfo();
        device.setUniqueId(mac);
        device.setDeviceName(name);
        DataManager.saveDeviceData(device, context);
        return device;
    }

    @Test
    public void groupComesBackWithItsDevicesAndCreateTime() {
        LedDeviceInfo kitchen = device("B4E842000001", "Kitchen");
        LedDeviceInfo hall = device("B4E842000002", "Hall");
        // Stands for the devices currently found on the network; filterDevicesByGroup keeps only
        // the group's members, so hall must be left out at first.
        List<LedDeviceInfo> online = Arrays.asList(kitchen, hall);

        GroupInfo created = DataManager.createScene("Downstairs", context);
        DataManager.addDeviceToScene(context, kitchen, created);

        ArrayList<GroupInfo> groups = DataManager.getAllScenes(context);
        assertEquals(1, groups.size());
        GroupInfo group = groups.get(0);
        assertEquals("Downstairs", group.getGroupName());
        // Compares against the value held by the object createScene returned, so a create date
        // rewritten on save or read would fail here.
        assertEquals(created.getCreateDate(), group.getCreateDate());
        assertEquals(Collections.singletonList(kitchen),
                DataManager.filterDevicesByGroup(context, group.getUniID(), online));

        // replaceSceneDevices swaps the whole member list, so after it kitchen must be gone and
        // hall must be the only member.
        group.setDevices(new ArrayList<>(Collections.singletonList(hall)));
        DataManager.replaceSceneDevices(context, group);
        assertEquals(Collections.singletonList(hall),
                DataManager.filterDevicesByGroup(context, group.getUniID(), online));

        // Deleting by id must drop both the group record and its membership links; the second
        // check below catches links left behind.
        DataManager.deleteScene(context, group.getUniID());
        assertTrue(DataManager.getAllScenes(context).isEmpty());
        assertTrue(DataManager.filterDevicesByGroup(context, group.getUniID(), online).isEmpty());
    }

    @Test
    public void sceneComesBackWithItsDeviceDetailsAndIsDeletedWithItsPicture() {
        SceneItemBean created = new SceneItemBean("Evening");
        ModeUtils.saveSceneItem(context, created);
        SceneDeviceDetail detail = new SceneDeviceDetail();
        detail.setUniId("detail-1");
        detail.setSceneUniId(created.getUniId());
        detail.setDeviceUniId("B4E842000001");
        // Three different values, so a warm and cool brightness swapped in storage would show up
        // in the checks below.
        detail.setColorType(4);
        detail.setWarmBrightness(200);
        detail.setCoolBrightness(55);
        ModeUtils.saveDeviceScene(context, detail);
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // The bitmap is written as the scene id plus ".png" in the pictures folder; checking that
        // it exists now lets the final assertFalse prove that deleteSceneItem removed it.
        SettingsStore.getInstance().saveBitmap(created.getUniId(),
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), dir);
        File picture = new File(dir, created.getUniId() + ".png");
        assertTrue(picture.exists());

        ArrayList<SceneItemBean> scenes = ModeUtils.getAllSceneItems(context);
        assertEquals(1, scenes.size());
        SceneItemBean scene = scenes.get(0);
        assertEquals("Evening", scene.getName());
        assertEquals(created.getCreateTime(), scene.getCreateTime());
        // getSceneNames returns the device ids recorded for the scene, here the single detail
        // saved above.
        assertEquals(Collections.singletonList("B4E842000001"), ModeUtils.getSceneNames(context, scene.getUniId()));
        SceneDeviceDetail read = ModeUtils.findDeviceScene(context, scene.getUniId(), "B4E842000001");
        assertEquals(4, read.getColorType());
        assertEquals(200, read.getWarmBrightness());
        assertEquals(55, read.getCoolBrightness());

        ModeUtils.deleteSceneItem(context, scene);
        assertTrue(ModeUtils.getAllSceneItems(context).isEmpty());
        assertTrue(ModeUtils.getSceneNames(context, scene.getUniId()).isEmpty());
        assertFalse(picture.exists());
    }
}
