/*
 * Checks that WidgetConfigHelper keeps a separate set of device MACs for each home-screen widget
 * id. A MAC bound twice to one widget is read back once, and deleting one widget leaves the
 * others' bindings in place.
 */
package com.welrerio.wifi.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class WidgetConfigHelperTest {

    @Test
    public void boundDevicesAreReadBackOncePerWidgetUntilTheWidgetIsDeleted() {
        Context context = RuntimeEnvironment.getApplication();
        WidgetConfigHelper.bindMacs(7, Arrays.asList("B4E842000001", "B4E842000002"), context);
        // Binds a MAC that widget 7 already holds, so the reads below must show it only once.
        WidgetConfigHelper.bindMacs(7, Arrays.asList("B4E842000001"), context);
        WidgetConfigHelper.bindMacs(8, Arrays.asList("B4E842000003"), context);

        assertEquals(new HashSet<>(Arrays.asList("B4E842000001", "B4E842000002")),
                new HashSet<>(WidgetConfigHelper.getMacAddresses(7, context)));
        // The set comparison above would hide a duplicate, so the list size is checked on its own.
        assertEquals(2, WidgetConfigHelper.getMacAddresses(7, context).size());

        WidgetConfigHelper.deleteWidget(7, context);
        assertTrue(WidgetConfigHelper.getMacAddresses(7, context).isEmpty());
        // Widget 8 was bound in between and must be untouched by the deletion of widget 7.
        assertEquals(Arrays.asList("B4E842000003"), WidgetConfigHelper.getMacAddresses(8, context));
    }
}
