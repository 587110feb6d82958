package com.welrerio.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.flux.wifi.R;
import com.welrerio.wifi.Common.SettingsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import standin.GeoNamesStandIn;

@RunWith(RobolectricTestRunner.class)
public class ActivityFindLocationTest {
    private final GeoNamesStandIn geoNames = new GeoNamesStandIn();
    private ActivityFindLocation activity;
    private ListView list;
    private TextView tips;

    @Before
    public void setUp() throws Exception {
        geoNames.start();
        SettingsStore.getInstance().saveString("GeoNamesServer", geoNames.getBaseUrl());
        activity = Robolectric.buildActivity(ActivityFindLocation.class).setup().get();
        list = activity.findViewById(R.id.a_find_location_listView);
        tips = activity.findViewById(R.id.a_find_location_tvFruitless);
    }

    @After
    public void tearDown() {
        geoNames.stop();
    }

    /** Types into the search field, lets the 800 ms pause pass and waits for the search's answer. */
    private void type(String text) throws InterruptedException {
        ((TextView) activity.findViewById(R.id.a_find_location_etSearch)).setText(text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        for (int i = 0; i < 60 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void searchListsMatchingCitiesAndReturnsThePickedOne() throws Exception {
        type("new");

        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Newark", ((TextView) row.findViewById(R.id.list_item_simple_text)).getText().toString());
        assertEquals(View.GONE, tips.getVisibility());

        shadowOf(list).performItemClick(1);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(40.73566, result.getDoubleExtra("Latitude", 0), 1e-6);
        assertEquals(-74.17237, result.getDoubleExtra("Longitude", 0), 1e-6);
        assertEquals("Newark(New Jersey)", result.getStringExtra("NearbyName"));
    }

    @Test
    public void blankSearchStartsNoSearch() throws Exception {
        type("   ");

        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.GONE, tips.getVisibility());
    }
}
