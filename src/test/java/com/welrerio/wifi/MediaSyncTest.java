/*
 * Drives the control screen's Music, Mic and Camera tabs with Robolectric's media shadows and
 * checks the colour the controller then reports over the network. openScreen starts the controller
 * and the main screen, then builds the control activity from the intent the row tap started.
 * microphone feeds a square wave and binds a created RecordService. The music tests register a
 * media-store provider and a song the player shadow knows. The amplitude field is written by the
 * test thread and read on the audio reading thread, hence volatile. Teardown destroys the screen
 * and recorder only if they were made, then stops the controller.
 */
package com.welrerio.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.flux.wifi.R;
import com.welrerio.wifi.COMM.payload.DeviceQueryHelper;
import com.welrerio.wifi.Record.RecordService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import standin.LedControllerStandIn;

/**
 * From the launcher: the controller's row opens its control screen, then the Music,
 * Mic or Camera tab turns what the phone's media shadows deliver into a colour on the controller.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaSyncTest.ShadowVisualizerRange.class)
public class MediaSyncTest {
    /**
     * This path must match both the provider's _data column and the media info the player shadow
     * is given.
     */
    private static final String SONG = "/sdcard/Music/song.mp3";
    private final LedControllerStandIn controller = new LedControllerStandIn("127.0.5.21", 0x33);
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<ActivityTabForRGB> screen;
    private ServiceController<RecordService> recorder;
    private volatile int amplitude = 200;

    /** Robolectric's Visualizer shadow lacks the static capture-size range the code reads. */
    @Implements(Visualizer.class)
    public static class ShadowVisualizerRange extends ShadowVisualizer {
        @Implementation
        protected static int[] getCaptureSizeRange() {
            // A fixed range returned for the static call.
            return new int[]{128, 1024};
        }
    }

    @After
    public void tearDown() throws Exception {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        if (recorder != null) {
            recorder.unbind().destroy();
        }
        Phone.stopControllers(controller);
    }

    /** Launcher screen, discovery, a tap on the controller's row: its control screen. */
    private ActivityTabForRGB openScreen() throws Exception {
        controller.start();
        ActivityMain main = Phone.startMain("127.0.5.100", controller).get();
        main.findViewById(R.id.list_item_main_devices_itemLayout).performClick();
        // The row tap starts the control screen for a result, and that intent builds the activity.
        screen = Robolectric.buildActivity(ActivityTabForRGB.class, shadowOf(main).getNextStartedActivityForResult().intent).setup();
        return screen.get();
    }

    private void selectTab(int tabName) {
        TabLayout tabs = screen.get().findViewById(R.id.a_tab_tabLayout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Tabs are matched by their shown text against the string resource, so no tab index is
            // needed; idling afterwards runs the selection's fragment work.
            if (app.getString(tabName).equals(tabs.getTabAt(i).getText())) {
                tabs.getTabAt(i).select();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View v, int id) {
        // Depth-first search returning the first shown view with the id; hidden views are skipped
        // because pages of other tabs can hold views with the same id.
        if (v.getId() == id && v.isShown()) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private <T extends Fragment> T fragment(Class<T> type) {
        for (Fragment f : screen.get().getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    private int controllerColor() {
        return DeviceQueryHelper.queryDeviceState(controller.getIp(), 2500).getValue().getColor();
    }

    private int controllerLevel() {
        int c = controllerColor();
        // The largest channel, so a colour of any hue compares with 255 for full and below 25 for
        // dim.
        return Math.max(Color.red(c), Math.max(Color.green(c), Color.blue(c)));
    }

    /** The microphone: buffers of a square wave at the test's amplitude, at about real-time pace. */
    private void microphone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    // Samples alternate between plus and minus amplitude, so each one has
                    // magnitude amplitude.
                    data[offset + i] = (short) (i % 2 == 0 ? amplitude : -amplitude);
                }
                try {
                    // The 20 ms pause paces reading at about real time; an interrupt ends the read
                    // with 0 samples.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
        // Robolectric binds without creating the service: the phone's side is played here.
        Intent intent = new Intent(app, RecordService.class);
        recorder = Robolectric.buildService(RecordService.class, intent).create();
        // From here on, a bindService to RecordService receives the binder of the service just
        // created.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RecordService.class), recorder.get().onBind(intent));
    }

    private void loudThenQuiet() throws Exception {
        // Amplitude 8000 must drive the level to 255, and 200 must bring it under 25.
        amplitude = 8000;
        assertTrue("a loud sample lights the controller fully", Phone.runUntil(5000, () -> controllerLevel() == 255));
        amplitude = 200;
        assertTrue("a quiet one dims it", Phone.runUntil(5000, () -> controllerLevel() < 25));
    }

    @Test
    public void micLevelSetsTheControllersBrightness() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        openScreen();
        microphone();
        selectTab(R.string.tab_name_mic);
        loudThenQuiet();
    }

    @Test
    public void refusedMicPermissionLeadsToAppSettingsAndStartsOnReturn() throws Exception {
        ActivityTabForRGB tab = openScreen();
        microphone();
        selectTab(R.string.tab_name_mic);
        ShadowActivity.PermissionsRequest request = shadowOf(tab).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        // Denial is reported directly, and the screen is expected to show a dialog leading to
        // settings.
        tab.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});

        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.apply_permission_message), shadowOf(confirm).getMessage().toString());
        // Cleared so the next started activity is the one the dialog's button starts.
        shadowOf(tab).clearNextStartedActivities();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(tab).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        // The settings page is for this app's own package.
        assertEquals(Uri.parse("package:com.welrerio.wifi"), settings.intent.getData());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Permission is granted before the result comes back, so recording can start when the
        // screen handles the return.
        shadowOf(tab).receiveResult(settings.intent, 0, null);
        loudThenQuiet();
    }

    private ActivityTabForRGB musicScreenWithASong() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Column names of the audio table, and one song row whose _data matches SONG.
        final MatrixCursor songs = new MatrixCursor(new String[]{"title", "artist", "album", "_size", "duration", "_data", "_display_name"});
        songs.addRow(new Object[]{"Song", "Band", "Album", 1000L, 60000L, SONG, "song.mp3"});
        // Registered under the media authority, so media-store queries reach this provider.
        ShadowContentResolver.registerProviderInternal("media", new MediaStoreProvider(songs));
        // The song lasts 60000 ms and prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(60000, 0));
        return openScreen();
    }

    /** Select music, tick the song in the list, confirm: it plays. */
    private void pickTheSong(ActivityTabForRGB tab) throws Exception {
        find(tab.getWindow().getDecorView(), R.id.f_music_btnSelectMusic).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView list = picker.findViewById(R.id.dialog_music_list_lstView);
        assertTrue(Phone.runUntil(3000, () -> list.getAdapter().getCount() == 1));
        // Lays out the list so its first row exists as a child to click.
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.uc_music_item_checkBox1).performClick();
        picker.findViewById(R.id.dialog_music_list_Confirm).performClick();
        assertTrue("playing: Stop shows", find(tab.getWindow().getDecorView(), R.id.f_music_btnStop) != null);
    }

    @Test
    public void songStillPlaysWhenTheMicrophoneIsRefusedOnALaterVisit() throws Exception {
        ActivityTabForRGB tab = musicScreenWithASong();
        selectTab(R.string.tab_name_music);
        // Leaving the tab and coming back makes Music ask for the microphone again, now denied;
        // the dialog is then declined.
        selectTab(R.string.tab_name_camera);
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        selectTab(R.string.tab_name_music);
        ShadowActivity.PermissionsRequest request = shadowOf(tab).getLastRequestedPermission();
        tab.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pickTheSong(tab);
    }

    @Test
    public void pickedSongPlaysAndItsLevelColourReachesTheController() throws Exception {
        ActivityTabForRGB tab = musicScreenWithASong();
        selectTab(R.string.tab_name_music);
        pickTheSong(tab);

        MusicFragment music = fragment(MusicFragment.class);
        assertEquals("song", ((TextView) find(tab.getWindow().getDecorView(), R.id.f_music_tvMusicName)).getText().toString());
        // The fragment's private visualizer is reached by reflection so its shadow can be fed a
        // waveform.
        ShadowVisualizer visualizer = Shadow.extract(ReflectionHelpers.getField(music, "visualizer"));
        visualizer.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] waveform) {
                Arrays.fill(waveform, (byte) 8);
                return Visualizer.SUCCESS;
            }
        });
        visualizer.triggerDataCapture();
        // 8² + 8² = 128: half brightness in the Normal mode.
        assertTrue(Phone.runUntil(5000, () -> controllerLevel() == 128));
    }

    @Test
    public void centrePixelOfThePreviewIsSentWhilePicking() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // A back-facing camera at index 0 gives the fragment a camera to open.
        ShadowCamera.addCameraInfo(0, back);
        ActivityTabForRGB tab = openScreen();
        selectTab(R.string.tab_name_camera);
        CameraFragment cameraPage = fragment(CameraFragment.class);
        // A surface change of 640×480 starts the preview.
        shadowOf((SurfaceView) ReflectionHelpers.getField(cameraPage, "surfaceView")).getFakeSurfaceHolder().emitSurfaceChanged(0, 640, 480);
        Camera camera = ReflectionHelpers.getField(cameraPage, "camera");
        // A touch down on the colour-pick button starts picking before any frame arrives.
        find(tab.getWindow().getDecorView(), R.id.f_camera_btnColorPix).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));

        // NV21 frame: blue (Y 41, U 240, V 110) with a red square (Y 81, U 90, V 240) in its centre.
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        byte[] frame = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean centre = Math.abs(x - w / 2) < 16 && Math.abs(y - h / 2) < 16;
                frame[y * w + x] = (byte) (centre ? 81 : 41);
                // Chroma follows the luma plane as one interleaved V,U pair for each 2×2 block, at
                // row y/2 and the even x. For x 5, y 3 in 640×480 this is 307200 + 640 + 4 =
                // 307844.
                int uv = w * h + (y / 2) * w + (x & ~1);
                frame[uv] = (byte) (centre ? 240 : 110);
                frame[uv + 1] = (byte) (centre ? 90 : 240);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        // The sent colour must be mostly red with almost no blue.
        assertTrue(Phone.runUntil(5000, () -> Color.red(controllerColor()) > 240 && Color.blue(controllerColor()) < 16));
    }

    /** The phone's media store: its audio table holds the given rows. */
    static class MediaStoreProvider extends ContentProvider {
        private final Cursor rows;

        MediaStoreProvider(Cursor rows) {
            this.rows = rows;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only the external audio table returns the rows; any other path gets null.
            return uri.getPath().startsWith("/external/audio/media") ? rows : null;
        }

        /**
         * Writes and type lookups are not used by these tests and do nothing.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
