package com.welrerio.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.flux.wifi.R;
import com.welrerio.wifi.Common.SettingsStore;
import com.welrerio.wifi.view.GuideView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.CloudStandIn;

/** From the launcher screen: theme, About and its update check, the drawer's pages, the first-run hint. */
@RunWith(RobolectricTestRunner.class)
public class DrawerPagesTest {
    private ActivityController<ActivityMain> main;
    private ActivityController<?> next;
    private CloudStandIn cloud;

    @Before
    public void startMainScreen() throws Exception {
        // The network must be joined before the main screen is built, because the screen reads it
        // on startup.
        Phone.joinWifi("Home", "127.0.11.100");
        main = Robolectric.buildActivity(ActivityMain.class, new Intent(Intent.ACTION_MAIN)).setup();
    }

    @After
    public void stop() {
        // The screen opened from the drawer is closed before the main screen that started it.
        if (next != null) {
            next.pause().stop().destroy();
        }
        main.pause().stop().destroy();
        if (cloud != null) {
            cloud.stop();
        }
    }

    private Intent drawer(int item) {
        NavigationView nav = main.get().findViewById(R.id.a_main_nav_view);
        nav.getMenu().performIdentifierAction(item, 0);
        // Returns null when the item shows a dialog instead of starting a screen, as the theme
        // item does.
        return shadowOf(main.get()).getNextStartedActivity();
    }

    private <T extends ActivityBase> T open(Class<T> screen, Intent intent) {
        // Fails early if the drawer item started a different screen than expected.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        next = controller;
        return controller.get();
    }

    @Test
    public void themePickedInTheDrawerIsTheOneTheNextScreenApplies() {
        drawer(R.id.menu_nav_main_theme);
        ListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.d_single_item_picker_ListView);
        // populateItems lays out the dialog's rows so that row 1, the second theme, can be
        // clicked.
        shadowOf(rows).populateItems();
        rows.getChildAt(1).findViewById(R.id.list_item_single_item_picker_radioButton).performClick();
        ActivityAbout about = open(ActivityAbout.class, drawer(R.id.menu_nav_main_about));
        TypedValue background = new TypedValue();
        about.getTheme().resolveAttribute(android.R.attr.windowBackground, background, true);
        // The next screen's window background must resolve to the dark colour, so the chosen theme
        // was stored and applied.
        assertEquals(R.color.dark_ActivityBackground, background.resourceId);
    }

    @Test
    public void aboutOffersANewerVersionAndSaysLatestOrNetworkError() throws Exception {
        cloud = new CloudStandIn(0);
        cloud.start();
        SettingsStore.getInstance().saveString("CloudServerUrl", cloud.getBaseUrl());
        ActivityAbout about = open(ActivityAbout.class, drawer(R.id.menu_nav_main_about));
        // Version name and build number of this test build.
        assertEquals("1.0 (Build 1)", ((TextView) about.findViewById(R.id.a_about_tvVer)).getText().toString());
        View check = about.findViewById(R.id.a_about_btnCheckUpdate);

        // A latest version of 2 is above build 1, so About must offer the update in an alert
        // dialog.
        cloud.setLatestVersion(2);
        check.performClick();
        assertTrue(Phone.runUntil(5000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        assertEquals(about.getString(R.string.has_app_version_new),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posted, which opens the download page in a browser
        // view intent.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_VIEW, shadowOf(about).getNextStartedActivity().getAction());

        // The same version as the build gives a toast saying the app is current.
        cloud.setLatestVersion(1);
        check.performClick();
        assertTrue(Phone.runUntil(5000, () -> about.getString(R.string.current_app_version_new).equals(ShadowToast.getTextOfLatestToast())));

        // With the server stopped, the request fails and the network-error toast must appear.
        cloud.stop();
        check.performClick();
        assertTrue(Phone.runUntil(5000, () -> about.getString(R.string.share_network_error).equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void drawerHelpOpensItsPageInActivityWebAndAlexaInTheBrowser() {
        ActivityWeb web = open(ActivityWeb.class, drawer(R.id.menu_nav_main_help));
        WebView view = web.findViewById(R.id.a_web_webView);
        assertEquals("https://lumio-support.example/support/solutions/9000107600", shadowOf(view).getLastLoadedUrl());

        Intent alexa = drawer(R.id.menu_nav_main_alexa);
        assertEquals(Intent.ACTION_VIEW, alexa.getAction());
        Uri page = alexa.getData();
        // The Alexa link must carry an eight-digit time parameter.
        assertTrue(page.getQueryParameter("time").matches("\\d{8}"));
    }

    @Test
    public void firstRunHintClosesAndStaysClosed() {
        GuideView hint = main.get().findViewById(R.id.a_main_guideView);
        assertEquals(View.VISIBLE, hint.getVisibility());
        // Child 1 is the hint's close control.
        hint.getChildAt(1).performClick();
        assertEquals(View.GONE, hint.getVisibility());
        main.pause().stop().destroy();
        // A fresh main screen must keep the hint hidden, so the dismissal was stored and did not
        // just hide the view.
        main = Robolectric.buildActivity(ActivityMain.class, new Intent(Intent.ACTION_MAIN)).setup();
        assertEquals(View.GONE, main.get().findViewById(R.id.a_main_guideView).getVisibility());
    }
}
