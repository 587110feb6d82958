/*
 * Spaces out outgoing queries. Callers enqueue PayloadList items, and the timer started by start
 * hands at most one per period to the abstract sendQuery. New items go in at index 0 and
 * sendNextQuery takes the last index, so the oldest pending item goes first. All queue access
 * holds lock. stop cancels the timer and nulls the queue, after which enqueue does nothing until
 * start runs again.
 */
package com.welrerio.wifi.COMM;

import com.welrerio.wifi.COMM.payload.PayloadList;
import com.welrerio.wifi.Common.Logger;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public abstract class QueryScheduler {
    /**
     * Not read anywhere in this class; start takes its period as an argument.
     */
    public static int queryIntervalSec = 60;
    public abstract void sendQuery(PayloadList pl);

    public ArrayList<PayloadList> pendingQueries; //查询队列
    Timer queryTimer;
    private Object lock = new Object();

    private void sendNextQuery() {

        synchronized (lock) {
            if (pendingQueries != null) {
                int idx = pendingQueries.size() - 1;
                if (idx >= 0) {
                    PayloadList pl = pendingQueries.get(idx); //队列Index 0 是新增的
                    try {
                        // Exceptions from sendQuery are swallowed, and the item is removed either
                        // way, so a failed query is not retried.
                        sendQuery(pl);
                    } catch (Exception e) {

                    }
                    pendingQueries.remove(idx);
                }
            }
        }

    }

    private void stopQueries() {
        Logger.logDebug("warit in stopSendQuery");
        synchronized (lock) {
            Logger.logDebug("in stopSendQuery");
            if (queryTimer != null) {
                queryTimer.cancel();
                queryTimer = null;
            }

            if (pendingQueries != null) {
                pendingQueries.clear();
                pendingQueries = null;
            }

            Logger.logDebug("out stopSendQuery");
        }
    }

    public void stop() {
        stopQueries();
        Logger.logDebug("stopSendQuery");
    }

    int maxPending = 4;

    /**
     * The period is in milliseconds and the first send attempt is immediate; items enqueued before
     * start are ignored because the queue is still null.
     */
    public void start(int interval, int maxPending) {
        this.maxPending = maxPending;
        queryTimer = new Timer();
        pendingQueries = new ArrayList<PayloadList>();
        queryTimer.schedule(new TimerTask() {
            public void run() {
                sendNextQuery();
            }
        }, 0, interval);
    }
    public void enqueue(PayloadList pl) {
        synchronized (lock) {
            if (pendingQueries != null) {

                // A full queue is emptied rather than trimmed. With maxPending 4 and four items
                // waiting, a fifth call drops all four, leaving only the new item.
                if (pendingQueries.size() >= maxPending) {
                    pendingQueries.clear();
                }
                pendingQueries.add(0, pl);
            }
        }
    }

}
