/*
 * Base for timed setup checks. startTimer ticks once a second, posting the subclass's check to the
 * handler thread and setting progress to the fraction of the timeout used. When the timeout
 * passes, or a subclass calls finish earlier, finish runs once: it sets progress to 1, stops the
 * timer and posts FINISH. The handler then calls the listener's onFinished a single time and drops
 * the listener.
 */
package com.welrerio.wifi.COMM;

import android.os.Handler;
import android.os.Message;

import com.welrerio.wifi.Common.Logger;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public abstract class SetupCheckerBase {
    public interface CheckerListener {
        void onFinished(SetupCheckerBase sender);
    }

    protected abstract void check();

    /**
     * Default timeout; startTimer replaces it with its argument.
     */
    int timeoutMs = 18000;
    float progress = 0;
    boolean finished = false;

    Timer timer;

    public void cancelTimer() {
        if (timer != null) {
            timer.cancel();
        }
    }

    protected void startTimer(int timeout) {
        cancelTimer();
        timer = new Timer();
        timeoutMs = timeout;
        final long startTime = System.currentTimeMillis();
        TimerTask task = new TimerTask() {
            long elapsed; // elapsed milliseconds
            public void run() {
                elapsed = System.currentTimeMillis() - startTime;
                if (elapsed <= timeoutMs) {
                    // For example, 9000 ms into an 18000 ms timeout gives 0.5.
                    progress = (float) elapsed * 1.0f / timeoutMs * 1.0f;
                    Logger.logDebug("SetupCheckerBase startTimer:" + progress);

                    // check is posted so it runs on the handler's thread, not on the timer thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            check();
                        }
                    });
                } else {
                    try {
                        timer.cancel();
                    } catch (Exception e) {
                    }
                    finish();
                }
            }
        };
        // The first tick runs at once, then one every 1000 ms.
        timer.schedule(task, new Date(), 1000);
    }

    CheckerListener listener;


    private static final int FINISH= 1;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FINISH: {

                    if (listener != null) {

                        listener.onFinished(SetupCheckerBase.this);
                        // Dropping the listener after the call means any later FINISH message
                        // notifies no one.
                        listener = null;

                    }

                }
                break;


            }

        }

    };

    public void setListener(CheckerListener listener) {
        this.listener = listener;
    }

    public float getProgress() {
        return this.progress;
    }


    /**
     * Synchronized and guarded by finished, because the timer thread and subclass code on the
     * handler thread can both call it.
     */
    protected synchronized void finish() {
        if (!finished) {
            finished = true;
            progress = 1;
            cancelTimer();

            Message message = handler.obtainMessage(FINISH);

            handler.sendMessage(message);
        }
    }
}
