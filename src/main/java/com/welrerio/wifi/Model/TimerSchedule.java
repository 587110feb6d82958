/*
 * Pairs a Calendar time with the TimerDetailItem list scheduled for it.
 */
package com.welrerio.wifi.Model;

import java.util.ArrayList;
import java.util.Calendar;

public class TimerSchedule {
    public Calendar time;

    public ArrayList<TimerDetailItem> items;
}
