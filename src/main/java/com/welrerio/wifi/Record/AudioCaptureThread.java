/*
 * Records 16-bit mono microphone audio at 44100 Hz on its own thread and hands each filled buffer
 * to an AudioDataListener on that capture thread. start spawns the thread, run opens the
 * AudioRecord and loops while the volatile running flag is set, and stop clears the flag and
 * joins, so run has released the recorder before stop returns.
 */
package com.welrerio.wifi.Record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.Visualizer;

public class AudioCaptureThread implements Runnable {
    public interface AudioDataListener {
        void onAudioData(short[] data);
    }

    private Thread thread;
    private AudioRecord audioRecord = null;
    /**
     * Minimum AudioRecord buffer size for 44100 Hz mono 16-bit, computed in the constructor; the
     * same count sizes both the short array in run and the recorder's own buffer.
     */
    private int bufferSize = 0;
    private volatile boolean running;
    private Visualizer visualizer;
    private final AudioDataListener listener;

    public AudioCaptureThread(AudioDataListener listener) {
        this.listener = listener;
        // 计算缓冲区
        bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
    }

    public void start() {
        // Prevents a second capture thread when start is called while one is already running.
        if (running) return;
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Releases the visualizer if one is set and stops an active recording before the join; when
     * running is already false no join happens, and an interrupt during the join is only printed.
     */
    public void stop() {
        try {
            if (visualizer != null) {
                visualizer.release();
            }

            if (audioRecord != null) {
                if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecord.stop();
                }
            }

            if (running) {
                running = false;
                thread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Running total of samples returned by read.
     */
    int totalRead = 0;

    @Override
    public void run() {
        short[] buffer = new short[bufferSize];

        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    44100, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize);

            // 开始录制
            audioRecord.startRecording();
            while (running) {

                // The listener receives the whole buffer array whenever the read returned a
                // positive count.
                int bufferReadResult = audioRecord.read(buffer, 0, bufferSize);
                if (bufferReadResult > 0) {
                    totalRead += bufferReadResult;
                    listener.onAudioData(buffer);
                }
            }

            int maxCaptureRate = Visualizer.getMaxCaptureRate();

            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;


        } catch (Throwable e) {
            // recording errors are ignored
        } finally {
            // A recorder is still held here only when an exception skipped the normal release
            // above.
            if (audioRecord != null) {
                audioRecord.release();
                audioRecord = null;
            }
        }
    }
}
