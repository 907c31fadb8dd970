/*
 * Exercises SocketServer over real loopback sockets, both as a server (init binds the port and
 * accepts) and as a client (initClient connects out to a peer). Each listener callback becomes a
 * string such as "state 8" or "file <path>" in a queue, and next() takes them in order, so every
 * test asserts the exact sequence the server reports. Payloads repeat one byte value, and
 * assertSaved checks that a reported file sits in StorageConfig's receive directory, ends in .zip
 * and holds exactly the bytes sent. tearDown calls unInit on the server field, so each test must
 * assign it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SocketServerTest {

    /**
     * A thread-safe queue, so the test thread can block in poll while callbacks add events from
     * wherever the server reports them.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final StorageConfig.SocketListener listener = new StorageConfig.SocketListener() {
        @Override
        public void onStateChanged(int state, String msg) {
            // The message text is dropped, so assertions compare only the state number.
            events.add("state " + state);
        }

        @Override
        public void onFileReceived(String path) {
            // An empty path yields exactly "file ", which the under-100-bytes case relies on.
            events.add("file " + path);
        }
    };
    private SocketServer server;

    @After
    public void tearDown() {
        server.unInit();
    }

    private String next() throws InterruptedException {
        // Waits at most 10 seconds; a null from poll fails with "no event" instead of hanging the
        // test.
        String event = events.poll(10, TimeUnit.SECONDS);
        assertTrue("no event", event != null);
        return event;
    }

    private static int freePort() throws Exception {
        // Binding port 0 lets the OS choose a free port; the probe closes before returning, so the
        // port is free but not reserved until SocketServer binds it.
        try (ServerSocket probe = new ServerSocket(0)) {
            return probe.getLocalPort();
        }
    }

    private static byte[] payload(int size) {
        byte[] data = new byte[size];
        Arrays.fill(data, (byte) 7);
        return data;
    }

    private static void send(Socket socket, byte[] data) throws Exception {
        // Closing the socket's output stream also closes the socket, so the server sees a normal
        // end of stream; the close below then has no further effect.
        try (OutputStream out = socket.getOutputStream()) {
            out.write(data);
        }
        socket.close();
    }

    private static void assertSaved(String event, byte[] data) throws Exception {
        // Strips the "file " prefix that the listener added, leaving the reported path.
        File file = new File(event.substring("file ".length()));
        assertEquals(StorageConfig.getInstance().getReceiveDir(), file.getParentFile());
        assertTrue(file.getName().endsWith(".zip"));
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void serverSavesEachReceivedFileAndKeepsAccepting() throws Exception {
        int port = freePort();
        server = new SocketServer(port, listener);
        server.init();
        assertEquals("state 8", next());

        byte[] data = payload(5000);
        // 5000 bytes is well above the 100-byte threshold, so a file is expected.
        send(new Socket(InetAddress.getLoopbackAddress(), port), data);
        assertSaved(next(), data);

        // under 100 bytes is no file
        send(new Socket(InetAddress.getLoopbackAddress(), port), payload(50));
        assertEquals("file ", next());

        // a second server cannot bind the port: a failure, not ready
        SocketServer second = new SocketServer(port, listener);
        second.init();
        assertEquals("state 5", next());
        second.unInit();
    }

    @Test
    public void aTransferCutOffLeavesNoFileAndIsReported() throws Exception {
        int port = freePort();
        server = new SocketServer(port, listener);
        server.init();
        assertEquals("state 8", next());
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
        socket.getOutputStream().write(payload(5000));
        // SO_LINGER on with a timeout of 0 makes close send a reset instead of an orderly
        // shutdown, so the server's read fails in the middle of the transfer.
        socket.setSoLinger(true, 0);
        socket.close();
        assertEquals("state 5", next());
        // An empty receive directory shows that no partial file was left behind; this needs the
        // directory to exist, because list() would otherwise return null.
        assertEquals(0, StorageConfig.getInstance().getReceiveDir().list().length);
    }

    @Test
    public void clientSavesWhatItsPeerSends() throws Exception {
        byte[] data = payload(3000);
        // A loopback peer with a backlog of 1 plays the remote end that the client connects to.
        try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server = new SocketServer(peer.getLocalPort(), listener);
            // Makes accept throw after 10 seconds instead of blocking forever if the client never
            // connects.
            peer.setSoTimeout(10000);
            server.initClient(InetAddress.getLoopbackAddress().getHostAddress());
            // Moves Robolectric's shadowed clock 500 ms ahead before accepting, so any wait the
            // client measures on that clock has passed.
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
            send(peer.accept(), data);
            assertEquals("state 8", next());
            assertSaved(next(), data);

            // connects again once the last transfer closed its socket
            for (int i = 0; i < 500 && ShadowLog.getLogs().stream().noneMatch(
                    log -> log.msg.endsWith("socket is null or isClosed")); i++) {
                Thread.sleep(10);
            }
            // Runs after the loop above, which sleeps up to 500 times for 10 ms (about 5 s) until
            // ShadowLog holds the message; if it never appears, the test goes on and the accept or
            // next() below times out instead.
            server.initClient(InetAddress.getLoopbackAddress().getHostAddress());
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
            send(peer.accept(), data);
            assertEquals("state 8", next());
            assertSaved(next(), data);
        }
    }
}
