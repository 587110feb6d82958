/*
 * Plays a user-picked list of audio files and turns the playback's waveform into light colors sent
 * through the tab activity. Once the view exists and the screen is visible, the audio-permission
 * step calls initPlayer, which builds a MediaPlayer, attaches a Visualizer to its session when
 * permission was granted, and starts a timer that picks a random palette color at a mode-dependent
 * interval. Each waveform capture becomes a 0..255 level, which the checked mode shapes into a
 * brightness before applyColor sends it with sendPreset. Hiding the screen or destroying the view
 * calls stopPlayback, which releases the player, visualizer and timer.
 */
package com.welrerio.wifi;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.all.util.ColorUtils;
import com.all.view.CircleView;
import com.flux.wifi.R;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Common.Logger;
import com.welrerio.wifi.Model.DeviceSettings;
import com.welrerio.wifi.UserControl.MusicListDialog;
import com.welrerio.wifi.view.SegmentedRadioGroup;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class MusicFragment extends BaseFragment {
    /**
     * viewCreated and visibleToUser together gate requestAudioPermission: whichever of
     * onViewCreated or setUserVisibleHint(true) happens second triggers it.
     */
    private boolean viewCreated = false;
    private boolean visibleToUser = false;
    /**
     * Set by the permission step; setupVisualizer builds a Visualizer only while this is true, so
     * without the permission music plays but no colors are sent.
     */
    private boolean audioPermissionGranted = false;
    private MediaPlayer mediaPlayer;
    /**
     * Filled only by the music picker. An index greater than size - 1 means nothing is selected;
     * for an empty list, index 0 is greater than -1.
     */
    ArrayList<DeviceSettings> playlist = new ArrayList<>();
    private int currentTrackIndex = 0;
    /**
     * Millisecond position saved on pause. Play resumes from it when it is above 0; next,
     * previous, a new pick and stopPlayback reset it to 0.
     */
    int playbackPosition = 0;
    private Visualizer visualizer;

    // خرائط الألوان لتطبيقها
    private final int[] visualizerColors = {
            Color.rgb(0xFF, 0x0, 0x0), Color.rgb(0x0, 0xFF, 0x0), Color.rgb(0x0, 0x0, 0xFF),
            Color.rgb(0xFF, 0xFF, 0x0), Color.rgb(0x0, 0xFF, 0xFF), Color.rgb(0xFF, 0x0, 0xFF),
            Color.rgb(0xFF, 0x80, 0x0), Color.rgb(0x80, 0x0, 0xFF), Color.rgb(0x0, 0xFF, 0x80),
            Color.rgb(0xFF, 0x0, 0x80), Color.rgb(0x0, 0x80, 0xFF), Color.rgb(0x80, 0xFF, 0x0)
    };

    /**
     * Captures whose level differs from this by less than 10 are dropped and do not update it.
     */
    private int lastLevel = 0; // لتخزين آخر مستوى صوتي للمقارنة

    /**
     * Shared by all five buttons and dispatched by view id. Play, next and previous first check
     * the index against the playlist, so with an empty list they only show a toast.
     */
    View.OnClickListener btnOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.f_music_btnPlay) {
                if (currentTrackIndex > playlist.size() - 1) {
                    Toast.makeText(activity, getString(R.string.music_select), Toast.LENGTH_SHORT).show();
                } else {
                    // A saved position means the track was paused mid-way, so it resumes in place
                    // instead of reloading the file from the start.
                    if (playbackPosition > 0) {
                        seekAndPlay(playbackPosition);
                    } else {
                        playTrack(playlist.get(currentTrackIndex));
                    }
                    updateUi();
                }
            } else if (view.getId() == R.id.f_music_btnStop) {
                // The position is read before pausing so that play can later seek back to it;
                // disabling the visualizer stops captures, so no colors go out while paused.
                playbackPosition = mediaPlayer.getCurrentPosition();
                mediaPlayer.pause();
                if (visualizer != null) {
                    visualizer.setEnabled(false); // إلغاء تفعيل الفيجوأليزر عند الإيقاف المؤقت
                }
                updateUi();
            } else if (view.getId() == R.id.f_music_btnNext) {
                if (currentTrackIndex > playlist.size() - 1) {
                    Toast.makeText(activity, getString(R.string.music_select), Toast.LENGTH_SHORT).show();
                } else {
                    playNext();
                    updateUi();
                }
            } else if (view.getId() == R.id.f_music_btnPrev) {
                if (currentTrackIndex > playlist.size() - 1) {
                    Toast.makeText(activity, getString(R.string.music_select), Toast.LENGTH_SHORT).show();
                } else {
                    playPrevious();
                    updateUi();
                }
            } else if (view.getId() == R.id.f_music_btnSelectMusic) {
                // Opening the picker goes through the storage permission; the picker opens at once
                // when permission is already held, or later from the result for request code 1.
                requestStoragePermission();
            }
        }
    };

    /**
     * Request code 1 routes the answer to the storage branch of onRequestPermissionsResult;
     * returning here keeps the picker closed until that answer arrives.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(permissions, 1);
                return;
            }
        }
        showMusicPicker();
    }

    /**
     * The picked list replaces the playlist. An empty pick still clears the list but leaves the
     * index, the position and any playing track unchanged.
     */
    private void showMusicPicker() {
        MusicListDialog dialog = new MusicListDialog(activity, new MusicListDialog.OnSongsPickedListener() {
            @Override
            public void onSongsPicked(ArrayList<DeviceSettings> deviceSettings) {
                playlist.clear();
                playlist.addAll(deviceSettings);

                if (playlist.size() > 0) {
                    currentTrackIndex = 0;
                    playbackPosition = 0;
                    playTrack(playlist.get(currentTrackIndex));
                    updateUi();
                }
            }
        });
        dialog.show();
    }

    /**
     * Request code 110 routes the answer to the audio branch. When permission is already held or
     * the API is below 23, initPlayer runs at once; otherwise it runs from the result callback
     * whether or not permission was granted.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestAudioPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = {Manifest.permission.RECORD_AUDIO};

            if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(permissions, 110);
            } else {
                audioPermissionGranted = true;
                initPlayer();
            }
        } else {
            audioPermissionGranted = true;
            initPlayer();
        }
    }

    /**
     * Uses only the first two bytes of the capture: the sum of their squares, truncated to a byte.
     * Bytes 10 and 5 give 125; bytes 20 and 10 give 500, which becomes 244 once the caller masks
     * it with 0xff.
     */
    private byte computeLevel(byte[] bytes) {
        int[] levels = new int[1];
        for (int i = 0; i < 1; i++) {
            levels[i] = bytes[i * 2] * bytes[i * 2] + bytes[i * 2 + 1] * bytes[i * 2 + 1];
        }
        return (byte) levels[0];
    }

    /**
     * reset returns the player to idle so it can take a new data source; prepare runs
     * synchronously before start. The completion listener moves to the next track and wraps at the
     * end, so the list loops. If any step throws, the exception is caught and nothing is shown.
     */
    private void playTrack(DeviceSettings deviceSettings) {
        try {
            if (visualizer != null) {
                visualizer.setEnabled(true); // تفعيل الفيجوأليزر عند بدء التشغيل
            }
            mediaPlayer.reset();
            mediaPlayer.setDataSource(deviceSettings.getNote());
            mediaPlayer.prepare();
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    playNext();
                    updateUi();
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Runs each time the screen becomes visible after the audio permission step. Its color timer
     * matches the mode currently checked in the selector.
     */
    private void initPlayer() {
        Logger.logDebug("FragmentMusic initPlay");
        ConnectionManager.getInstance().setAutoReconnect(true);
        // The visualizer attaches to this player's audio session id, so the player must exist
        // before setupVisualizer runs.
        mediaPlayer = new MediaPlayer();
        setupVisualizer();
        // The timer's first pick has no delay, so randomColor is set before captures begin.
        startModeColorTimer(modeGroup.getCheckedRadioButtonId());
    }

    private void setupVisualizer() {
        if (audioPermissionGranted) {
            visualizer = new Visualizer(mediaPlayer.getAudioSessionId());
            // Capture size is the largest in the supported range and the rate is half the maximum;
            // waveform capture is on and FFT is off, so only onWaveFormDataCapture gets data.
            visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                @Override
                public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int i) {
                    int level = computeLevel(bytes) & 0xff;
                    // With lastLevel 120, a new level of 125 is ignored and 131 passes.
                    if (Math.abs(lastLevel - level) < 10) return; // تقليل الضوضاء
                    lastLevel = level;
                    circleView.setLevel(lastLevel / 255f, randomColor);
                    float brightness;
                    // Rock turns levels below 100 dark and lifts 100 to 149 to 30, about 0.12;
                    // Jazz maps 0..255 onto about 0.1..0.9, Classical onto 0.2..0.8, and Normal or
                    // any other mode is linear. A level of 128 in Classical gives 0.2 + 0.502 *
                    // 0.6, about 0.50.
                    if (modeGroup.getCheckedRadioButtonId() == R.id.f_music_rdbtnRock) {
                        if (level < 100) level = 0;
                        else if (level < 150) level = 30; // القيم بين 100 و150 تصبح 30
                        brightness = level / 255f;
                    } else if (modeGroup.getCheckedRadioButtonId() == R.id.f_music_rdbtnJazz) {
                        brightness = 0.1f + (level / 255f) * 0.79999995f; // منطقة لينة
                    } else if (modeGroup.getCheckedRadioButtonId() == R.id.f_music_rdbtnClassical) {
                        brightness = 0.2f + (level / 255f) * 0.6f; // منطقة لينة
                    } else {
                        brightness = level / 255f;
                    }

                    // The hue comes from the timer's current pick, and the mode-shaped brightness
                    // scales it.
                    int color = ColorUtils.applyBrightness(randomColor, brightness);
                    applyColor(color, (int) (brightness * 255));
                }

                @Override
                public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int i) {
                }
            }, Visualizer.getMaxCaptureRate() / 2, true, false);
        }
    }

    /**
     * Exactly one of play and stop is visible, chosen by whether the player is playing; the track
     * name comes from getSsid of the current entry and is left unchanged when the list is empty.
     */
    private void updateUi() {
        if (mediaPlayer.isPlaying()) {
            playButton.setVisibility(View.GONE);
            stopButton.setVisibility(View.VISIBLE);
        } else {
            playButton.setVisibility(View.VISIBLE);
            stopButton.setVisibility(View.GONE);
        }
        if (currentTrackIndex <= playlist.size() - 1) {
            DeviceSettings currentSetting = playlist.get(currentTrackIndex);
            musicNameText.setText(currentSetting.getSsid());
        }
    }

    /**
     * Wraps forward: with 3 tracks, index 2 becomes 3 and then 0.
     */
    private void playNext() {
        currentTrackIndex++;
        if (currentTrackIndex >= playlist.size()) {
            currentTrackIndex = 0;
        }
        playbackPosition = 0;
        playTrack(playlist.get(currentTrackIndex));
    }

    /**
     * Wraps backward: index 0 goes to the last entry, size - 1.
     */
    private void playPrevious() {
        if (currentTrackIndex >= 1) {
            currentTrackIndex--;
        } else {
            currentTrackIndex = playlist.size() - 1;
        }
        playbackPosition = 0;
        playTrack(playlist.get(currentTrackIndex));
    }

    /**
     * A color is sent only if none of its red, green or blue channels equals any listed value:
     * (255, 0, 0) is sent, while a color whose green is 204 is dropped. Sending is skipped when
     * getTabActivity returns null.
     */
    private void applyColor(int color, int level) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        // تجاهل الألوان التي تحتوي قنواتها على قيم معينة
        if (red != 221 && green != 221 && blue != 221 &&
                red != 204 && green != 204 && blue != 204 &&
                red != 187 && green != 187 && blue != 187 &&
                red != 153 && green != 153 && blue != 153 &&
                red != 136 && green != 136 && blue != 136 &&
                red != 86 && green != 86 && blue != 86) {
            if (getTabActivity() != null) {
                getTabActivity().sendPreset(Color.rgb(red, green, blue));
            }
        }
    }

    private ImageView playButton, stopButton;
    private SegmentedRadioGroup modeGroup;
    private TextView musicNameText;
    private CircleView circleView;

    /**
     * Normal is checked before the change listener is attached, so this first check starts no
     * timer; the first timer comes from initPlayer.
     */
    private void bindViews(View view) {
        playButton = (ImageView) view.findViewById(R.id.f_music_btnPlay);
        stopButton = (ImageView) view.findViewById(R.id.f_music_btnStop);
        ImageView nextButton = (ImageView) view.findViewById(R.id.f_music_btnNext);
        ImageView prevButton = (ImageView) view.findViewById(R.id.f_music_btnPrev);
        Button selectMusicButton = (Button) view.findViewById(R.id.f_music_btnSelectMusic);
        circleView = (CircleView) view.findViewById(R.id.f_music_circleView1);
        modeGroup = (SegmentedRadioGroup) view.findViewById(R.id.f_music_segment_Group);
        modeGroup.check(R.id.f_music_rdbtnNormal);
        musicNameText = (TextView) view.findViewById(R.id.f_music_tvMusicName);

        playButton.setOnClickListener(btnOnClick);
        stopButton.setOnClickListener(btnOnClick);
        nextButton.setOnClickListener(btnOnClick);
        prevButton.setOnClickListener(btnOnClick);
        selectMusicButton.setOnClickListener(btnOnClick);

        modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                startModeColorTimer(checkedId);
            }
        });
    }

    /**
     * Interval in seconds for each mode: Rock 1, Normal 4, Jazz 7, Classical 10; an unknown id
     * starts no timer.
     */
    private void startModeColorTimer(int checkedId) {
        switch (checkedId) {
            case R.id.f_music_rdbtnRock:
                startColorTimer(1);
                break;
            case R.id.f_music_rdbtnNormal:
                startColorTimer(4);
                break;
            case R.id.f_music_rdbtnJazz:
                startColorTimer(7);
                break;
            case R.id.f_music_rdbtnClassical:
                startColorTimer(10);
                break;
        }
    }

    /**
     * Only one timer runs at a time; randomColor is written on the timer's thread and read in the
     * visualizer callback.
     */
    private Timer timer;
    private int randomColor;

    /**
     * Cancelling the previous timer first keeps a single timer running. The first pick runs at
     * once and then every seconds * 1000 ms, so Jazz picks every 7000 ms.
     */
    private void startColorTimer(int seconds) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Random r = new Random();
                int index = r.nextInt(visualizerColors.length);
                randomColor = visualizerColors[index];
            }
        }, 0, seconds * 1000);
    }

    /**
     * Re-enabling the visualizer before start lets captures resume along with the sound.
     */
    private void seekAndPlay(int position) {
        mediaPlayer.seekTo(position);
        if (visualizer != null) {
            visualizer.setEnabled(true); // إعادة تفعيل الفيجوأليزر عند متابعة التشغيل
        }
        mediaPlayer.start();
    }

    /**
     * Runs when the screen is hidden or destroyed. It undoes initPlayer's auto-reconnect and
     * re-enables the refresh that onStart turned off. Index and position return to 0, but the playlist
     * is kept.
     */
    public void stopPlayback() {
        Logger.logDebug("FragmentMusic close");
        ConnectionManager.getInstance().setAutoReconnect(false);
        if (mediaPlayer != null) mediaPlayer.release();
        // Nulling the visualizer makes the null checks in play and pause skip it until
        // setupVisualizer builds a new one.
        if (visualizer != null) {
            visualizer.release();
            visualizer = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        currentTrackIndex = 0;
        playbackPosition = 0;
        if (getTabActivity() != null) {
            getTabActivity().setRefreshEnabled(true);
        }
    }

    /**
     * Overrides
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.fragment_music, null);
    }

    /**
     * Code 110 is the audio request and code 1 the storage request. When a refusal comes with no
     * rationale to show, a dialog offers the app's details screen in system settings.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == 110) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                audioPermissionGranted = true;
            } else {
                audioPermissionGranted = false;
                if (!shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                    String t = getString(R.string.permission_apply);
                    String m = getString(R.string.apply_permission_message);
                    activity.showConfirmDialog(t, m, new ActivityBase.ConfirmListener() {
                        @Override
                        public void onConfirm(boolean confirmed) {
                            if (confirmed) {
                                Uri packageURI = Uri.parse("package:" + App.getInstance().packageName);
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                                startActivity(intent);
                            }
                        }
                    });
                }
            }
            // Runs whether or not audio permission was granted, so a player exists either way;
            // only the visualizer depends on the answer.
            initPlayer();
        } else if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showMusicPicker();
            } else {
                String t = getString(R.string.permission_apply);
                String m = getString(R.string.apply_permission_store);
                activity.showConfirmDialog(t, m, new ActivityBase.ConfirmListener() {
                    @Override
                    public void onConfirm(boolean confirmed) {
                        if (confirmed) {
                            Uri packageURI = Uri.parse("package:" + App.getInstance().packageName);
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                            startActivity(intent);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        viewCreated = true;
        if (visibleToUser) {
            requestAudioPermission();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        visibleToUser = isVisibleToUser;
        // Hiding always stops playback, even before the view exists; stopPlayback checks its
        // members for null first.
        if (!isVisibleToUser) {
            stopPlayback();
        } else if (viewCreated) {
            requestAudioPermission();
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refresh stays off while this screen is started; stopPlayback turns it back on.
        getTabActivity().setRefreshEnabled(false);
    }

    @Override
    public void onDestroyView() {
        // Cleared first so that a later visible hint waits for a new view before requesting
        // permission again.
        viewCreated = false;
        stopPlayback();
        super.onDestroyView();
    }
}
