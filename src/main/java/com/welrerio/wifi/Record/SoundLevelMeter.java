/*
 * Turns raw microphone buffers into a loudness value: the AudioCaptureThread callback computes the
 * RMS of each buffer, converts it to decibels with a sensitivity-dependent scale, divides by 60,
 * and posts the result through a Handler so the SoundLevelListener runs on the thread that built
 * the meter.
 */
package com.welrerio.wifi.Record;

import android.os.Handler;
import android.os.Message;

public class SoundLevelMeter {
    public interface SoundLevelListener {
        void onSoundLevel(SoundLevelMeter meter, float level);
    }

    // 灵敏度
    private int sensitivity = 40;

    private double referenceDb = 10;

    /**
     * scale is 2500 / 10^4.5, about 0.0791, then multiplied by 10^(-sensitivity/20); at the
     * default 40 that gives about 0.000791.
     */
    private double scale = 2500.0 / Math.pow(10, 4.5);

    private double smoothing = 0;
    private double smoothedPower;
    SoundLevelMeter self = this;
    SoundLevelListener listener;


    private AudioCaptureThread capture;

    public SoundLevelMeter() {
        scale = 2500.0 / Math.pow(10, 4.5);
        scale *= Math.pow(10, -sensitivity / 20.0);
    }

    public void start() {
        stop();
        capture = new AudioCaptureThread(new AudioCaptureThread.AudioDataListener() {
            @Override
            public void onAudioData(short[] extra) {
                long v = 0;
                for (int i = 0; i < extra.length; i++) {
                    v += (extra[i] * extra[i]);
                }

                // With smoothing at 0 the smoothed value equals this RMS. At the default scale an
                // RMS of 1000 gives 10 + 20·log10(0.79) ≈ 7.96 dB, so the level is about 0.133.
                double power = Math.sqrt((v / (double) extra.length));
                double smoothedPower = smoothing * self.smoothedPower
                        + (1 - smoothing) * power;

                self.smoothedPower = smoothedPower;

                double final_db = referenceDb + 20.0
                        * Math.log10(scale * smoothedPower);

                float v1 = (float) (final_db / 60);

                Message msg = handler.obtainMessage(0);
                // The level travels as an int scaled by 10000 and is divided back in
                // handleMessage, keeping four decimal places.
                msg.arg1 = (int) (v1 * 10000f);
                handler.sendMessage(msg);
            }
        });
        capture.start();
    }

    public void setSensitivity(int sensitivity) {
        // Inverted, so a caller value of 50 stores 40 and reproduces the constructor's scale;
        // higher caller values give a larger scale and so higher levels.
        this.sensitivity = 90 - sensitivity;
        scale = 2500.0 / Math.pow(10, 4.5);
        scale *= Math.pow(10, -this.sensitivity / 20.0);
    }

    public void setListener(SoundLevelListener listener) {
        this.listener = listener;
    }

    public void stop() {
        if (capture != null) {
            capture.stop();
            capture = null;
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            float x = msg.arg1 / 10000f;
            if (self.listener != null) {
                self.listener.onSoundLevel(self, x);
            }
        }
    };
}
