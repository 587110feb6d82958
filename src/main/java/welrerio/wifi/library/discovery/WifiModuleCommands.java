/*
 * Reads and changes the settings of a Wi-Fi module over UDP. The module is reached through
 * DeviceDiscovery at a given IP, or through BroadcastDiscovery when the IP is not known. Apart
 * from getModuleInfo, each public method follows the same fixed order: open the socket,
 * enterCmdMode, send AT-style commands and parse the "+ok=" replies, then run exitCmdMode and
 * close in the finally block. The socket is opened fresh on each call and shared by nothing else.
 * Failures come back inside the Result rather than as thrown exceptions. The configuration methods
 * end by sending "AT+Z" so the new settings take effect.
 */
package welrerio.wifi.library.discovery;

import java.io.IOException;
import welrerio.wifi.library.Logger;
import welrerio.wifi.library.command.Result;
import welrerio.wifi.library.model.DeviceModel;

/**
 * Combined Wifi module commands, use DeviceDiscovery internally
 */
public class WifiModuleCommands {

    /**
     * Value holder filled by getWifiInfo and getStaWifiInfo. A field keeps its constructor default
     * when its reply does not start with "+ok=" or has too few comma-separated fields.
     */
    public static class WifiInfo2 {
        public boolean staEnabled;
        /**
         * Set only when the module reports station mode, from the AT+WSLK reply. "Disconnected"
         * gives 1, "RF Off" gives 3, and a "(" after the first character gives 2. Any other reply
         * leaves the default of 1.
         */
        public int linkState;
        public String ssid;
        public String staAuthMode;
        public String staEncryption;
        public String staPassword;
        /**
         * Holds the second comma field of the AT+WAP reply, and only when that reply has at least
         * three fields.
         */
        public String apMode;
        public String apAuthMode;
        public String apEncryption;
        public String apPassword;
        /**
         * No method in this class assigns this field, so it stays "".
         */
        public String reserved;
        /**
         * Queried only by getWifiInfo when its supportFVEW argument is true; otherwise it stays
         * false.
         */
        public boolean fvewEnabled;

        /**
         * Every string starts as "" rather than null, so string methods called on an unset field
         * do not throw.
         */
        public WifiInfo2() {
            this.staEnabled = false;
            this.linkState = 1;
            this.ssid = "";
            this.staAuthMode = "";
            this.staEncryption = "";
            this.staPassword = "";
            this.apMode = "";
            this.apAuthMode = "";
            this.apEncryption = "";
            this.apPassword = "";
            this.reserved = "";
            this.fvewEnabled = false;
        }
    }

    /**
     * Filled by the socket and TCP status methods, where connected means two different things. In
     * getSocketStatus and getSocketStatusWithMac it means the AT+SOCKB address matches the
     * caller's string. In getTcpStatus and getTcpStatusWithMac it means the AT+TCPB reply starts
     * with "+ok=on".
     */
    public static class SocketStatus {
        public boolean connected;
        /**
         * Queried only after connected is found true; otherwise it stays false.
         */
        public boolean tcpKeepAlive;
        /**
         * Only the WithMac variants set this field.
         */
        public String macId;
        public String socketAddress;

        /**
         * socketAddress starts as "" and getSocketStatus compares it with equalsIgnoreCase. When
         * the AT+SOCKB reply lacks "+ok=", that comparison still runs and matches only a caller
         * string of "".
         */
        public SocketStatus() {
            this.connected = false;
            this.tcpKeepAlive = false;
            this.macId = "";
            this.socketAddress = "";
        }
    }

    /**
     * Enter command mode
     */
    private static void enterCmdMode(DeviceDiscovery device, String ip) throws Exception {
        // Starting from "" means that if both attempts throw, the check below still sees an empty
        // reply and fails.
        String strRep = "";
        // Makes at most two attempts, each after a 100 ms pause. The first request that returns
        // without throwing ends the loop, even if its reply is empty.
        for (int i = 0; i < 2; i++) {
            Thread.sleep(100);

            try {
                strRep = device.request("HF-A11ASSISTHREAD");
                break;
            } catch (Exception exception) {
                //retry
            }
        }

        // A null or empty reply, including the case where both attempts threw, raises an
        // exception. Callers turn it into an error Result, and their finally blocks still run
        // exitCmdMode and close.
        if (strRep == null || strRep.equalsIgnoreCase("")) {

            throw new Exception("enterCMDModeTry failed");
        }

        // Answers the handshake reply with "+ok". Every caller sends its AT commands only after
        // this returns.
        device.send("+ok");

        Logger.log("enterCMDModeTry  OK");
    }

    /**
     * Exit command mode
     */
    private static void exitCmdMode(DeviceDiscovery device, String ip) throws IOException {
        // Sends "AT+Q\r" twice and reads no reply. If the first send throws an IOException, the
        // second is skipped and the caller's finally block logs the error.
        for (int i = 0; i < 2; i++) {
            device.send("AT+Q\r");
        }

    }

    /**
     * Get module info by broadcast
     */
    public static Result<DeviceModel> getModuleInfo() {
        // Uses a broadcast socket instead of a per-IP DeviceDiscovery, so no IP is needed and
        // command mode is never entered. The value is the first reply that parses into a non-null
        // DeviceModel.
        Result<DeviceModel> result = new Result<DeviceModel>();
        BroadcastDiscovery discovery = new BroadcastDiscovery();

        // The close in the finally block runs on every path, including the early return when open
        // fails.
        try {
            //open the udp socket
            if (!discovery.open()) {

                result.setErrorMessage("open udp error!");
                return result;
            }

            DeviceModel model = null;
            // Makes up to three attempts, each passing 2000 to the request. An empty reply or a
            // parse exception broadcasts "AT+Q\r" and waits 100 ms before the next attempt.
            for (int i = 0; i < 3; i++) {
                try {
                    String strResponse = discovery.request("HF-A11ASSISTHREAD", 2000);
                    if (strResponse == null || strResponse.equalsIgnoreCase("")) {
                        throw new Exception("Response empty");
                    }
                    // If parse returns null without throwing, the loop goes on to the next attempt
                    // without the AT+Q broadcast.
                    model = DeviceModel.parse(strResponse);
                } catch (Exception exception) {
                    exception.printStackTrace();
                    // Broadcasts the same text that exitCmdMode sends before the next attempt.
                    discovery.broadcast("AT+Q\r");
                    Thread.sleep(100);
                    continue;
                }

                if (model != null) {
                    break;
                }
            }

            // When all three attempts fail, model is still null and the result gets the timeout
            // message instead of a value.
            if (model != null) {
                result.setValue(model);
                return result;
            }
            result.setErrorMessage("getModuleInfo response empty or time out");
            return result;
        } catch (Exception exception) {
            // Reached by an exception from open, broadcast, or an interrupted sleep outside the
            // per-attempt handler.
            exception.printStackTrace();
            result.setErrorMessage(exception.getMessage());
            return result;
        } finally {
            try {

                discovery.close();
                Logger.log("request.Close()  OK");
            } catch (Exception e) {

                Logger.log("request.Close()  error:" + e.getMessage());
            }
        }
    }

    /**
     * Get device MAC ID
     */
    public static Result<String> getMacId(String ip) {

        Result<String> result = new Result<String>();
        // This method, getStaWifiInfo, getSocketStatus and getSocketStatusWithMac open with
        // open(0); the other methods call open() with no argument.
        DeviceDiscovery device = new DeviceDiscovery(ip);

        try {
            //open the udp socket
            if (!device.open(0)) {

                result.setErrorMessage("open udp error!");
                return result;
            }

            //enter command mode
            enterCmdMode(device, ip);

            // Sends AT+MACID up to three times and returns on the first reply starting with
            // "+ok=". For example, "+ok=ABC123" yields "ABC123", because startsWith guarantees
            // indexOf returns 0 and the substring begins at 4. If no reply matches, control
            // reaches the final return with neither a value nor an error set.
            for (int i = 0; i < 3; i++) {


                String strResponse = device.request("AT+MACID\r");

                if (strResponse.startsWith("+ok=")) {
                    String MACId = strResponse.substring(strResponse.indexOf("+ok=") + 4);
                    result.setValue(MACId);
                    return result;
                }
            }
        } catch (Exception exception) {
            result.setErrorMessage(exception.getMessage());
            return result;
        } finally {
            try {

                // The finally block runs even after the return inside the loop. Exit and close sit
                // in separate try blocks, so a failed exit still leaves the socket closed.
                exitCmdMode(device, ip);

                Logger.log("existCMDModeTry  OK");
            } catch (Exception e) {
                Logger.log("existCMDModeTry  error:" + e.getMessage());
            }

            try {

                device.close();
                Logger.log("request.Close()  OK");
            } catch (Exception e) {

                Logger.log("request.Close()  error:" + e.getMessage());
            }
        }

        return result;
    }

    /**
     * Get WIFI info
     */
    public static Result<WifiInfo2> getWifiInfo(String ip, boolean supportFVEW) {
        // Runs the queries in a fixed order on one session: WMODE, then WSLK when in station mode,
        // then WSSSID, WSKEY, WAP, WAKEY, and optionally FVEW. Every query must finish for any
        // value to be returned.
        Result<WifiInfo2> result = new Result<WifiInfo2>();
        DeviceDiscovery device = new DeviceDiscovery(ip);

        try {
            WifiInfo2 wifiInfo = new WifiInfo2();

            //open the udp socket
            if (!device.open()) {

                result.setErrorMessage("open udp error!");
                return result;
            }

            //enter command mode
            enterCmdMode(device, ip);

            //check wifi station mode
            if (device.request("AT+WMODE\r").equalsIgnoreCase("+ok=STA")) {
                // The whole WMODE reply must equal "+ok=STA", ignoring case; any other reply skips
                // the link query and marks station mode off.
                wifiInfo.staEnabled = true;

                // The link reply is compared as whole text, with no "+ok=" prefix stripped.
                String strResponse = device.request("AT+WSLK\r");
                if (strResponse.equalsIgnoreCase("Disconnected")) {
                    wifiInfo.linkState = 1;
                } else if (strResponse.equalsIgnoreCase("RF Off")) {
                    wifiInfo.linkState = 3;
                } else if (strResponse.indexOf("(") > 0) {
                    // A reply such as "Home(x)" has "(" at index 4 and gives 2. A reply of "(x)"
                    // has it at index 0, so it keeps the default 1.
                    wifiInfo.linkState = 2;
                }
            } else {
                wifiInfo.staEnabled = false;
            }

            //SSID
            String strResponse = device.request("AT+WSSSID\r");
            // The SSID is everything after "+ok=", commas included, so it is not split the way the
            // key replies are.
            if (strResponse.startsWith("+ok=")) {
                wifiInfo.ssid = strResponse.substring(strResponse.indexOf("+ok=") + 4);
            }

            //SECURITY ACCESS MODE
            strResponse = device.request("AT+WSKEY\r");
            if (strResponse.startsWith("+ok=")) {
                String temp = strResponse.substring(strResponse.indexOf("+ok=") + 4);
                // For example, "+ok=WPA2PSK,AES,pw" splits into three fields: auth, encryption and
                // password. Fields after the third are ignored. Because String.split drops
                // trailing empty strings, "OPEN,NONE," gives two fields and leaves the password
                // "".
                String[] sSplit = temp.split(",");
                if (sSplit.length >= 3) {
                    wifiInfo.staAuthMode = sSplit[0];
                    wifiInfo.staEncryption = sSplit[1];
                    wifiInfo.staPassword = sSplit[2];
                } else if (sSplit.length >= 2) {
                    wifiInfo.staAuthMode = sSplit[0];
                    wifiInfo.staEncryption = sSplit[1];
                }
            }

            //WIFI AP access mode
            strResponse = device.request("AT+WAP\r");
            if (strResponse.startsWith("+ok=")) {
                String temp = strResponse.substring(strResponse.indexOf("+ok=") + 4);
                // Only the second field is kept; for example, "a,b,c" gives apMode "b". A reply
                // with fewer than three fields leaves apMode "".
                String[] sSplit = temp.split(",");
                if (sSplit.length >= 3) {
                    wifiInfo.apMode = sSplit[1];
                }
            }

            //WIFI AP Security access mode
            strResponse = device.request("AT+WAKEY\r");
            if (strResponse.startsWith("+ok=")) {
                String temp = strResponse.substring(strResponse.indexOf("+ok=") + 4);
                String[] sSplit = temp.split(",");
                // The AP key reply is parsed by the same rules as the station key: three or more
                // fields fill all three values, and two fields leave the password "".
                if (sSplit.length >= 3) {
                    wifiInfo.apAuthMode = sSplit[0];
                    wifiInfo.apEncryption = sSplit[1];
                    wifiInfo.apPassword = sSplit[2];
                } else if (sSplit.length >= 2) {
                    wifiInfo.apAuthMode = sSplit[0];
                    wifiInfo.apEncryption = sSplit[1];
                }
            }

            // Only this method sends AT+FVEW. The prefix match "+ok=Enable" is case-sensitive,
            // unlike the WMODE comparison.
            if (supportFVEW) {
                strResponse = device.request("AT+FVEW\r");
                if (strResponse.startsWith("+ok=Enable")) {
                    wifiInfo.fvewEnabled = true;
                } else {
                    wifiInfo.fvewEnabled = false;
                }
            }

            //set to result
            result.setValue(wifiInfo);
        } catch (Exception exception) {
            // Any exception, including one from enterCmdMode, discards the partly filled
            // WifiInfo2, and the result carries only the message.
            result.setErrorMessage(exception.getMessage());
            return result;
        } finally {
            try {

                exitCmdMode(device, ip);

                Logger.log("existCMDModeTry  OK");
            } catch (Exception e) {
                Logger.log("existCMDModeTry  error:" + e.getMessage());
            }

            try {

                device.close();
                Logger.log("request.Close()  OK");
            } catch (Exception e) {

                Logger.log("request.Close()  error:" + e.getMessage());
            }
        }

        return result;
    }

    /**
     * Get WIFI info
     */
    public static Result<WifiInfo2> getStaWifiInfo(String ip) {
        // Follows the same query sequence and parsing as getWifiInfo, but opens with open(0) and
        // never sends AT+FVEW, so fvewEnabled is always false here.
        Result<WifiInfo2> result = new Result<WifiInfo2>();
        DeviceDiscovery device = new DeviceDiscovery(ip);

        try {
            WifiInfo2 wifiInfo = new WifiInfo2();

            //open the udp socket
            if (!device.open(0)) {

                result.setErrorMessage("open udp error!");
                return result;
            }

            //enter command mode
            enterCmdMode(device, ip);

            //check wifi station mode
            if (device.request("AT+WMODE\r").equalsIgnoreCase("+ok=STA")) {
                wifiInfo.staEnabled = true;

                String strResponse = device.request("AT+WSLK\r");
                if (strResponse.equalsIgnoreCase("Disconnected")) {
                    wifiInfo.linkState = 1;
                } else if (strResponse.equalsIgnoreCase("RF Off")) {
                    wifiInfo.linkState = 3;
                } else if (strResponse.indexOf("(") > 0) {
                    wifiInfo.linkState = 2;
                }
            } else {
                wifiInfo.staEnabled = false;
            }

            //SSID
            String strResponse = device.request("AT+WSSSID\r");
            if (strResponse.startsWith("+ok=")) {
                wifiInfo.ssid = strResponse.substring(strResponse.indexOf("+ok=") + 4);
            }

            //SECURITY ACCESS MODE
            strResponse = device.request("AT+WSKEY\r");
            if (strResponse.startsWith("+ok=")) {
                String temp = strResponse.substring(strResponse.indexOf("+ok=") + 4);
                String[] sSplit = temp.split(",");
                if (sSplit.length >= 3) {
                    wifiInfo.staAuthMode = sSplit[0];
                    wifiInfo.staEncryption = sSplit[1];
                    wifiInfo.staPassword = sSplit[2];
                } else if (sSplit.length >= 2) {
                    wifiInfo.staAuthMode = sSplit[0];
                    wifiInfo.staEncryption = sSplit[1];
                }
            }

            //WIFI AP access mode
            strResponse = device.request("AT+WAP\r");
            if (strResponse.startsWith("+ok=")) {
                String temp = strResponse.substring(strResponse.indexOf("+ok=") + 4);
                String[] sSplit = temp.split(",");
                if (sSplit.length >= 3) {
                    wifiInfo.apMode = sSplit[1];
                }
            }

            //WIFI AP Security access mode
            strResponse = device.request("AT+WAKEY\r");
            if (strResponse.startsWith("+ok=")) {
                String temp = strResponse.substring(strResponse.indexOf("+ok=") + 4);
                String[] sSplit = temp.split(",");
                if (sSplit.length >= 3) {
                    wifiInfo.apAuthMode = sSplit[0];
                    wifiInfo.apEncryption = sSplit[1];
                    wifiInfo.apPassword = sSplit[2];
                } else if (sSplit.length >= 2) {
                    wifiInfo.apAuthMode = sSplit[0];
                    wifiInfo.apEncryption = sSplit[1];
                }
            }

            //set to result
            result.setValue(wifiInfo);
        } catch (Exception exception) {
            result.setErrorMessage(exception.getMessage());
            return result;
        } finally {
            try {

                exitCmdMode(device, ip);

                Logger.log("existCMDModeTry  OK");
            } catch (Exception e) {
                Logger.log("existCMDModeTry  error:" + e.getMessage());
            }

            try {

                device.close();
                Logger.log("request.Close()  OK");
            } catch (Exception e) {

                Logger.log("request.Close()  error:" + e.getMessage());
            }
        }

        return result;
    }

    /**
     * Get Socket B
     */
    public static Result<SocketStatus> getSocketStatus(String ip, String socketAddressInCode) {
        // The caller's socketAddressInCode is the expected AT+SOCKB setting. The module counts as
        // connected only when its reported setting equals that string, ignoring case.
        Result<SocketStatus> result = new Result<SocketStatus>();
        DeviceDiscovery device = new DeviceDiscovery(ip);

        try {
            SocketStatus socketStatus = new SocketStatus();

            //open the udp socket
            if (!device.open(0)) {

                result.setErrorMessage("open udp error!");
                return result;
            }

            //enter command mode
            enterCmdMode(device, ip);

            //check socket status
            String strResponse = device.request("AT+SOCKB\r");
            // The address is the whole text after "+ok=", including any commas.
            if (strResponse.startsWith("+ok=")) {
                socketStatus.socketAddress = strResponse.substring(strResponse.indexOf("+ok=") + 4);
            }

            // For example, a caller string of "abc" with the reply "+ok=ABC" gives connected true.
            // A reply lacking "+ok=" leaves "", which matches only an empty caller string.
            if (socketStatus.socketAddress.equalsIgnoreCase(socketAddressInCode)) {
                socketStatus.connected = true;
            } else {
                socketStatus.connected = false;
            }

            //check TCP Keep ALIVE
            if (socketStatus.connected) {
                // Keep-alive is queried only when connected. The text after "+ok=" must equal
                // "on", ignoring case; a reply without that prefix leaves the field false.
                strResponse = device.request("AT+TCPLKB\r");
                if (strResponse.startsWith("+ok=")) {
                    String enableTCPKeepAlive = strResponse.substring(strResponse.indexOf("+ok=") + 4);
                    if (enableTCPKeepAlive.equalsIgnoreCase("on")) {
                        socketStatus.tcpKeepAlive = true;
                    } else {
                        socketStatus.tcpKeepAlive = false;
                    }
                }
            }

            //set to result
            result.setValue(socketStatus);
        } catch (Exception exception) {
            result.setErrorMessage(exception.getMessage());
            return result;
        } finally {
            try {
                exitCmdMode(device, ip);
                Logger.log("existCMDModeTry  OK");
            } catch (Exception e) {
                Logger.log("existCMDModeTry  error:" + e.getMessage());
            }

            try {

                device.close();
                Logger.log("request.Close()  OK");
            } catch (Exception e) {

                Logger.log("request.Close()  error:" + e.getMessage());
            }
        }

        return result;
    }

    /**
     * Get Socket B with MAC ID
     */
    public static Result<SocketStatus> getSocketStatusWithMac(String ip, String socketAddressInCode) {
        // Works like getSocketStatus but also reads the MAC address on the same session.
        Result<SocketStatus> result = new Result<SocketStatus>();
        DeviceDiscovery device = new DeviceDiscovery(ip);

        try {
            SocketStatus socketStatus = new SocketStatus();

            //open the udp socket
            if (!device.open(0)) {

                result.setErrorMessage("open udp error!");
                return result;
            }

            //enter command mode
            enterCmdMode(device, ip);

            //check socket status
            String strResponse = device.request("AT+SOCKB\r");
            if (strResponse.startsWith("+ok=")) {
                socketStatus.socketAddress = strResponse.substring(strResponse.indexOf("+ok=") + 4);
            }

            if (socketStatus.socketAddress.equalsIgnoreCase(socketAddressInCode)) {
                socketStatus.connected = true;
            } else {
                socketStatus.connected = false;
            }

            //get MAC

            {
                // The braces only limit scope. The MAC is requested whether or not connected is
                // true, between the socket check and the keep-alive query.
                strResponse = device.request("AT+MACID\r");
                if (strResponse.startsWith("+ok=")) {
                    socketStatus.macId = strResponse.substring(strResponse.indexOf("+ok=") + 4);
                }
            }

            //check TCP Keep ALIVE
            if (socketStatus.connected) {
                strResponse = device.request("AT+TCPLKB\r");
                if (strResponse.startsWith("+ok=")) {
                    String enableTCPKeepAlive = strResponse.substring(strResponse.indexOf("+ok=") + 4);
                    if (enableTCPKeepAlive.equalsIgnoreCase("on")) {
                        socketStatus.tcpKeepAlive = true;
                    } else {
                        socketStatus.tcpKeepAlive = false;
                    }
                }
            }

            //set to result
            result.setValue(socketStatus);
        } catch (Exception exception) {
            result.setErrorMessage(exception.getMessage());
            return result;
        } finally {
            try {
                exitCmdMode(device, ip);
                Logger.log("existCMDModeTry  OK");
            } catch (Exception e) {
                Logger.log("existCMDModeTry  error:" + e.getMessage());
            }

            try {

                device.close();
                Logger.log("request.Close()  OK");
            } catch (Exception e) {

                Logger.log("request.Close()  error:" + e.getMessage());
            }
        }

        return result;
    }

    /**
     * Get TCP B status
     */
    public static Result<SocketStatus> getTcpStatus(String ip) {
        // Here connected comes from AT+TCPB, not from comparing an address. It is a case-sensitive
        // prefix test, so "+ok=ON" counts as not connected.
        Result<SocketStatus> result = new Result<SocketStatus>();
        DeviceDiscovery device = new DeviceDiscovery(ip);

        try {
            SocketStatus socketStatus = new SocketStatus();

            //open the udp socket
            if (!device.open()) {

                result.setErrorMessage("open udp error!");
                return result;
            }

            //enter command mode
            enterCmdMode(device, ip);

            //check socket status
            String strResponse = device.request("AT+TCPB\r");
            if (strResponse.startsWith("+ok=on")) {
                socketStatus.connected = true;
            } else {
                socketStatus.connected = false;
            }

            //get TCP Keep ALIVE
            if (socketStatus.connected) {
                strResponse = device.request("AT+TCPLKB\r");
                // Uses a prefix test rather than the exact, case-insensitive "on" comparison made
                // in getSocketStatus.
                if (strResponse.startsWith("+ok=on")) {
                    socketStatus.tcpKeepAlive = true;
                } else {
                    socketStatus.tcpKeepAlive = false;
                }
            }

            //set to result
            result.setValue(socketStatus);
        } catch (Exception exception) {
            result.setErrorMessage(exception.getMessage());
            return result;
        } finally {
            try {
                exitCmdMode(device, ip);
                Logger.log("existCMDModeTry  OK");
            } catch (Exception e) {
                Logger.log("existCMDModeTry  error:" + e.getMessage());
            }

            try {

                device.close();
                Logger.log("request.Close()  OK");
            } catch (Exception e) {

                Logger.log("request.Close()  error:" + e.getMessage());
            }
        }

        return result;
    }

    /**
     * Get TCP B status with MAC ID
     */
    public static Result<SocketStatus> getTcpStatusWithMac(String ip) {
        // Works like getTcpStatus and also reads the MAC address. The MAC query runs even when TCP
        // is off.
        Result<SocketStatus> result = new Result<SocketStatus>();
        DeviceDiscovery device = new DeviceDiscovery(ip);

        try {
            SocketStatus socketStatus = new SocketStatus();

            //open the udp socket
            if (!device.open()) {

                result.setErrorMessage("open udp error!");
                return result;
            }

            //enter command mode
            enterCmdMode(device, ip);

            //check socket status
            String strResponse = device.request("AT+TCPB\r");
            if (strResponse.startsWith("+ok=on")) {
                socketStatus.connected = true;
            } else {
                socketStatus.connected = false;
            }

            //get MAC

            {
                strResponse = device.request("AT+MACID\r");
                if (strResponse.startsWith("+ok=")) {
                    socketStatus.macId = strResponse.substring(strResponse.indexOf("+ok=") + 4);
                }
            }

            //get TCP Keep ALIVE
            if (socketStatus.connected) {
                strResponse = device.request("AT+TCPLKB\r");
                if (strResponse.startsWith("+ok=on")) {
                    socketStatus.tcpKeepAlive = true;
                } else {
                    socketStatus.tcpKeepAlive = false;
                }
            }

            //set to result
            result.setValue(socketStatus);
        } catch (Exception exception) {
            result.setErrorMessage(exception.getMessage());
            return result;
        } finally {
            try {
                exitCmdMode(device, ip);
                Logger.log("existCMDModeTry  OK");
            } catch (Exception e) {
                Logger.log("existCMDModeTry  error:" + e.getMessage());
            }

            try {

                device.close();
                Logger.log("request.Close()  OK");
            } catch (Exception e) {

                Logger.log("request.Close()  error:" + e.getMessage());
            }
        }

        return result;
    }

    /**
     * Configure IOT Wifi Module for WIFI Station Mode with plain password and Socket B
     */
    public static Result<Integer> configureStaSocket(String ip, String ssid, String authMode, String cipher, String password, String socketConfigCommand) {
        // Returns 0 on success. On failure, step records the last stage reached: 0 for the
        // handshake, 1 for SSID and key, 2 for station mode, and 3 for the socket command. A
        // failed open instead sets only an error message.
        Result<Integer> result = new Result<Integer>();
        DeviceDiscovery device = new DeviceDiscovery(ip);
        int step = 0;

        try {
            //open the udp socket
            if (!device.open()) {

                result.setErrorMessage("open udp error!");
                return result;
            }

            //enter command mode
            enterCmdMode(device, ip);
            step = 1;

            //set SSID and key
            device.request("AT+WSSSID=" + ssid + "\r", 8000);
            // The replies to these requests are not inspected, so only a thrown exception counts
            // as failure. Commands are spaced 100 ms apart and each request is passed 8000.
            Thread.sleep(100);
            // Joins the fields with commas. For example, "WPA2PSK", "AES" and "pw" become
            // "AT+WSKEY=WPA2PSK,AES,pw\r".
            device.request("AT+WSKEY=" + authMode + "," + cipher + "," + password + "\r", 8000);

            //set wifi station mode
            step = 2;
            Thread.sleep(100);
            device.request("AT+WMODE=STA\r", 8000);

            //set socket config
            step = 3;
            Thread.sleep(100);
            device.request("AT+SOCKB=" + socketConfigCommand + "\r", 8000);

            //reboot to apply setting
            for (int i = 0; i < 3; i++) {
                // Sends AT+Z three times with 800 ms pauses, about 2.4 s in all. Exceptions are
                // swallowed inside each iteration, so a failing reboot does not change the value
                // 0.
                try {
                    device.send("AT+Z\r");
                    Thread.sleep(800);
                } catch (Exception exception) {
                    //ignore, try again
                }
            }

            result.setValue(0);
        } catch (Exception exception) {
            // An exception from the reboot loop never reaches this point, so step 3 here comes
            // from the socket request or the sleep before it.
            result.setError(step, exception.getMessage());
            return result;
        } finally {
            try {
                // Exit and close are still attempted after the reboot commands. Failures are
                // logged but do not change the result.
                exitCmdMode(device, ip);
            } catch (Exception exception) {
                Logger.log("existCMDModeTry  error:" + exception.getMessage());
            }

            //close
            Logger.log("existCMDModeTry  OK");
            try {

                device.close();
            } catch (Exception exception) {
                Logger.log("existCMDModeTry  error:" + exception.getMessage());
            }

            //close
            Logger.log("existCMDModeTry  OK");
        }

        return result;
    }

    /**
     * Configure IOT Wifi Module for WIFI Station Mode with ENCODED PASSWORD and Socket B
     */
    public static Result<Integer> configureStaSocketEscaped(String ip, String ssid, String authMode, String cipher, String password, String socketConfigCommand) {
        // Works like configureStaSocket, except that the password is escaped before being placed
        // in the comma-separated WSKEY command. The SSID is sent unescaped.
        Result<Integer> result = new Result<Integer>();
        DeviceDiscovery device = new DeviceDiscovery(ip);
        int step = 0;

        try {
            //open the udp socket
            if (!device.open()) {

                result.setErrorMessage("open udp error!");
                return result;
            }

            //enter command mode
            enterCmdMode(device, ip);

            // The Java literal "\\\\3D" is the text \\3D, so "a=b,c" becomes "a\\3Db\\2Cc". Equals
            // signs are replaced first, and neither replacement contains "=" or ",", so the second
            // pass cannot disturb the first. A null password throws here while step is still 0.
            String passwordEncoded = password.replace("=", "\\\\3D");
            passwordEncoded = passwordEncoded.replace(",", "\\\\2C");
            step = 1;

            //set SSID and key
            device.request("AT+WSSSID=" + ssid + "\r", 8000);
            Thread.sleep(100);
            device.request("AT+WSKEY=" + authMode + "," + cipher + "," + passwordEncoded + "\r", 8000);

            //set wifi station mode
            step = 2;
            Thread.sleep(100);
            device.request("AT+WMODE=STA\r", 8000);

            //set socket config
            step = 3;
            Thread.sleep(100);
            device.request("AT+SOCKB=" + socketConfigCommand + "\r", 8000);

            //reboot to apply setting
            for (int i = 0; i < 3; i++) {
                try {
                    device.send("AT+Z\r");
                    Thread.sleep(800);
                } catch (Exception exception) {
                    //ignore, try again
                }
            }

            result.setValue(0);
        } catch (Exception exception) {
            result.setError(step, exception.getMessage());
            return result;
        } finally {
            try {
                exitCmdMode(device, ip);
            } catch (Exception exception) {
                Logger.log("existCMDModeTry  error:" + exception.getMessage());
            }

            //close
            Logger.log("existCMDModeTry  OK");
            try {

                device.close();
            } catch (Exception exception) {
                Logger.log("existCMDModeTry  error:" + exception.getMessage());
            }

            //close
            Logger.log("existCMDModeTry  OK");
        }

        return result;
    }

    /**
     * Configure IOT Wifi Module for WIFI Station Mode with plain password
     */
    public static Result<Integer> configureSta(String ip, String ssid, String authMode, String cipher, String password) {
        // Follows the same steps as configureStaSocket without the AT+SOCKB command, so step
        // reaches at most 2 before the reboot.
        Result<Integer> result = new Result<Integer>();
        DeviceDiscovery device = new DeviceDiscovery(ip);
        int step = 0;

        try {
            //open the udp socket
            if (!device.open()) {

                result.setErrorMessage("open udp error!");
                return result;
            }

            //enter command mode
            enterCmdMode(device, ip);
            step = 1;

            //set SSID and key
            device.request("AT+WSSSID=" + ssid + "\r", 8000);
            Thread.sleep(100);
            device.request("AT+WSKEY=" + authMode + "," + cipher + "," + password + "\r", 8000);

            //set wifi station mode
            step = 2;
            Thread.sleep(100);
            device.request("AT+WMODE=STA\r", 8000);

            //reboot to apply setting
            for (int i = 0; i < 3; i++) {
                try {
                    device.send("AT+Z\r");
                    Thread.sleep(800);
                } catch (Exception exception) {
                    //ignore, try again
                }
            }

            result.setValue(0);
        } catch (Exception exception) {
            result.setError(step, exception.getMessage());
            return result;
        } finally {
            try {
                exitCmdMode(device, ip);
            } catch (Exception exception) {
                Logger.log("existCMDModeTry  error:" + exception.getMessage());
            }

            //close
            Logger.log("existCMDModeTry  OK");
            try {

                device.close();
            } catch (Exception exception) {
                Logger.log("existCMDModeTry  error:" + exception.getMessage());
            }

            //close
            Logger.log("existCMDModeTry  OK");
        }

        return result;
    }

    /**
     * Set WIFI AP config
     */
    public static Result<Boolean> setApConfig(String ip, String ssid, boolean secured, String password) {
        // Sends fixed values: "11BGN" and "Auto" around the SSID, and WPA2PSK with AES when
        // secured. The replies are ignored and no AT+Z is sent, unlike the configure methods.
        Result<Boolean> result = new Result<Boolean>();
        DeviceDiscovery device = new DeviceDiscovery(ip);

        int step = 0;

        try {
            //open the udp socket
            if (!device.open()) {

                result.setErrorMessage("open udp error!");
                return result;
            }

            //enter command mode
            enterCmdMode(device, ip);

            device.request("AT+WAP=11BGN," + ssid + ",Auto\r", 5000);
            // When secured is false the password argument is not used, and the key is set to
            // OPEN,NONE.
            if (secured) {
                device.request("AT+WAKEY=WPA2PSK,AES," + password + "\r", 5000);
            } else {
                device.request("AT+WAKEY=OPEN,NONE\r", 5000);
            }

            //set to result
            result.setValue(true);
        } catch (Exception exception) {
            result.setError(step, exception.getMessage());
            return result;
        } finally {
            try {
                exitCmdMode(device, ip);
                Logger.log("existCMDModeTry  OK");
            } catch (Exception e) {
                Logger.log("existCMDModeTry  error:" + e.getMessage());
            }

            try {

                device.close();
                Logger.log("request.Close()  OK");
            } catch (Exception e) {

                Logger.log("request.Close()  error:" + e.getMessage());
            }
        }

        return result;
    }

    /**
     * Set Socket B
     */
    public static Result<Boolean> setSocket(String ip, String socketConfigCommand) {
        // Success means the reply starts with "+ok", with no "=" needed. A false value is still
        // followed by the reset commands.
        Result<Boolean> result = new Result<Boolean>();
        DeviceDiscovery device = new DeviceDiscovery(ip);

        try {
            //open the udp socket
            if (!device.open()) {

                result.setErrorMessage("open udp error!");
                return result;
            }

            //enter command mode
            enterCmdMode(device, ip);

            String strResponse = "";
            strResponse = device.request("AT+SOCKB=" + socketConfigCommand + "\r", 8000);
            if (strResponse.startsWith("+ok")) {
                result.setValue(true);
            } else {

                result.setValue(false);
            }

            //reset the module
            for (int i = 0; i < 3; i++) {
                device.send("AT+Z\r");
                Thread.sleep(800);
            }
        } catch (Exception exception) {
            result.setError(-99, exception.getMessage());
            return result;
        } finally {
            try {
                exitCmdMode(device, ip);
                Logger.log("existCMDModeTry  OK");
            } catch (Exception e) {
                Logger.log("existCMDModeTry  error:" + e.getMessage());
            }

            try {

                device.close();
                Logger.log("request.Close()  OK");
            } catch (Exception e) {

                Logger.log("request.Close()  error:" + e.getMessage());
            }
        }

        return result;
    }

    /**
     * Clear Socket B
     */
    public static Result<Boolean> clearSocket(String ip) {
        // Behaves like setSocket with the fixed setting NONE: the reply must start with "+ok", and
        // three resets follow either way.
        Result<Boolean> result = new Result<Boolean>();
        DeviceDiscovery device = new DeviceDiscovery(ip);

        try {
            //open the udp socket
            if (!device.open()) {

                result.setErrorMessage("open udp error!");
                return result;
            }

            //enter command mode
            enterCmdMode(device, ip);

            String strResponse = "";
            strResponse = device.request("AT+SOCKB=NONE\r", 8000);
            if (strResponse.startsWith("+ok")) {
                result.setValue(true);
            } else {

                result.setValue(false);
            }

            //reset the module
            for (int i = 0; i < 3; i++) {
                device.send("AT+Z\r");
                Thread.sleep(800);
            }
        } catch (Exception exception) {
            result.setError(-99, exception.getMessage());
            return result;
        } finally {
            try {
                exitCmdMode(device, ip);
                Logger.log("existCMDModeTry  OK");
            } catch (Exception e) {
                Logger.log("existCMDModeTry  error:" + e.getMessage());
            }

            try {

                device.close();
                Logger.log("request.Close()  OK");
            } catch (Exception e) {

                Logger.log("request.Close()  error:" + e.getMessage());
            }
        }

        return result;
    }

    /**
     * Restore default
     */
    public static Result<Boolean> restoreDefaults(String ip) {
        // Sends AT+RELD once and reads no reply; the loop runs a single time. The value is true as
        // soon as the send returns, and exit and close follow at once.
        Result<Boolean> result = new Result<Boolean>();
        DeviceDiscovery device = new DeviceDiscovery(ip);

        try {
            //open the udp socket
            if (!device.open()) {

                result.setErrorMessage("open udp error!");
                return result;
            }

            //enter command mode
            enterCmdMode(device, ip);

            //restore factory settings
            for (int i = 0; i < 1; i++) {
                device.send("AT+RELD\r");
            }
            result.setValue(true);

        } catch (Exception exception) {
            result.setError(-99, exception.getMessage());
            return result;
        } finally {
            try {
                exitCmdMode(device, ip);
                Logger.log("existCMDModeTry  OK");
            } catch (Exception e) {
                Logger.log("existCMDModeTry  error:" + e.getMessage());
            }

            try {

                device.close();
                Logger.log("request.Close()  OK");
            } catch (Exception e) {

                Logger.log("request.Close()  error:" + e.getMessage());
            }
        }

        return result;
    }

    /**
     * Disable TCP client
     */
    public static Result<Boolean> disableTcp(String ip) {
        // If AT+TCPB=off is not answered with "+ok", the method returns false before any reboot;
        // the finally block still exits and closes.
        Result<Boolean> result = new Result<Boolean>();
        DeviceDiscovery device = new DeviceDiscovery(ip);

        try {
            //open the udp socket
            if (!device.open()) {

                result.setErrorMessage("open udp error!");
                return result;
            }

            //enter command mode
            enterCmdMode(device, ip);

            String strResponse = "";
            strResponse = device.request("AT+TCPB=off\r", 8000);
            if (!strResponse.startsWith("+ok")) {
                result.setValue(false);
                return result;
            }

            //reboot, a failed request keeps the last response
            for (int i = 0; i < 3; i++) {
                Thread.sleep(100);

                try {
                    strResponse = device.request("AT+Z\r", 8000);
                } catch (Exception e) {
                    //ignore, check last response
                }
                if (strResponse.startsWith("+ok")) {
                    break;
                }
            }

            result.setValue(true);

        } catch (Exception exception) {
            result.setError(-99, exception.getMessage());
            return result;
        } finally {
            try {
                exitCmdMode(device, ip);
                Logger.log("existCMDModeTry  OK");
            } catch (Exception e) {
                Logger.log("existCMDModeTry  error:" + e.getMessage());
            }

            try {

                device.close();
                Logger.log("request.Close()  OK");
            } catch (Exception e) {

                Logger.log("request.Close()  error:" + e.getMessage());
            }
        }

        return result;
    }

    /**
     * Enable TCP client
     */
    public static Result<Boolean> enableTcpClient(String ip, String tcpConfigCommand) {
        // tcpConfigCommand needs at least three comma-separated fields: the first is ignored, the
        // second is the protocol and the third is the address. For example, "a,b,c" sends protocol
        // "b" and address "c". With fewer fields an ArrayIndexOutOfBoundsException gives -99, and
        // exit still runs because command mode was already entered.
        Result<Boolean> result = new Result<Boolean>();
        DeviceDiscovery device = new DeviceDiscovery(ip);

        try {
            //open the udp socket
            if (!device.open()) {

                result.setErrorMessage("open udp error!");
                return result;
            }

            //enter command mode
            enterCmdMode(device, ip);

            String[] split = tcpConfigCommand.split(",");
            String tcpProtocol = split[1];
            String tcpAddress = split[2];
            String strResponse = "";
            // The three settings are sent in order: protocol, address, then enable. The first
            // reply not starting with "+ok" stops the sequence with false, and the later commands
            // are not sent.
            strResponse = device.request("AT+TCPPTB=" + tcpProtocol + "\r", 8000);
            if (!strResponse.startsWith("+ok")) {
                result.setValue(false);
                return result;
            }
            //set tcp address
            strResponse = device.request("AT+TCPADDB=" + tcpAddress + "\r", 8000);
            if (!strResponse.startsWith("+ok")) {
                result.setValue(false);
                return result;
            }
            //turn on tcp
            strResponse = device.request("AT+TCPB=on\r", 8000);
            if (!strResponse.startsWith("+ok")) {
                result.setValue(false);
                return result;
            }

            //reboot, a failed request keeps the last response
            for (int i = 0; i < 3; i++) {
                // As in disableTcp, a thrown AT+Z request leaves the previous "+ok" reply in
                // strResponse, so the loop stops after the first failure. The reboot outcome never
                // changes the true value.
                Thread.sleep(100);

                try {
                    strResponse = device.request("AT+Z\r", 8000);
                } catch (Exception e) {
                    //ignore, check last response
                }
                if (strResponse.startsWith("+ok")) {
                    break;
                }
            }

            result.setValue(true);

        } catch (Exception exception) {
            result.setError(-99, exception.getMessage());
            return result;
        } finally {
            try {
                exitCmdMode(device, ip);
                Logger.log("existCMDModeTry  OK");
            } catch (Exception e) {
                Logger.log("existCMDModeTry  error:" + e.getMessage());
            }

            try {

                device.close();
                Logger.log("request.Close()  OK");
            } catch (Exception e) {

                Logger.log("request.Close()  error:" + e.getMessage());
            }
        }

        return result;
    }

    /**
     * Reboot Wifi Module
     */
    public static Result<Boolean> reboot(String ip) {
        // Sends a single AT+Z with send rather than request, so no reply is read. The value is
        // true once the send returns.
        Result<Boolean> result = new Result<Boolean>();
        DeviceDiscovery device = new DeviceDiscovery(ip);

        try {
            //open the udp socket
            if (!device.open()) {

                result.setErrorMessage("open udp error!");
                return result;
            }

            //enter command mode
            enterCmdMode(device, ip);

            //reboot
            device.send("AT+Z\r");

            result.setValue(true);
        } catch (Exception exception) {
            result.setError(-99, exception.getMessage());
            return result;
        } finally {
            try {
                // Exit and close have separate try blocks, so one failing does not skip the other.
                exitCmdMode(device, ip);
                Logger.log("existCMDModeTry  OK");
            } catch (Exception e) {

                Logger.log("existCMDModeTry  error:" + e.getMessage());
            }

            try {

                device.close();
                Logger.log("request.Close()  OK");
            } catch (Exception e) {

                Logger.log("request.Close()  error:" + e.getMessage());
            }
        }

        return result;
    }
}
