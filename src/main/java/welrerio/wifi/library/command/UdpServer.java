/*
 * Binds a UDP socket and runs a background thread that hands the bytes of each received datagram
 * to the listener. open creates the socket once, choosing an ephemeral port when localPort is 0 or
 * less, then starts the thread; send and close need open to have run. close sets the closed flag
 * and closes the socket, which ends the blocking receive so the loop sees the flag.
 */
package welrerio.wifi.library.command;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

import welrerio.wifi.library.Logger;

public class UdpServer {

    public interface DataListener{
        public void onData(byte[] data);
    }

    /**
     * One 2048-byte buffer is reused for every receive, and longer datagrams are cut to this size.
     */
    private byte[] buffer = new byte[2048];
    DatagramSocket socket = null;
    DataListener listener;
    Thread receiveThread;

    volatile boolean closed = false;
    private void startReceiving(){
        receiveThread = new Thread(){
            public void run(){
                while (!closed) {
                    try{
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        socket.receive(packet);
                        // The bytes are copied out so that each listener call gets its own array
                        // rather than the shared buffer.
                        byte[] data = new byte[packet.getLength()];
                        byte[] data1 = packet.getData();
                        for (int i = 0; i < packet.getLength(); i++) {
                            data[i] = data1[i];
                        }
                        // Zero-length datagrams are not passed on, and the listener runs on the
                        // receive thread.
                        if (data.length > 0) {
                            if (listener != null) {
                                listener.onData(data);
                            }
                        }
                    }
                    catch(IOException ex){
                    }
                }
            }
        };
        receiveThread.start();
        receiveThread.setName("UDPServer");
    }
    public void close() throws InterruptedException {
        Logger.log("UDPServer.Close()----------------------------------------------");
        closed = true;
        socket.close();
        // Waits up to 500 ms for the loop to end before interrupting the thread.
        receiveThread.join(500);
        if(receiveThread.isAlive())
        {
            receiveThread.interrupt();
        }
    }
    public void open(int localPort) throws SocketException {
        if(socket == null){
            if (localPort>0) {
                socket = new DatagramSocket(localPort);
            } else {
                socket = new DatagramSocket();
            }
        }
        Logger.log("UDPServer.Open():" + localPort + "+++++++++++++++++++++++++++++++++++++++");
        startReceiving();
    }

    public void send(String data,String targetAddr,int port) throws IOException {
        send(data.getBytes(), targetAddr, port);
    }

    public void setListener(DataListener listener){
        this.listener = listener;
    }

    public void send(byte[] buffer,String targetAddr,int port) throws IOException {
        DatagramPacket dp = new DatagramPacket(buffer, buffer.length, InetAddress.getByName(targetAddr), port);
        socket.send(dp);
    }
}
