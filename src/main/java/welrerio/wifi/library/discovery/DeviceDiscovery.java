/*
 * Performs the same UDP request and reply as BroadcastDiscovery, but each command goes only to the
 * host given at construction, on port 48899. open must run first. request waits up to the timeout
 * (6000 ms by default) for a reply and throws if none comes, while send only writes the command
 * without waiting. sLock is static, so requests are serialized across all instances.
 */
package welrerio.wifi.library.discovery;

import java.io.IOException;
import java.net.SocketException;

import welrerio.wifi.library.Logger;
import welrerio.wifi.library.command.UdpServer;

public class DeviceDiscovery {
    String response;
    String host;
    UdpServer udp;
    Object responseLock = new Object();
    static Object sLock = new Object();
    public DeviceDiscovery(String host) {
        this.host = host;
    }

    public String request(String command) throws Exception {
        return request(command, 6000);
    }

    UdpServer.DataListener responseListener = new UdpServer.DataListener() {
        @Override
        public void onData(byte[] data) {
            // A reply equal to the fixed string here after trimming, in any case, is ignored; any
            // other reply wakes the waiting request.
            if (!(new String(data).trim().equalsIgnoreCase("HF-A11ASSISTHREAD"))) {
                synchronized (responseLock) {
                    response = new String(data).trim();
                    if (response != null) {
                        responseLock.notify();
                    }
                }
            }
        }
    };

    public String request(String command, int timeout) throws Exception {
        synchronized (sLock) {
            udp.setListener(responseListener);
            response = null;
            byte[] buff = command.getBytes();
            udp.send(buff, host, 48899);
            synchronized (responseLock) {
                Logger.log("---------wait lock:"+command);
                // Skips the wait when a reply already arrived between the send and taking the
                // lock.
                if (response == null) {
                    responseLock.wait(timeout);
                }
            }

            if (response == null) {
                throw new Exception("request time out:"+command+"!");
            }
            String result = response;
            response = null;
            return result;
        }
    }


    public boolean open() {
        return open(0);
    }

    public boolean open(int port) {
        udp = new UdpServer();
        boolean result = false;
        try {
            udp.open(port);
            result = true;
        } catch (SocketException e) {
            result = false;
        }
        return result;
    }

    public void close() throws InterruptedException {
        udp.close();
    }

    /**
     * Sends and returns at once: no listener is set and nothing is awaited.
     */
    public void send(String command) throws IOException {
        udp.send(command.getBytes(), host, 48899);
    }
}
