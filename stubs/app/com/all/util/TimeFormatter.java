// Replacement for a helper library no registry serves, written from its callers: an hour and
// minute as clock text, 12- or 24-hour as the phone is set.
package com.all.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;

public class TimeFormatter {

    public static String formatTime(Context context, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return DateFormat.getTimeFormat(context).format(c.getTime());
    }
}
