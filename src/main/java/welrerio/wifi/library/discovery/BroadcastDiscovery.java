/*
 * Sends a text command over UDP to port 48899 and returns a text reply, with UdpServer supplying
 * the socket and the receive thread. open must be called before request; request installs the
 * listener, clears response, sends, then waits on responseLock for up to the timeout. The static
 * sLock lets only one request run at a time across every instance.
 */
package welrerio.wifi.library.discovery;

import java.io.IOException;
import java.net.SocketException;

import com.welrerio.wifi.Common.SettingsStore;

import welrerio.wifi.library.Logger;
import welrerio.wifi.library.command.UdpServer;

/**
 * Like DeviceDiscovery, but each command goes to the module's two addresses (settings ModuleAddress
 * and ModuleBroadcastAddress) and the first reply from any device is returned.
 */
public class BroadcastDiscovery {
    String response;
    UdpServer udp;
    Object responseLock = new Object();
    static Object sLock = new Object();

    public String request(String command, int timeout) throws Exception {
        synchronized (sLock) {
            udp.setListener(responseListener);
            response = null;
            broadcast(command);
            synchronized (responseLock) {
                Logger.log("---------wait lock:"+command);
                // The null check skips waiting if a reply already came during the 100 ms pause in
                // broadcast; without it, that reply would go unnoticed until the timeout.
                if (response == null) responseLock.wait(timeout);
            }

            if (response == null) {
                throw new Exception("request time out:"+command+"!");
            }
            String result = response;
            // Cleared so that a stale reply cannot satisfy the next request.
            response = null;
            return result;
        }
    }

    public void broadcast(String command) throws IOException {
        // Sent twice, 100 ms apart, first to the module's address and then to its broadcast address.
        udp.send(command.getBytes(), SettingsStore.getInstance().getString("ModuleAddress", "10.10.123.3"), 48899);
        try{
            Thread.sleep(100);
        }
        catch(InterruptedException ex){
        }
        udp.send(command.getBytes(), SettingsStore.getInstance().getString("ModuleBroadcastAddress", "10.10.123.255"), 48899);
    }

    UdpServer.DataListener responseListener = new UdpServer.DataListener() {
        @Override
        public void onData(byte[] data) {
            // A reply whose trimmed text equals the fixed string compared here, in any case, is
            // dropped and does not wake the request.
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
            // Returns false when the socket cannot be bound, e.g. when the port is already in use.
            result = false;
        }
        return result;
    }

    public void close() throws InterruptedException {
        udp.close();
    }
}
