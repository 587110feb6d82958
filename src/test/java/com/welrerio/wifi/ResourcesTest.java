package com.welrerio.wifi;

import static org.junit.Assert.assertTrue;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;

import com.flux.wifi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void mainListLayoutInflatesWithTheAppTheme() {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.ThemeDefault);
        View root = LayoutInflater.from(context).inflate(R.layout.fragment_main, null);

        assertTrue(root.findViewById(R.id.f_main_rootView) != null);
        assertTrue(root.findViewById(R.id.f_main_SwipeRefreshLayout) instanceof SwipeRefreshLayout);
        assertTrue(root.findViewById(R.id.f_main_expandableListView) instanceof ExpandableListView);
    }
}
