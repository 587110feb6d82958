/*
 * Keeps a current color that a background Timer replaces every 2000 ms, starting immediately, with
 * a random pick from a fixed palette; getColor returns whatever was picked last.
 */
package com.welrerio.wifi.Record;

import android.graphics.Color;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class ColorCycler {
    int[] palette = {
            Color.rgb(0xff, 0x00, 0x00),
            Color.rgb(0xff, 0x00, 0x80),
            Color.rgb(0x00, 0xff, 0x00),
            Color.rgb(0x80, 0x00, 0xff),
            Color.rgb(0x00, 0x00, 0xff),
            Color.rgb(0x00, 0x80, 0xff),
            Color.rgb(0x00, 0xff, 0x80),
            Color.rgb(0xff, 0xff, 0x00),
            Color.rgb(0x00, 0xff, 0xff),
            Color.rgb(0xff, 0x80, 0x00),
            Color.rgb(0xff, 0x00, 0xff),
    };

    int currentColor = palette[0];

    public int getColor() {
        return currentColor;
    }

    Timer timer;

    public void start() {
        // Cancels any earlier timer so only one task ever writes currentColor.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                int maxValue = palette.length;
                // The index is uniform over 0 to length minus one, so the same color can be picked
                // twice in a row.
                int index = new Random().nextInt(maxValue);
                currentColor = palette[index];
            }

            ;
        }, 0, 2000);
    }

    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
