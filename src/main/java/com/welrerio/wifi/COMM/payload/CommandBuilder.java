package com.welrerio.wifi.COMM.payload;

import com.welrerio.wifi.COMM.Model.DeviceStateInfoBase;
import com.welrerio.wifi.Data.SymphonyManager;
import com.welrerio.wifi.Model.SymphonyICTypeItem;
import com.welrerio.wifi.Model.TimerDetailItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/**
 * Builds the controller's commands (TCP port 5577) and, in ResponseParser, reads its replies. A
 * frame ends with a checksum: the sum of the bytes before it & 0xFF. Before the checksum a local
 * command ends 0x0F and one relayed by the cloud (remote = true) ends 0xF0. Durations are seconds,
 * sent in tenths as two bytes, high byte first.
 */
public class CommandBuilder {
    /**
     * Timer records, one letter a byte: E enabled, Y M D h m s date and time, W weekMask, V v value
     * (high, low), a..e param1..param5, P the on/off action (active). E and P are 0xF0 for true
     * and 0x0F for false. A timer list holds six records.
     */
    static final String TIMER = "EYMDhmsWvabcdP";
    static final String BULB_TIMER = "EYMDhmsWvabcdeP";
    static final String SYMPHONY_TIMER = "EYMDhmsWVvabcP";
    static final String DIGITAL_TIMER = "EYMDhmWva";
    static final int TIMER_SLOTS = 6;

    public static byte checksum(byte[] data, int count) {
        int sum = 0;
        for (int i = 0; i < count; i++) {
            sum += data[i];
        }
        return (byte) sum;
    }

    // Each value keeps its low 8 bits.
    static byte[] withChecksum(int... values) {
        byte[] frame = new byte[values.length + 1];
        for (int i = 0; i < values.length; i++) {
            frame[i] = (byte) values[i];
        }
        frame[values.length] = checksum(frame, values.length);
        return frame;
    }

    public static byte[] frame(boolean remote, int... body) {
        int[] values = Arrays.copyOf(body, body.length + 1);
        values[body.length] = remote ? 0xF0 : 0x0F;
        return withChecksum(values);
    }

    static int tenths(float seconds) {
        return Math.min(0xFFFF, Math.round(seconds * 10));
    }

    public static byte[] buildStateCommand() {
        return withChecksum(0x81, 0x8A, 0x8B);
    }

    public static byte[] buildClockCommand(boolean remote) {
        return frame(remote, 0x11, 0x1A, 0x1B);
    }

    public static byte[] buildTimerListCommand(boolean remote) {
        return frame(remote, 0x22, 0x2A, 0x2B);
    }

    public static byte[] buildPowerCommand(boolean on, boolean remote) {
        return frame(remote, 0x71, on ? 0x23 : 0x24);
    }

    public static byte[] buildPowerFadeCommand(boolean on, float duration, boolean remote) {
        int time = tenths(duration);
        return frame(remote, 0x73, on ? 0x23 : 0x24, time >> 8, time);
    }

    // Levels: 0x31 R G B W mask, or 0x31 R G B W C mask for the types with two whites (37, 53),
    // which alone get the RGB, RGBWC and warm/cold builders. Mask 0xF0 colour, 0x0F white, 0 both.
    public static byte[] buildRgbCommand(int red, int green, int blue, boolean remote) {
        return frame(remote, 0x31, red, green, blue, 0, 0, 0xF0);
    }

    public static byte[] buildRgbwCommand(int red, int green, int blue, int white, boolean remote) {
        return frame(remote, 0x31, red, green, blue, white, 0x00);
    }

    /**
     * Bulbs (types 68 and 84) show colour or white, not both, so white alone goes as white.
     */
    public static byte[] buildRgbwCommandForType68(int red, int green, int blue, int white, boolean remote) {
        return frame(remote, 0x31, red, green, blue, white, (red | green | blue) == 0 && white > 0 ? 0x0F : 0xF0);
    }

    public static byte[] buildRgbwcCommand(int red, int green, int blue, int warm, int cold, boolean remote) {
        return frame(remote, 0x31, red, green, blue, warm, cold, 0x00);
    }

    public static byte[] buildWarmColdCommand(int warm, int cold, boolean remote) {
        return frame(remote, 0x31, 0, 0, 0, warm, cold, 0x0F);
    }

    /**
     * White levels with a fade; fade false sends a duration of 0.
     */
    public static byte[] buildWarmColdFadeCommand(int warm, int cold, boolean fade, float duration, boolean remote) {
        int time = fade ? tenths(duration) : 0;
        return frame(remote, 0x39, warm, cold, time >> 8, time);
    }

    /**
     * A single level 0..1 goes on the warm channel.
     */
    public static byte[] buildBrightnessFadeCommand(float level, boolean fade, float duration, boolean remote) {
        return buildWarmColdFadeCommand(Math.round(level * 255), 0, fade, duration, remote);
    }

    public static byte[] buildModeCommand(int mode, byte speed, boolean remote) {
        return frame(remote, 0x61, mode, speed);
    }

    /**
     * Symphony modes go in two bytes, high byte first.
     */
    public static byte[] buildModeCommandForType161(int mode, byte speed, boolean remote) {
        return frame(remote, 0x61, mode >> 8, mode, speed);
    }

    /**
     * 16 colour slots of R, G, B, 0 (missing colours are black, extra ones dropped), then the speed,
     * the run mode 0..3 as 0x3A..0x3D and 0xFF.
     */
    public static byte[] buildZoneCommand(int[] colors, int mode, int speed, boolean remote) {
        int[] body = new int[68];
        body[0] = 0x51;
        for (int i = 0; i < 16 && i < colors.length; i++) {
            body[1 + 4 * i] = colors[i] >> 16;
            body[2 + 4 * i] = colors[i] >> 8;
            body[3 + 4 * i] = colors[i];
        }
        body[65] = speed;
        body[66] = 0x3A + mode;
        body[67] = 0xFF;
        return frame(remote, body);
    }

    public static byte[] buildSetTime(int year, int month, int day, int hour, int minute, int second, int weekDay, boolean remote) {
        return frame(remote, 0x10, 0x14, year, month, day, hour, minute, second, weekDay, 0x00);
    }

    /**
     * Calendar.SUNDAY (1) .. SATURDAY (7) to the device's Monday 1 .. Sunday 7.
     */
    public static int toWeekDay(int calendarDayOfWeek) {
        return (calendarDayOfWeek + 5) % 7 + 1;
    }

    public static byte[] buildTimerCommand(ArrayList<TimerDetailItem> timers, boolean remote) {
        return timerFrame(timers, TIMER, remote);
    }

    public static byte[] buildBulbTimerCommand(ArrayList<TimerDetailItem> timers, boolean remote) {
        return timerFrame(timers, BULB_TIMER, remote);
    }

    public static byte[] buildTimerCommandForType161(ArrayList<TimerDetailItem> timers, boolean remote) {
        return timerFrame(timers, SYMPHONY_TIMER, remote);
    }

    public static byte[] buildTimerCommandForType209(ArrayList<TimerDetailItem> timers, boolean remote) {
        return timerFrame(timers, DIGITAL_TIMER, remote);
    }

    /**
     * 0x21, six records (timers past the sixth are dropped, free slots are 0x0F and zeros), 0x00.
     */
    static byte[] timerFrame(ArrayList<TimerDetailItem> timers, String layout, boolean remote) {
        int size = layout.length();
        int[] body = new int[2 + TIMER_SLOTS * size];
        body[0] = 0x21;
        for (int slot = 0; slot < TIMER_SLOTS; slot++) {
            for (int i = 0; i < size; i++) {
                body[1 + slot * size + i] = slot < timers.size() ? timerByte(timers.get(slot), layout.charAt(i)) : (i == 0 ? 0x0F : 0);
            }
        }
        return frame(remote, body);
    }

    static int timerByte(TimerDetailItem timer, char field) {
        switch (field) {
            case 'E': return timer.enabled ? 0xF0 : 0x0F;
            case 'Y': return timer.year;
            case 'M': return timer.month;
            case 'D': return timer.day;
            case 'h': return timer.hour;
            case 'm': return timer.minute;
            case 's': return timer.second;
            case 'W': return timer.weekMask;
            case 'V': return timer.value >> 8;
            case 'v': return timer.value;
            case 'a': return timer.param1;
            case 'b': return timer.param2;
            case 'c': return timer.param3;
            case 'd': return timer.param4;
            case 'e': return timer.param5;
            default: return timer.active ? 0xF0 : 0x0F;
        }
    }

    public static byte[] buildWiringTypeCommand(int wiringType) {
        return frame(false, 0x64, wiringType);
    }

    /**
     * Pixel count (two bytes, high first), IC type, RGB order, then the IC's five timings (two bytes
     * each). The 0x63 query answers 0x63, count, IC type, RGB order.
     */
    public static byte[] buildSymphonySettingCommand(int pointCount, SymphonyICTypeItem icType, int rgbSort) {
        int[] timings = {icType.timing1, icType.timing2, icType.timing3, icType.timing4, icType.timing5};
        int[] body = new int[15];
        body[0] = 0x62;
        body[1] = pointCount >> 8;
        body[2] = pointCount;
        body[3] = icType.value;
        body[4] = rgbSort;
        for (int i = 0; i < 5; i++) {
            body[5 + 2 * i] = timings[i] >> 8;
            body[6 + 2 * i] = timings[i];
        }
        return frame(false, body);
    }

    /**
     * Latitude and longitude as text, 12 bytes each (space padded), as the 0x82 query returns them.
     */
    public static byte[] buildLocationCommand(double latitude, double longitude) {
        String text = String.format(Locale.US, "%-12.12s%-12.12s", latitude, longitude);
        int[] body = new int[25];
        body[0] = 0x83;
        for (int i = 0; i < 24; i++) {
            body[i + 1] = text.charAt(i);
        }
        return frame(false, body);
    }

    /**
     * 0 = Celsius, 1 = Fahrenheit.
     */
    public static byte[] buildTemperatureUnitCommand(int unit) {
        return frame(false, 0x84, unit);
    }

    /**
     * Every parser returns null for a reply of the wrong length or with a wrong checksum.
     */
    public static class ResponseParser {
        static boolean isValid(byte[] reply, int length) {
            return reply != null && reply.length == length && reply[length - 1] == checksum(reply, length - 1);
        }

        /**
         * 0x81, type, power (0x23 on), status (0x61 static), mode or wiring, speed, R, G, B, warm,
         * version, cold, colour mode, checksum.
         */
        public static DeviceStateInfoBase parseState(byte[] reply) {
            if (!isValid(reply, 14) || reply[0] != (byte) 0x81) {
                return null;
            }
            DeviceStateInfoBase state = new DeviceStateInfoBase();
            state.setMode(reply[1] & 0xFF);
            state.setPowerOn(reply[2] == 0x23);
            state.setStatusFlag(reply[3]);
            state.speed = reply[4];
            state.delay = reply[5];
            state.red = reply[6];
            state.green = reply[7];
            state.blue = reply[8];
            state.warmWhite = reply[9];
            state.setScene(reply[10] & 0xFF);
            state.coldWhite = reply[11];
            state.fahrenheit = reply[12];
            return state;
        }

        /**
         * 0x0F, 0x11, 0x14, yy, mm, dd, hh, mi, ss, weekday, 0x00, checksum.
         */
        public static Calendar parseClock(byte[] reply) {
            if (!isValid(reply, 12)) {
                return null;
            }
            Calendar time = Calendar.getInstance();
            time.set(2000 + reply[3], reply[4] - 1, reply[5], reply[6], reply[7], reply[8]);
            time.set(Calendar.MILLISECOND, 0);
            return time;
        }

        /**
         * The IC type from a reply to the 0x63 query; null for a code not in the list.
         */
        public static SymphonyICTypeItem parseIcType(byte[] reply) {
            if (!isValid(reply, 6)) {
                return null;
            }
            return SymphonyICTypeItem.findByValue(reply[3] & 0xFF, SymphonyManager.getICTypes());
        }

        public static ArrayList<TimerDetailItem> parseTimerSettings(byte[] reply) {
            return readTimers(reply, TIMER);
        }

        public static ArrayList<TimerDetailItem> parseTimerDetails(byte[] reply) {
            return readTimers(reply, SYMPHONY_TIMER);
        }

        public static ArrayList<TimerDetailItem> parseTimerRepeat(byte[] reply) {
            return readTimers(reply, BULB_TIMER);
        }

        public static ArrayList<TimerDetailItem> parseTimerSummary(byte[] reply) {
            return readTimers(reply, DIGITAL_TIMER);
        }

        /**
         * 0x0F, 0x22, six records, 0x00, checksum.
         */
        static ArrayList<TimerDetailItem> readTimers(byte[] reply, String layout) {
            int size = layout.length();
            if (!isValid(reply, TIMER_SLOTS * size + 4)) {
                return null;
            }
            ArrayList<TimerDetailItem> timers = new ArrayList<>();
            for (int slot = 0; slot < TIMER_SLOTS; slot++) {
                TimerDetailItem timer = new TimerDetailItem();
                for (int i = 0; i < size; i++) {
                    readTimerByte(timer, layout.charAt(i), reply[2 + slot * size + i]);
                }
                timers.add(timer);
            }
            return timers;
        }

        static void readTimerByte(TimerDetailItem timer, char field, byte value) {
            int unsigned = value & 0xFF;
            switch (field) {
                case 'E': timer.enabled = unsigned == 0xF0; break;
                case 'Y': timer.year = unsigned; break;
                case 'M': timer.month = unsigned; break;
                case 'D': timer.day = unsigned; break;
                case 'h': timer.hour = unsigned; break;
                case 'm': timer.minute = unsigned; break;
                case 's': timer.second = unsigned; break;
                case 'W': timer.weekMask = value; break;
                case 'V': timer.value = unsigned << 8; break;
                case 'v': timer.value |= unsigned; break;
                case 'a': timer.param1 = value; break;
                case 'b': timer.param2 = value; break;
                case 'c': timer.param3 = value; break;
                case 'd': timer.param4 = value; break;
                case 'e': timer.param5 = value; break;
                default: timer.active = unsigned == 0xF0;
            }
        }
    }
}
