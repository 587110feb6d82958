/*
 * Wraps a client socket for subclasses that supply two callbacks: onStateChanged for connect
 * outcomes and lost sends, and onReceived for incoming bytes. connect opens the socket, sets up
 * the streams, starts ReaderThread, and reports 3 or 2; the reader then calls onReceived from its
 * own thread until the stream ends or fails. send writes under sendLock, which connect also holds,
 * so a send waits for any connect in progress. disconnect stops the reader and closes the socket.
 */
package welrerio.wifi.library.net;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import welrerio.wifi.library.Logger;
import welrerio.wifi.library.util.HexFormatter;

public abstract class TcpConnection
{
    private byte[] sendLock = new byte[1];

    // connectState: 1 lost, 2 create failed, 3 create succeeded
    public abstract void onStateChanged(int connectState);
    public abstract void onReceived(byte[] buffer,int length);

    private Socket socket;
    private int port;
    private String host;

    private ReaderThread readerThread;

    private BufferedInputStream input;
    private OutputStream output;

    public TcpConnection(String host,int port){
        this.port = port;
        this.host = host;
    }

    public boolean connect(){
        return connect(5000);
    }

    public void disconnect(){
        if(readerThread!=null) {
            // stop only sets a flag; a read that is already blocked ends when the socket below is
            // closed.
            readerThread.stop();
            readerThread=null;
        }

        if(socket!=null)
        {

            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // After this, send fails on the missing stream and reports state 1.
        input = null;
        output = null;
        System.out.println("TCPConnection connection is closed.");
    }

    public synchronized void send(byte[] data) {

        synchronized (sendLock){
            try {
                output.write(data);

                output.flush();
                Logger.log("---------------==========================Send:"+ HexFormatter.toHexString(data));
            }
            catch (Exception e) {
                // Send fail
                e.printStackTrace();
                // State 1 is reported on a new thread, so the callback runs without sendLock or
                // this object's monitor held.
                new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                onStateChanged(1);
                            }
                        })
                        .start();
            }
        }
    }

    /**
     * Returns at once. send runs on a new thread, so the write is under sendLock like any other.
     */
    public synchronized void sendAsync(final byte[] data) {
        synchronized (sendLock) {
            new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            send(data);
                        }
                    }).start();
        }
    }

    public boolean connect(int timeout){
        synchronized (sendLock) {
            try {
                socket = new Socket();
                socket.connect(new InetSocketAddress(host, port), timeout);
                input = new BufferedInputStream(socket.getInputStream());
                output = socket.getOutputStream();
                readerThread = new ReaderThread();
                readerThread.start();
                // Called on the connecting thread while sendLock is held; if the callback throws,
                // the exception is caught below, reported as 2, and false is returned.
                onStateChanged(3);
            } catch (Exception ex) {
                onStateChanged(2);
                return false;
            }
            return true;
        }
    }

    private class ReaderThread implements Runnable {

        private Thread handle = new Thread(this);

        private boolean stopped;

        public void start() {
            stopped=false;
            handle.start();
        }

        public void stop() {
            stopped=true;
        }

        public void run() {

            // The same buffer is reused for every read, so onReceived must copy the first count
            // bytes before returning.
            byte buf[] = new byte[2048];
            int count = 0;
                try {
                    while ((!stopped)) {
                        if ((count = input.read(buf)) != -1) {
                            if (count > 0) {
                                onReceived(buf, count);
                            }
                        } else {
                            // End of stream ends the thread without calling onStateChanged; an
                            // exception from read, such as after the socket closes, also ends it
                            // silently.
                            return;
                        }
                    }
                } catch (Exception e) {
                }
        }
    }
}
