/*
 * Describes one timer entry: either a one-shot date and time, or a time that repeats on chosen
 * weekdays. It also carries an action value with five byte parameters, an active flag, and a
 * random UUID id that alone decides equality between items of this class. setSchedule picks the
 * mode from the weekday array: with no day chosen it stores the next occurrence of the time as a
 * date, and otherwise it zeroes the date fields and packs the days into weekMask. getWeekdays
 * decodes weekMask back into the array, and isUpcoming uses it to decide whether the timer can
 * still fire. writeToParcel and createFromParcel must list the fields in the same order.
 */
package com.welrerio.wifi.Model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.UUID;

public class TimerDetailItem implements Parcelable {
    public boolean enabled;

    /**
     * The year is stored as years since 2000 and the month runs from 1 to 12. All date fields are
     * zero for a repeating timer.
     */
    public int year = 0;
    public int month = 0;
    public int day = 0;
    public int hour = 0;
    public int minute = 0;
    public int second = 0;
    /**
     * Bit 0 is never set by encodeWeekdays, and a zero mask marks a one-shot timer.
     */
    public byte weekMask = 0;//0x00

    public int value = 0;
    public byte param1 = 0;
    public byte param2 = 0;
    public byte param3 = 0;
    public byte param4 = 0;
    public byte param5 = 0;

    public boolean active = false;

    /**
     * Replaced by a random UUID in the constructor; equals and hashCode look at nothing else.
     */
    public String id = "";

    public static final Creator<TimerDetailItem> CREATOR = new Creator<TimerDetailItem>() {
        public TimerDetailItem[] newArray(int size) {
            return new TimerDetailItem[size];
        }

        public TimerDetailItem createFromParcel(Parcel source) {
            TimerDetailItem timer = new TimerDetailItem();
            // Fields are read in exactly the order writeToParcel writes them. Booleans travel as
            // one byte, where any non-zero value means true.
            timer.enabled = source.readByte() != (byte) 0;
            timer.year = source.readInt();
            timer.month = source.readInt();
            timer.day = source.readInt();
            timer.hour = source.readInt();
            timer.minute = source.readInt();
            timer.second = source.readInt();
            timer.weekMask = source.readByte();
            timer.value = source.readInt();
            timer.param1 = source.readByte();
            timer.param2 = source.readByte();
            timer.param3 = source.readByte();
            timer.param4 = source.readByte();
            timer.param5 = source.readByte();
            timer.active = source.readByte() != (byte) 0;
            timer.id = source.readString();
            return timer;
        }
    };

    public TimerDetailItem() {
        this.enabled = true;
        id = UUID.randomUUID().toString();
    }

    /**
     * Builds a one-shot timer at now plus the given minutes, keeping the current seconds. Calendar
     * carries the date over, so 23:50:10 plus 15 minutes gives the next day at 00:05:10.
     */
    public static TimerDetailItem createAfterMinutes(int minutes) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.MINUTE, minutes);
        // Calendar months are 0-based, so adding 1 turns March (2) into 3, matching the 1-based
        // month field.
        int year = date.get(Calendar.YEAR) - 2000;
        int month = date.get(Calendar.MONTH) + 1;
        int day = date.get(Calendar.DATE);
        int hour = date.get(Calendar.HOUR_OF_DAY);
        int min = date.get(Calendar.MINUTE);
        int sec = date.get(Calendar.SECOND);

        TimerDetailItem item = new TimerDetailItem();
        item.year = year;
        item.month = month;
        item.day = day;

        item.hour = hour;
        item.minute = min;
        item.second = sec;

        item.weekMask = (byte) 0;

        item.value = 0;

        item.active = false;
        return item;
    }

    /**
     * Also returns true for an empty array, since no element is false.
     */
    public static boolean allTrue(boolean[] booleanList) {
        for (boolean b : booleanList) {
            if (!b) {
                return false;
            }
        }
        return true;
    }

    /**
     * Also returns true for an empty array, since no element is true.
     */
    public static boolean noneTrue(boolean[] booleanList) {
        for (boolean b : booleanList) {
            if (b) {
                return false;
            }
        }
        return true;
    }

    // weekdays[0] maps to bit 7, weekdays[1..6] to bits 1..6
    private byte encodeWeekdays(boolean[] weekdays) {
        // Needs an array with at least seven entries. Adding distinct powers of two acts as a
        // bitwise OR. weekdays[0] adds 128 and pushes the signed byte negative: with only
        // weekdays[0] and weekdays[1] set, 128 + 2 = 130 is stored as -126.
        byte week = (byte) 0;
        if (weekdays[1]) {
            week = (byte) (week + 2);
        }
        if (weekdays[0]) {
            week = (byte) (week + 128);
        }
        if (weekdays[6]) {
            week = (byte) (week + 64);
        }
        if (weekdays[5]) {
            week = (byte) (week + 32);
        }
        if (weekdays[4]) {
            week = (byte) (week + 16);
        }
        if (weekdays[3]) {
            week = (byte) (week + 8);
        }
        if (weekdays[2]) {
            week = (byte) (week + 4);
        }
        return week;
    }

    /**
     * The byte form reads b0 as unsigned, so (byte) 0xC8 gives value 200.
     */
    public void setParams(byte b0, byte b1, byte b2, byte b3, byte b4, byte b5) {
        this.value = b0 & 255;
        this.param1 = b1;
        this.param2 = b2;
        this.param3 = b3;
        this.param4 = b4;
        this.param5 = b5;
    }

    public void setParams(int value, byte b1, byte b2, byte b3, byte b4, byte b5) {
        this.value = value;
        this.param1 = b1;
        this.param2 = b2;
        this.param3 = b3;
        this.param4 = b4;
        this.param5 = b5;
    }

    /**
     * Keeps the current weekday selection and moves only the time, so a one-shot timer gets a
     * newly computed next-occurrence date.
     */
    public void setTime(int hour, int minute) {
        setSchedule(hour, minute, getWeekdays());
    }

    public void setSchedule(int hour, int minute, boolean[] weekdays) {
        int year;
        int month;
        int day;
        int second;
        // With no weekday chosen, the timer is one-shot. It uses today at the given hour and
        // minute with zero seconds, or tomorrow if that moment is not after now; at 18:00, asking
        // for 07:30 gives tomorrow at 07:30, and asking for exactly the current minute also moves
        // to tomorrow.
        if (noneTrue(weekdays)) {
            Calendar now = Calendar.getInstance();
            Calendar schedule = Calendar.getInstance();
            schedule.set(Calendar.HOUR_OF_DAY, hour);
            schedule.set(Calendar.MINUTE, minute);
            schedule.set(Calendar.SECOND, 0);
            if (schedule.getTimeInMillis() <= now.getTimeInMillis()) {
                schedule.add(Calendar.DATE, 1);
            }
            // The field numbers 1, 2, 5 and 13 are the Calendar constants YEAR, MONTH, DATE and
            // SECOND; second is always 0 here because it was set above.
            year = schedule.get(1);
            month = schedule.get(2);
            day = schedule.get(5);
            hour = schedule.get(Calendar.HOUR_OF_DAY);
            minute = schedule.get(Calendar.MINUTE);
            second = schedule.get(13);
            this.year = year - 2000;
            this.month = month + 1;
            this.day = day;
            this.hour = hour;
            this.minute = minute;
            this.second = second;
            // The mask is 0 in this branch, because no day is chosen.
            this.weekMask = encodeWeekdays(weekdays);
        } else if (allTrue(weekdays)) {
            year = 0;
            month = 0;
            day = 0;
            second = 0;
            this.year = year;
            this.month = month;
            this.day = day;
            this.hour = hour;
            this.minute = minute;
            this.second = second;
            this.weekMask = encodeWeekdays(weekdays);
        } else {
            year = 0;
            month = 0;
            day = 0;
            second = 0;
            this.year = year;
            this.month = month;
            this.day = day;
            this.hour = hour;
            this.minute = minute;
            this.second = second;
            this.weekMask = encodeWeekdays(weekdays);
        }
    }

    /**
     * Deactivating clears value and param1 through param4, but param5 keeps its value. Activating
     * leaves every other field untouched.
     */
    public void setActive(boolean active) {
        this.active = active;
        if (!this.active) {
            this.active = false;
            this.value = 0;
            this.param1 = (byte) 0;
            this.param2 = (byte) 0;
            this.param3 = (byte) 0;
            this.param4 = (byte) 0;
        }
    }

    /**
     * Tests bits 1 to 7 of weekMask, casting each Math.pow power of two to a byte. For bit 7, both
     * sides come out as -128, so a negative mask such as -126 still reports weekdays[0] as set.
     */
    public boolean[] getWeekdays() {
        boolean[] weekdays = new boolean[7];
        weekdays[1] = (byte) (this.weekMask & ((byte) ((int) Math.pow(2.0d, 1.0d)))) == ((byte) ((int) Math.pow(2.0d, 1.0d)));
        weekdays[2] = (byte) (this.weekMask & ((byte) ((int) Math.pow(2.0d, 2.0d)))) == ((byte) ((int) Math.pow(2.0d, 2.0d)));
        weekdays[3] = (byte) (this.weekMask & ((byte) ((int) Math.pow(2.0d, 3.0d)))) == ((byte) ((int) Math.pow(2.0d, 3.0d)));
        weekdays[4] = (byte) (this.weekMask & ((byte) ((int) Math.pow(2.0d, 4.0d)))) == ((byte) ((int) Math.pow(2.0d, 4.0d)));
        weekdays[5] = (byte) (this.weekMask & ((byte) ((int) Math.pow(2.0d, 5.0d)))) == ((byte) ((int) Math.pow(2.0d, 5.0d)));
        weekdays[6] = (byte) (this.weekMask & ((byte) ((int) Math.pow(2.0d, 6.0d)))) == ((byte) ((int) Math.pow(2.0d, 6.0d)));
        weekdays[0] = (byte) (this.weekMask & ((byte) ((int) Math.pow(2.0d, 7.0d)))) == ((byte) ((int) Math.pow(2.0d, 7.0d)));
        return weekdays;
    }

    /**
     * Any timer with a weekday set counts as upcoming. A one-shot timer counts only when its
     * stored date and time lie after now. The timer Calendar keeps the current milliseconds
     * because only the listed fields are set.
     */
    public boolean isUpcoming() {
        if (!noneTrue(getWeekdays())) {
            return true;
        }
        Calendar now = Calendar.getInstance();
        Calendar timer = Calendar.getInstance();
        timer.set(Calendar.YEAR, this.year + 2000);
        timer.set(Calendar.MONTH, this.month - 1);
        timer.set(Calendar.DATE, this.day);
        timer.set(Calendar.HOUR_OF_DAY, this.hour);
        timer.set(Calendar.MINUTE, this.minute);
        timer.set(Calendar.SECOND, this.second);
        if (timer.getTimeInMillis() > now.getTimeInMillis()) {
            return true;
        }
        return false;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Compares only the id, so copies that share an id are equal whatever their schedule or
     * parameters.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (this.id == null ? ((TimerDetailItem) o).id != null : !this.id.equals(((TimerDetailItem) o).id)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        return this.id.hashCode();
    }

    /**
     * The order here must match createFromParcel field for field, or values land in the wrong
     * fields.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (this.enabled ? 1 : 0));
        dest.writeInt(this.year);
        dest.writeInt(this.month);
        dest.writeInt(this.day);
        dest.writeInt(this.hour);
        dest.writeInt(this.minute);
        dest.writeInt(this.second);
        dest.writeByte(this.weekMask);
        dest.writeInt(this.value);
        dest.writeByte(this.param1);
        dest.writeByte(this.param2);
        dest.writeByte(this.param3);
        dest.writeByte(this.param4);
        dest.writeByte(this.param5);
        dest.writeByte((byte) (this.active ? 1 : 0));
        dest.writeString(this.id);
    }
}
