/*
 * Static request helpers for one device at an IP. Each method opens a fresh CommandClient on TCP
 * port 5577, sends one or two requests built by CommandBuilder, parses the reply with
 * CommandBuilder.ResponseParser, and wraps the outcome in a Result that holds either a value or an
 * error message. No connection is reused between calls. The finally block closes the client on
 * every path, including the early returns. The four timer queries send the same timer-list request
 * and differ only in the reply length they expect and the parser they use; each then reads the
 * device clock on the same connection, so schedule and device time come back together.
 */
package com.welrerio.wifi.COMM.payload;

import com.welrerio.wifi.COMM.Model.DeviceStateInfoBase;
import com.welrerio.wifi.Model.TimerDetailItem;
import com.welrerio.wifi.Model.TimerSchedule;
import welrerio.wifi.library.command.CommandClient;
import welrerio.wifi.library.command.Result;

import java.util.ArrayList;
import java.util.Calendar;

public class DeviceQueryHelper {
    /**
     * Reads the timer list (88-byte reply, 5000 ms), then the clock (12-byte reply, 3000 ms). A
     * failure at either step returns a Result that carries only an error message and no value.
     */
    public static Result<TimerSchedule> queryTimerSettings(String ip) {
        Result<TimerSchedule> result = new Result<>();
        CommandClient client = new CommandClient(ip);

        try {
            // Only the port is passed, so the connect timeout is CommandClient's own default;
            // queryDeviceState and sendCommandWithResponse pass the caller's timeout instead.
            if (!client.connect(5577)) {
                result.setErrorMessage("Connection failed!");
                return result; // Connection failure
            }

            byte[] response = client.sendRequest(CommandBuilder.buildTimerListCommand(false), 5000, 88);
            ArrayList<TimerDetailItem> items = CommandBuilder.ResponseParser.parseTimerSettings(response);
            // A null list means the parser rejected the reply, so the clock request is never sent.
            if (items == null) {
                result.setErrorMessage("Response empty");
                return result; // Response incorrect.
            }

            // Second request on the same open connection; the schedule is only built once both
            // replies have parsed.
            response = client.sendRequest(CommandBuilder.buildClockCommand(false), 3000, 12);
            Calendar time = CommandBuilder.ResponseParser.parseClock(response);
            if (time == null) {
                result.setErrorMessage("Response empty");
                return result; // Response incorrect.
            }

            // Items and time are set together, so a Result with a value always has both filled.
            TimerSchedule s = new TimerSchedule();
            s.items = items;
            s.time = time;
            result.setValue(s);

        } catch (Exception e) {
            // Any exception from connect, sendRequest or a parser ends up here; its message
            // becomes the error text and the value stays unset.
            result.setErrorMessage(e.getMessage());
        } finally {
            // This also runs after the early returns above, so the client is closed on every path.
            client.close();
        }

        return result;
    }

    /**
     * The caller's timeout bounds connecting and waiting for the 14-byte state reply separately,
     * so with 2000 the whole call can take up to about twice that.
     */
    public static Result<DeviceStateInfoBase> queryDeviceState(String ip, int timeout) {
        Result<DeviceStateInfoBase> result = new Result<>();
        CommandClient client = new CommandClient(ip);

        try {
            if (!client.connect(5577, timeout)) {
                result.setErrorMessage("Connection failed!");
                return result; // Connection failure
            }

            byte[] response = client.sendRequest(CommandBuilder.buildStateCommand(), timeout, 14);
            DeviceStateInfoBase state = CommandBuilder.ResponseParser.parseState(response);
            if (state == null) {
                result.setErrorMessage("Response empty");
                return result; // Response incorrect
            }

            result.setValue(state);

        } catch (Exception e) {
            result.setErrorMessage(e.getMessage());
        } finally {
            client.close();
        }

        return result;
    }

    /**
     * Writes the bytes and ignores any reply, so true only means nothing threw, not that the
     * device acted on the command.
     */
    public static Result<Boolean> sendCommand(String ip, byte[] command) {
        Result<Boolean> result = new Result<>();
        CommandClient client = new CommandClient(ip);

        try {
            if (!client.connect(5577)) {
                result.setErrorMessage("Connection failed!");
                return result; // Connection failure
            }

            client.sendRequest(command);
            result.setValue(true);

        } catch (Exception e) {
            result.setErrorMessage(e.getMessage());
        } finally {
            client.close();
        }

        return result;
    }

    /**
     * Returns the raw reply bytes. 0x0E is 14, the same reply length the state query expects, and
     * a null reply is reported as "Response empty".
     */
    public static Result<byte[]> sendCommandWithResponse(String ip, byte[] command, int timeout) {
        Result<byte[]> result = new Result<>();
        CommandClient client = new CommandClient(ip);

        try {
            if (!client.connect(5577, timeout)) {
                result.setErrorMessage("Connection failed!");
                return result; // Connection failure
            }

            byte[] response = client.sendRequest(command, timeout, 0x0E);
            if(response == null){
                result.setErrorMessage("Response empty");
                return result;
            }

            result.setValue(response);

        } catch (Exception e) {
            result.setErrorMessage(e.getMessage());
        } finally {
            client.close();
        }

        return result;
    }

    /**
     * Same two-step exchange as queryTimerSettings, including the 88-byte expectation, but the
     * timer reply goes through parseTimerDetails.
     */
    public static Result<TimerSchedule> queryTimerDetails(String ip) {
        Result<TimerSchedule> result = new Result<>();
        CommandClient client = new CommandClient(ip);

        try {
            if (!client.connect(5577)) {
                result.setErrorMessage("Connection failed!");
                return result; // Connection failure
            }

            byte[] response = client.sendRequest(CommandBuilder.buildTimerListCommand(false), 5000, 88);
            ArrayList<TimerDetailItem> items = CommandBuilder.ResponseParser.parseTimerDetails(response);
            if (items == null) {
                result.setErrorMessage("Response empty");
                return result; // Response incorrect.
            }

            response = client.sendRequest(CommandBuilder.buildClockCommand(false), 3000, 12);
            Calendar time = CommandBuilder.ResponseParser.parseClock(response);
            if (time == null) {
                result.setErrorMessage("Response empty");
                return result; // Response incorrect.
            }

            TimerSchedule s = new TimerSchedule();
            s.items = items;
            s.time = time;
            result.setValue(s);

        } catch (Exception e) {
            result.setErrorMessage(e.getMessage());
        } finally {
            client.close();
        }

        return result;
    }

    /**
     * Succeeds only when exactly expect bytes come back; for example, expect 12 with a 10-byte
     * reply fails. A null or wrong-length reply reports the same "Connection failed!" text as a
     * refused connection.
     */
    public static Result<byte[]> sendCommandExpectLength(String ip, byte[] command, int expect) {
        Result<byte[]> result = new Result<>();
        CommandClient client = new CommandClient(ip);

        try {
            if (!client.connect(5577)) {
                result.setErrorMessage("Connection failed!");
                return result; // Connection failure
            }

            byte[] res = client.sendRequest(command, expect);
            if(res == null || res.length != expect){
                result.setErrorMessage("Connection failed!");
                return result;
            }
            result.setValue(res);

        } catch (Exception e) {
            result.setErrorMessage(e.getMessage());
        } finally {
            client.close();
        }

        return result;
    }

    /**
     * Expects 88 - 30 = 58 bytes for the timer list and parses them with parseTimerSummary; the
     * clock step matches the other timer queries.
     */
    public static Result<TimerSchedule> queryTimerSummary(String ip) {
        Result<TimerSchedule> result = new Result<>();
        CommandClient client = new CommandClient(ip);

        try {
            if (!client.connect(5577)) {
                result.setErrorMessage("Connection failed!");
                return result; // Connection failure
            }

            byte[] response = client.sendRequest(CommandBuilder.buildTimerListCommand(false), 5000, 88 - 30);
            ArrayList<TimerDetailItem> items = CommandBuilder.ResponseParser.parseTimerSummary(response);
            if (items == null) {
                result.setErrorMessage("Response empty");
                return result; // Response incorrect.
            }

            response = client.sendRequest(CommandBuilder.buildClockCommand(false), 3000, 12);
            Calendar time = CommandBuilder.ResponseParser.parseClock(response);
            if (time == null) {
                result.setErrorMessage("Response empty");
                return result; // Response incorrect.
            }

            TimerSchedule s = new TimerSchedule();
            s.items = items;
            s.time = time;
            result.setValue(s);

        } catch (Exception e) {
            result.setErrorMessage(e.getMessage());
        } finally {
            client.close();
        }

        return result;
    }

    /**
     * Expects 88 + 6 = 94 bytes for the timer list and parses them with parseTimerRepeat, then
     * reads the clock like the other timer queries.
     */
    public static Result<TimerSchedule> queryTimerRepeat(String ip) {
        Result<TimerSchedule> result = new Result<>();
        CommandClient client = new CommandClient(ip);

        try {
            if (!client.connect(5577)) {
                result.setErrorMessage("Connection failed!");
                return result; // Connection failure
            }

            byte[] response = client.sendRequest(CommandBuilder.buildTimerListCommand(false), 5000, 88 + 6);
            ArrayList<TimerDetailItem> items = CommandBuilder.ResponseParser.parseTimerRepeat(response);
            if (items == null) {
                result.setErrorMessage("Response empty");
                return result; // Response incorrect.
            }

            response = client.sendRequest(CommandBuilder.buildClockCommand(false), 3000, 12);
            Calendar time = CommandBuilder.ResponseParser.parseClock(response);
            if (time == null) {
                result.setErrorMessage("Response empty");
                return result; // Response incorrect.
            }

            TimerSchedule s = new TimerSchedule();
            s.items = items;
            s.time = time;
            result.setValue(s);

        } catch (Exception e) {
            result.setErrorMessage(e.getMessage());
        } finally {
            client.close();
        }

        return result;
    }

    /**
     * Clock exchange only: a 12-byte reply within 3000 ms, returned as the parsed Calendar.
     */
    public static Result<Calendar> queryDeviceClock(String ip) {
        Result<Calendar> result = new Result<>();
        CommandClient client = new CommandClient(ip);

        try {
            if (!client.connect(5577)) {
                result.setErrorMessage("Connection failed!");
                return result; // Connection failure
            }

            byte[] response = client.sendRequest(CommandBuilder.buildClockCommand(false), 3000, 12);
            Calendar time = CommandBuilder.ResponseParser.parseClock(response);
            if (time == null) {
                result.setErrorMessage("Response empty");
                return result; // Response incorrect.
            }

            result.setValue(time);

        } catch (Exception e) {
            result.setErrorMessage(e.getMessage());
        } finally {
            client.close();
        }

        return result;
    }
}
