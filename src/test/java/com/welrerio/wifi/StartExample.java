/*
 * Starts four LedControllerStandIn controllers of different types, puts the phone on Wi-Fi "Home",
 * launches the main screen and prints its title and the text of every group and child row of its
 * expandable list. It asserts nothing: the runUntil result is ignored, so after 20 s it prints
 * whatever the screen shows, finished or not. The finally block tears down the activity and stops
 * every controller even if printing throws.
 */
package com.welrerio.wifi;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.flux.wifi.R;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.Model.LedDeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.LedControllerStandIn;

/**
 * The start (README "Start"): four controllers of the stand-in, the phone on Wi-Fi "Home", the
 * launcher screen started as the launcher does; prints what the screen shows once discovery ends.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        // Type types[i] goes to 127.0.3.(11 + i): 0x33 at .11 through 0xA1 at .14.
        int[] types = {0x33, 0x44, 0x52, 0xA1};
        LedControllerStandIn[] controllers = new LedControllerStandIn[types.length];
        for (int i = 0; i < types.length; i++) {
            controllers[i] = new LedControllerStandIn("127.0.3." + (11 + i), types[i]).start();
        }
        Phone.joinWifi("Home", "127.0.3.100");
        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class, new Intent(Intent.ACTION_MAIN)).setup();
        try {
            Phone.runUntil(20000, StartExample::discoveryEnded);
            ActivityMain activity = main.get();
            System.out.println("Title: " + activity.getSupportActionBar().getTitle());
            ExpandableListView list = activity.findViewById(R.id.f_main_expandableListView);
            ExpandableListAdapter adapter = list.getExpandableListAdapter();
            for (int g = 0; g < adapter.getGroupCount(); g++) {
                // Group views are asked for as expanded and child views as not last, which can
                // change how the adapter draws them.
                System.out.println(texts(adapter.getGroupView(g, true, null, list)));
                for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                    System.out.println("    " + texts(adapter.getChildView(g, c, false, null, list)));
                }
            }
        } finally {
            main.pause().stop().destroy();
            for (LedControllerStandIn controller : controllers) {
                controller.stop();
            }
        }
    }

    /**
     * Discovery counts as ended when local loading reports finished and every listed device has a
     * state. An empty list counts as ended as soon as loading finishes.
     */
    static boolean discoveryEnded() {
        ConnectionManager manager = ConnectionManager.getInstance();
        if (manager.getLocalLoadingStatus() != ConnectionManager.LocalLoadingStatus.LocalLoadingStatus_Finished) {
            return false;
        }
        for (LedDeviceInfo device : manager.getDeviceList()) {
            if (device.getState() == null) {
                return false;
            }
        }
        return true;
    }

    /** The shown texts of a row, joined with " | ". */
    static String texts(View view) {
        // Covers both INVISIBLE and GONE, so hidden labels never reach the output.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // Buttons are TextViews too, so their captions are included. Leaf views that are not
        // TextViews give "".
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder s = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String t = texts(((ViewGroup) view).getChildAt(i));
                if (!t.isEmpty()) {
                    // Depth-first and skipping empty parts: a row with visible "Lamp" and "On"
                    // labels and a hidden third label gives "Lamp | On".
                    s.append(s.length() > 0 ? " | " : "").append(t);
                }
            }
        }
        return s.toString();
    }
}
