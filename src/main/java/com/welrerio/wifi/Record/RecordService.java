/*
 * Bound service that turns microphone loudness into a color and a 0-to-1 value for a
 * LevelListener. onCreate starts a SoundLevelMeter, a ColorCycler and an 8-second reset timer;
 * each level the meter reports is clamped, used to update two tracked bounds, mapped through
 * ColorUtils, and combined with the cycler's current color as brightness. Clients set the listener
 * and sensitivity through RecordBinder, and onUnbind stops all three parts and drops the listener.
 */
package com.welrerio.wifi.Record;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.all.util.ColorUtils;
import com.all.util.IpAddressUtil;
import com.welrerio.wifi.Common.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class RecordService extends Service {
    public class RecordBinder extends Binder {
        public void setSensitivity(int sensitivity) {
            RecordService.this.setSensitivity(sensitivity);
        }

        public void setLevelListener(LevelListener listener) {
            RecordService.this.levelListener = listener;
        }
    }

    public interface LevelListener {
        void onLevelChanged(int color, float level);
    }

    private RecordBinder binder;

    private LevelListener levelListener;

    // record
    private SoundLevelMeter recorder;
    /**
     * Despite the names, maxLevel ends up as the lowest level seen since the last reset and
     * minLevel as the highest; both start at the outer ends of the clamp range.
     */
    float maxLevel = 1.2f;
    float minLevel = -0.3f;

    // color cycler
    private ColorCycler colorCycler;

    Timer resetTimer;
    public void startResetTimer() {
        if (resetTimer != null) {
            resetTimer.cancel();
            resetTimer = null;
        }
        resetTimer = new Timer();
        resetTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer thread resets the bounds while the meter listener updates them on
                // another thread, so both sides lock the service.
                synchronized (RecordService.this) {
                    maxLevel = 1.2f;
                    minLevel = -0.3f;
                }
            }
        }, 0, 8000);
    }

    public void setSensitivity(int sensitivity) {
        // A new sensitivity changes the meter's scale, so bounds gathered under the old scale are
        // dropped.
        maxLevel = 1.2f;
        minLevel = -0.3f;
        if (recorder != null) {
            recorder.setSensitivity(sensitivity);
        }
    }

    public void stopResetTimer() {
        if (resetTimer != null) {
            resetTimer.cancel();
            resetTimer = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (binder == null) {
            binder = new RecordBinder();
        }
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.logTagged("aaa", "录音服务onCreate");
        recorder = new SoundLevelMeter();
        recorder.setListener(new SoundLevelMeter.SoundLevelListener() {
            @Override
            public void onSoundLevel(SoundLevelMeter recorder, float level) {
                // Messages queued before onUnbind can still arrive after colorCycler is cleared;
                // they are ignored here.
                if (colorCycler == null) {
                    return;
                }

                if (level < -0.3f) level = -0.3f;
                if (level > 1.2f) level = 1.2f;

                float vTarget;
                synchronized (RecordService.this) {
                    // Right after a reset, a level of 0.5 pulls maxLevel down from 1.2 and
                    // minLevel up from -0.3, so both bounds collapse onto 0.5 until quieter or
                    // louder samples arrive.
                    if (maxLevel > level) {
                        maxLevel = level;
                    }
                    if (minLevel < level) {
                        minLevel = level;
                    }

                    vTarget = ColorUtils.mapRange(maxLevel, minLevel, 0f, 1f, level);
                }
                int color = ColorUtils.applyBrightness(colorCycler.getColor(), vTarget);

                if (levelListener != null) {
                    levelListener.onLevelChanged(color, vTarget);
                }
            }
        });

        colorCycler = new ColorCycler();
        colorCycler.start();
        recorder.start();
        startResetTimer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        stopResetTimer();
        if (colorCycler != null) {
            colorCycler.stop();
            colorCycler = null;
        }

        if (recorder != null) {
            recorder.stop();
            recorder = null;
        }

        levelListener = null;
        return true;
    }
}
