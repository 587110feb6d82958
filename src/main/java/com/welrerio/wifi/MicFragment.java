/*
 * Runs a microphone-reactive screen: while the page is visible and its view exists, it requests
 * the record-audio permission, binds RecordService, and receives level callbacks that animate a
 * circle and send colors to the device. Two flags, viewCreated and visibleToUser, handle call
 * order. Either setUserVisibleHint or onViewCreated may come first, and whichever arrives second
 * starts the microphone. Hiding the page or destroying the view unbinds the service and turns
 * auto-reconnect off. A sensitivity bar is restored from SettingsStore, forwarded live to the
 * bound service, and saved on release.
 */
package com.welrerio.wifi;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.all.util.ColorUtils;
import com.all.view.CircleView;
import com.flux.wifi.R;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Common.Logger;
import com.welrerio.wifi.Common.SettingsStore;
import com.welrerio.wifi.Record.RecordService;

public class MicFragment extends BaseFragment {

    private TextView noteText;
    private SeekBar correctionBar;
    private CircleView circleView;
    /**
     * Set in startMic before binding and cleared in closeMic. onPause checks it to tell whether
     * the microphone was started.
     */
    private ServiceConnection micConnection;
    /**
     * Null until the service connects. Sensitivity changes made before then are picked up in
     * onServiceConnected from the bar.
     */
    private RecordService.RecordBinder micBinder;
    /**
     * Both flags must be true before the microphone starts; each one is set by a different
     * lifecycle callback.
     */
    private boolean viewCreated = false;
    private boolean visibleToUser = false;


    /**
     * Tears down in order: auto-reconnect off, binder dropped, service unbound, then the tab
     * activity told to disconnect on stop again. Because micConnection is nulled, later calls skip
     * the unbind.
     */
    private void closeMic() {
        Logger.logDebug("FragmentMic close");
        ConnectionManager.getInstance().setAutoReconnect(false);
        if(micBinder != null) {
            micBinder = null;
        }
        if (micConnection != null) {
            activity.unbindService(micConnection);
            micConnection = null;
        }
        if(getTabActivity() != null) {
            getTabActivity().setDisconnectOnStop(true);
        }
    }

    /**
     * On API 23 and above the permission is checked at runtime. If granted, startMic runs
     * directly; otherwise a request with code 110 is made and answered in
     * onRequestPermissionsResult. Older versions start directly.
     */
    @TargetApi(23)
    private void requestMicPermission() {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            String[] permissions = new String[]{ Manifest.permission.RECORD_AUDIO };
            if(activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)!= PackageManager.PERMISSION_GRANTED) {
                requestPermissions(permissions, 110);
            } else {
                startMic();
            }
        } else {
            startMic();
        }
    }

    /**
     * Turns auto-reconnect on, shows the note, and binds RecordService with BIND_AUTO_CREATE. The
     * connection object is reused across calls, so closeMic unbinds the same one.
     */
    private void startMic() {
        Logger.logDebug("FragmentMic initPlay");
        ConnectionManager cm = ConnectionManager.getInstance();
        cm.setAutoReconnect(true);
        noteText.setText(getString(R.string.mic_note));
        Intent intent = new Intent(activity, RecordService.class);
        if (micConnection == null) {
            micConnection = new MicServiceConnection();
        }
        activity.bindService(intent, micConnection, Service.BIND_AUTO_CREATE);
    }

    /**
     * Skips any color whose red, green or blue component equals one of six listed values; for
     * example, 0x88 in the green channel is skipped. Other colors are rebuilt from their three
     * channels with Color.rgb, so they are sent opaque: 0x80112233 goes out as rgb(0x11, 0x22,
     * 0x33).
     */
    private void applyColor(int color, float light) {
        // 含有以下分量值的颜色不发送
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        if((r==0xdd || g==0xdd || b==0xdd) || (r==0xcc || g==0xcc || b==0xcc)
        || (r==0xbb || g==0xbb || b==0xbb) || (r==0x99 || g==0x99 || b==0x99)
        || (r==0x88 || g==0x88 || b==0x88) || (r==0x56 || g==0x56 || b==0x56)){
            return;
        }
        if(getTabActivity() != null) {
            getTabActivity().sendPreset(Color.rgb(r, g, b));
        }
    }

    /**
     * Runs for each level reported by the service. The level goes through mapRange with 0.36 as
     * the lower output bound. Above 0.36 the circle is shown and sized; otherwise it still gets
     * the level but is hidden. Every callback also tries to send the color.
     */
    private RecordService.LevelListener micCallback = new RecordService.LevelListener() {
        @Override
        public void onLevelChanged(int color, float level) {
            float f = ColorUtils.mapRange(0.0f, 1.0f, 0.36f, 0.9f, level);
            if (f > 0.36f) {
                circleView.setVisibility(View.VISIBLE);
                circleView.setLevel(f, color);
            }else if (!(f > 0.36f)) {
                circleView.setLevel(f, color);
                circleView.setVisibility(View.INVISIBLE);
            }
            applyColor(color, f);
        }
    };

    private void initViews(View root){
        noteText = (TextView) root.findViewById(R.id.f_mic_tvNote);
        correctionBar = (SeekBar) root.findViewById(R.id.f_mic_seekBarCorrection);
        circleView = (CircleView) root.findViewById(R.id.f_mic_CircleView);

        // A stored value of -1 means nothing was saved, so the bar keeps its layout default.
        int savedCorrection = SettingsStore.getInstance().getInt("MicphoneCorrection", -1);
        if(savedCorrection != -1){
            correctionBar.setProgress(savedCorrection);
        }
        correctionBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // While bound, sensitivity reaches the service on every step.
                if(micBinder != null){
                    micBinder.setSensitivity(progress);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saved only on release, not on each progress step.
                SettingsStore.getInstance().saveInt("MicphoneCorrection", seekBar.getProgress());
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mic, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 121 is the return from the app details screen opened below. The permission is
        // checked again, and the microphone starts only if it is now granted.
        if (requestCode == 121){
            // 在用户打开 "App设置" 并回来后时... 检查权限的赋予状态...
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                if(activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)== PackageManager.PERMISSION_GRANTED) {
                    startMic();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 110 matches requestMicPermission. A grant starts the microphone. A denial with no
        // rationale to show opens a dialog offering the app's settings page, while a denial that
        // still allows a rationale does nothing.
        if (requestCode == 110) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startMic();
            }else if(!shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                // 没有得到授权，并且不弹提示，说明是"点击了拒绝并不再提示"
                String title = getString(R.string.permission_apply);
                String message = getString(R.string.apply_permission_message);
                activity.showConfirmDialog(title, message, new ActivityBase.ConfirmListener() {
                    @Override
                    public void onConfirm(boolean sure) {
                        if(sure){
                            // A package: URI makes the settings screen open on this app's details.
                            Uri uri = Uri.parse("package:" + App.getInstance().packageName);
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
                            MicFragment.this.startActivityForResult(intent, 121);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        // Set before the visibility check, so a later setUserVisibleHint(true) also starts the
        // microphone.
        viewCreated = true;
        if(visibleToUser) {
            requestMicPermission();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Logger.logTagged("aaa","setUserVisibleHint");
        // Hiding always closes the microphone. Showing starts it only once the view exists;
        // otherwise onViewCreated starts it.
        visibleToUser = isVisibleToUser;
        if(!isVisibleToUser) {
            closeMic();
        }else {
            if(viewCreated) {
                requestMicPermission();
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Disconnect-on-stop is turned off only when a connection was made; closeMic turns it back
        // on.
        if(micConnection!=null) {
            getTabActivity().setDisconnectOnStop(false);
        }
    }

    @Override
    public void onDestroyView() {
        // Cleared first, so a visibility change after teardown does not request the microphone
        // again.
        viewCreated = false;
        closeMic();
        super.onDestroyView();
    }

    class MicServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder != null) {
                // The binder is cast to RecordBinder, so the service must return that type. The
                // level listener is attached and the bar's current progress is applied as
                // sensitivity.
                micBinder = (RecordService.RecordBinder) binder;
                if (micCallback != null) {
                    micBinder.setLevelListener(micCallback);
                }
                micBinder.setSensitivity(correctionBar.getProgress());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }
}
