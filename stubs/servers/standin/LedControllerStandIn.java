/*
 * Stand-in for the Wi-Fi LED controllers (a device, not rebuilt). One instance plays one controller
 * of a given type at its own loopback address, with its own MAC: UDP 48899 answers the discovery
 * probe with "ip,MAC,model" and its Wi-Fi module's AT commands (settings kept, reported and
 * written; AT+Z restarts it on its hotspot or on a router); TCP 5577 answers state (14 bytes),
 * clock (12), timer, location and IC queries and applies set-commands to its state without
 * replying, so a later query returns what was set. main plays several controllers of different
 * types.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class LedControllerStandIn {
    public static final String MODEL = "AK001-ZJ2101";
    /** RGB, bulb RGBW, RGBW+CCT, CCT, dimmer, symphony, RGBW, bulb RGBCW, digital lights. */
    public static final int[] TYPES = {0x33, 0x44, 0x25, 0x52, 0x21, 0xA1, 0x04, 0x35, 0xD1};
    static final String PROBE = "HF-A11ASSISTHREAD";
    static final int VERSION = 5;

    /** Its current address (null while off-line) and its address on its own hotspot. */
    volatile String ip;
    final String hotspotIp;
    final int type;
    final String mac;
    DatagramSocket udp;
    ServerSocket tcp;
    final List<Socket> clients = new CopyOnWriteArrayList<>();

    /** The Wi-Fi module's settings by AT command name; joined: on a router (or its LAN) in STA mode. */
    final Map<String, String> module = new ConcurrentHashMap<>();
    boolean joined = true;
    /** The router in reach after hotspot(); null: a controller already on its LAN at ip. */
    String routerSsid, routerKey, routerIp;

    // The state reply's bytes; for symphony (0xA1) pattern is two bytes and points the pixel count.
    boolean on = true;
    int pattern = 0x61, mode = 5, speed = 0x10, red = 255, green = 0, blue = 0, warm = 128, cold = 128, colorMode = 0xF0;
    int points = 50, icType = 1, rgbSort = 0;
    byte[] timers;
    byte[] location = String.format("%-24s", "0.0         0.0").getBytes();
    long clockOffset = 0;

    public LedControllerStandIn(String ip, int type) {
        this.ip = ip;
        this.hotspotIp = ip;
        this.type = type;
        byte[] a = addressBytes(ip);
        this.mac = String.format("B4E842%02X%02X%02X", a[1], a[2], a[3]);
        restoreDefaults();
        module.put("WMODE", "STA");
        int size = type == 0x35 || type == 0x25 ? 15 : type == 0xD1 ? 9 : 14;
        timers = new byte[6 * size];
        for (int i = 0; i < timers.length; i += size) {
            timers[i] = 0x0F;
        }
    }

    public String getIp() {
        return ip;
    }

    public String getMac() {
        return mac;
    }

    /** The current value of a module setting, by its AT command name (e.g. "WSSSID"). */
    public String getSetting(String name) {
        return module.get(name);
    }

    /**
     * Makes this a module fresh from the factory, in AP mode with its hotspot at ip, and one router
     * in reach: after AT+Z in STA mode with that router's SSID and key it joins it at routerIp.
     */
    public LedControllerStandIn hotspot(String routerSsid, String routerKey, String routerIp) {
        this.routerSsid = routerSsid;
        this.routerKey = routerKey;
        this.routerIp = routerIp;
        joined = false;
        module.put("WMODE", "AP");
        return this;
    }

    public LedControllerStandIn start() throws IOException {
        InetAddress address = InetAddress.getByAddress(addressBytes(ip));
        DatagramSocket udp = new DatagramSocket(new InetSocketAddress(address, 48899));
        ServerSocket tcp = new ServerSocket();
        tcp.setReuseAddress(true);
        tcp.bind(new InetSocketAddress(address, 5577));
        this.udp = udp;
        this.tcp = tcp;
        thread(() -> answerProbes(udp));
        thread(() -> acceptClients(tcp));
        return this;
    }

    /**
     * Closes the ports and every open connection, as a controller that is switched off.
     */
    public void stop() {
        if (udp == null) {
            return;
        }
        udp.close();
        try {
            tcp.close();
            for (Socket client : clients) {
                client.close();
            }
        } catch (IOException ignored) {
        }
    }

    void restoreDefaults() {
        module.put("WMODE", "AP");
        module.put("WSSSID", "");
        module.put("WSKEY", "OPEN,NONE,");
        module.put("WAP", "11BGN,FluxNet" + mac.substring(6) + ",Auto");
        module.put("WAKEY", "OPEN,NONE");
        module.put("SOCKB", "NONE");
        module.put("TCPB", "off");
        module.put("TCPPTB", "TCP");
        module.put("TCPADDB", "");
        module.put("FVEW", "Disable");
    }

    /**
     * Answers an AT command (the text after "AT+"): a query gives "+ok=value", a write stores the
     * value and gives "+ok". MACID, WSLK (the link) and TCPLKB (socket B's link) are read-only.
     */
    synchronized String at(String command) {
        String[] c = command.split("=", 2);
        switch (c[0]) {
            case "Q": return null;
            case "Z": return "+ok";
            case "RELD": restoreDefaults(); return "+ok";
            case "MACID": return "+ok=" + mac;
            case "WSLK": return joined ? module.get("WSSSID") + "(" + ip + ")" : "Disconnected";
            case "TCPLKB":
                boolean linked = joined && (!module.get("SOCKB").equalsIgnoreCase("NONE") || module.get("TCPB").equals("on"));
                return "+ok=" + (linked ? "on" : "off");
        }
        if (!module.containsKey(c[0])) {
            return "+ERR=-2";
        }
        if (c.length == 1) {
            return "+ok=" + module.get(c[0]);
        }
        module.put(c[0], c[1]);
        return "+ok";
    }

    /**
     * AT+Z: restarts with the module's settings. AP mode: on its hotspot. STA mode: on the router if
     * it takes the SSID and key, else off-line; a controller without a router stays on its LAN.
     */
    synchronized void reboot() throws IOException {
        boolean sta = module.get("WMODE").equalsIgnoreCase("STA");
        String[] key = module.get("WSKEY").split(",", 3);
        joined = sta && (routerSsid == null || routerSsid.equals(module.get("WSSSID")) && key.length == 3 && routerKey.equals(key[2]));
        String next = routerSsid == null ? ip : !sta ? hotspotIp : joined ? routerIp : null;
        if (!Objects.equals(next, ip)) {
            stop();
            udp = null;
            ip = next;
            if (next != null) {
                start();
            }
        }
    }

    static byte[] addressBytes(String ip) {
        byte[] a = new byte[4];
        String[] parts = ip.split("\\.");
        for (int i = 0; i < 4; i++) {
            a[i] = (byte) Integer.parseInt(parts[i]);
        }
        return a;
    }

    static void thread(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    void answerProbes(DatagramSocket udp) {
        byte[] buffer = new byte[2048];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                String text = new String(buffer, 0, packet.getLength()).trim();
                String answer = text.equals(PROBE) ? ip + "," + mac + "," + MODEL
                        : text.startsWith("AT+") ? at(text.substring(3)) : null;
                if (answer != null) {
                    // The app's UDP requests start waiting only after sending; a reply that comes
                    // too soon is read only after their timeout.
                    Thread.sleep(50);
                    byte[] reply = answer.getBytes();
                    udp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
                if (text.equals("AT+Z")) {
                    reboot();
                }
            } catch (IOException | InterruptedException ignored) {
            }
        }
    }

    void acceptClients(ServerSocket tcp) {
        while (!tcp.isClosed()) {
            try {
                Socket client = tcp.accept();
                clients.add(client);
                thread(() -> serve(client));
            } catch (IOException ignored) {
            }
        }
    }

    void serve(Socket client) {
        try (Socket socket = client) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            byte[] buffer = new byte[4096];
            int count = 0;
            while (!tcp.isClosed()) {
                int read = in.read(buffer, count, buffer.length - count);
                if (read < 0) {
                    return;
                }
                count += read;
                int length;
                while (count > 0 && count >= (length = frameLength(buffer[0] & 0xFF))) {
                    byte[] frame = Arrays.copyOf(buffer, length);
                    // The app's IC-type query (0x63) carries no checksum.
                    if (length > 1 && (frame[0] == 0x63 || frame[length - 1] == sum(frame, length - 1))) {
                        byte[] reply = handle(frame);
                        if (reply != null) {
                            out.write(reply);
                            out.flush();
                        }
                    }
                    System.arraycopy(buffer, length, buffer, 0, count - length);
                    count -= length;
                }
            }
        } catch (IOException ignored) {
        } finally {
            clients.remove(client);
        }
    }

    /**
     * A command's length, as this type of controller expects it: two white channels (0x25, 0x35)
     * make levels 9 bytes, symphony (0xA1) takes two-byte modes and 291-byte custom programs, and
     * the timer frame holds this type's six records. An unknown byte counts as a frame of 1.
     */
    int frameLength(int command) {
        boolean twoWhites = type == 0x25 || type == 0x35;
        boolean symphony = type == 0xA1;
        switch (command) {
            case 0x82: return 3;
            case 0x81: case 0x71: case 0x63: case 0x64: case 0x84: return 4;
            case 0x11: case 0x22: return 5;
            case 0x61: return symphony ? 6 : 5;
            case 0x73: return 6;
            case 0x39: return 7;
            case 0x31: return twoWhites ? 9 : 8;
            case 0x10: return 12;
            case 0x62: return 17;
            case 0x83: return 27;
            case 0x21: return timers.length + 4;
            case 0x51: return symphony ? 291 : 70;
            default: return 1;
        }
    }

    static byte sum(byte[] data, int count) {
        int sum = 0;
        for (int i = 0; i < count; i++) {
            sum += data[i];
        }
        return (byte) sum;
    }

    static byte[] withChecksum(int... values) {
        byte[] frame = new byte[values.length + 1];
        for (int i = 0; i < values.length; i++) {
            frame[i] = (byte) values[i];
        }
        frame[values.length] = sum(frame, values.length);
        return frame;
    }

    /**
     * Applies a command; returns the reply for a query, null otherwise.
     */
    synchronized byte[] handle(byte[] f) {
        int n = f.length;
        switch (f[0] & 0xFF) {
            case 0x81: return state();
            case 0x11: return clock();
            case 0x22: {
                int[] reply = new int[timers.length + 3];
                reply[0] = 0x0F;
                reply[1] = 0x22;
                for (int i = 0; i < timers.length; i++) {
                    reply[i + 2] = timers[i];
                }
                return withChecksum(reply);
            }
            case 0x63: return withChecksum(0x63, points >> 8, points, icType, rgbSort);
            case 0x82: {
                int[] reply = new int[25];
                reply[0] = 0x82;
                for (int i = 0; i < 24; i++) {
                    reply[i + 1] = location[i];
                }
                return withChecksum(reply);
            }
            case 0x71: case 0x73: on = f[1] == 0x23; break;
            case 0x31:
                red = f[1] & 0xFF;
                green = f[2] & 0xFF;
                blue = f[3] & 0xFF;
                warm = f[4] & 0xFF;
                cold = n == 9 ? f[5] & 0xFF : 0;
                colorMode = f[n - 3] & 0xFF;
                pattern = 0x61;
                break;
            case 0x39:
                warm = f[1] & 0xFF;
                cold = f[2] & 0xFF;
                colorMode = 0x0F;
                pattern = 0x61;
                break;
            case 0x61:
                pattern = n == 6 ? (f[1] & 0xFF) << 8 | f[2] & 0xFF : f[1] & 0xFF;
                speed = f[n - 3] & 0xFF;
                break;
            case 0x51:
                pattern = 0x60;
                if (n == 70) {
                    speed = f[65] & 0xFF;
                }
                break;
            case 0x21: timers = Arrays.copyOfRange(f, 1, n - 3); break;
            case 0x10: {
                Calendar set = Calendar.getInstance();
                set.set(2000 + f[2], f[3] - 1, f[4], f[5], f[6], f[7]);
                clockOffset = set.getTimeInMillis() - System.currentTimeMillis();
                break;
            }
            case 0x62:
                points = (f[1] & 0xFF) << 8 | f[2] & 0xFF;
                icType = f[3] & 0xFF;
                rgbSort = f[4] & 0xFF;
                break;
            case 0x64: mode = f[1] & 0xFF; break;
            case 0x83: location = Arrays.copyOfRange(f, 1, 25); break;
            case 0x84: colorMode = f[1] & 0xFF; break;
        }
        return null;
    }

    /**
     * 0x81, type, power, pattern, mode, speed, R, G, B, warm, version, cold, colour mode. The dimmer
     * (0x21) and CCT (0x52) types report their white levels in R and G; symphony (0xA1) reports its
     * pattern in bytes 3 (high) and 4, and its pixel count in bytes 11 (high) and 12.
     */
    byte[] state() {
        int[] s = {0x81, type, on ? 0x23 : 0x24, pattern, mode, speed, red, green, blue, warm, VERSION, cold, colorMode};
        if (type == 0x21 || type == 0x52) {
            s[6] = warm;
            s[7] = cold;
        } else if (type == 0xA1) {
            s[3] = pattern >> 8;
            s[4] = pattern;
            s[11] = points >> 8;
            s[12] = points;
        }
        return withChecksum(s);
    }

    /**
     * 0x0F, 0x11, 0x14, yy, mm, dd, hh, mi, ss, weekday (Monday 1 .. Sunday 7), 0x00.
     */
    byte[] clock() {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis() + clockOffset);
        return withChecksum(0x0F, 0x11, 0x14, now.get(Calendar.YEAR) - 2000, now.get(Calendar.MONTH) + 1,
                now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE),
                now.get(Calendar.SECOND), (now.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1, 0x00);
    }

    /**
     * Arguments: an address prefix such as "127.0.0." (one controller of each type from .11 on) or
     * one or more addresses (types in TYPES order). Runs until killed.
     */
    public static void main(String[] args) throws Exception {
        String[] ips = args.length > 0 ? args : new String[]{"127.0.0."};
        if (ips.length == 1 && ips[0].endsWith(".")) {
            String prefix = ips[0];
            ips = new String[TYPES.length];
            for (int i = 0; i < TYPES.length; i++) {
                ips[i] = prefix + (11 + i);
            }
        }
        for (int i = 0; i < ips.length; i++) {
            LedControllerStandIn device = new LedControllerStandIn(ips[i], TYPES[i % TYPES.length]).start();
            System.out.println(String.format("controller 0x%02X at %s, MAC %s", device.type, device.ip, device.mac));
        }
        Thread.currentThread().join();
    }
}
