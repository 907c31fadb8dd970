package unnamed;

import com.autonavi.utils.io.IOUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Connects the client side of a socket transfer to its peer.
 */
public class SocketConnector {

    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final SocketConnector INSTANCE = new SocketConnector();

    private Socket socket;

    public static SocketConnector getInstance() {
        return INSTANCE;
    }

    /** Connects to address:port; on failure the socket is left null. */
    public synchronized void connect(String address, int port) {
        Socket next = new Socket();
        try {
            next.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT_MS);
            socket = next;
        } catch (IOException e) {
            Logger.error("SocketConnector", "connect " + address + ":" + port + " failed: " + e);
            IOUtil.closeQuietly(next);
            socket = null;
        }
    }

    public synchronized Socket getSocket() {
        return socket;
    }
}
