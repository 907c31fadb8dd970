/*
 * Receives files over TCP on a dedicated HandlerThread, either by listening on a port as a server
 * or by connecting to a peer address as a client. SocketServer's public methods only post messages
 * to WifiP2pHandler, which does setup and teardown on the looper thread and hands each blocking
 * accept or read to TaskExecutor. Each connection's whole stream is written to a new timestamped
 * .zip file in the receive directory, and the path is passed to the listener. After each transfer
 * the worker posts another message, so the next connection is handled in turn. The socket and
 * serverSocket fields are shared between the looper thread and these worker tasks.
 */
package unnamed;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Holds the port and listener and turns each call into a message for the handler; it does no
 * socket work itself.
 */
public class SocketServer {
    /**
     * Bound to the HandlerThread's looper, so every message it receives is processed there, one at
     * a time and in posting order.
     */
    public final Handler handler;
    public final int port;
    public StorageConfig.SocketListener listener;

    /**
     * The thread must be started before getLooper is called: getLooper waits for a started thread
     * to prepare its looper and returns null for one that was never started.
     */
    public SocketServer(int port, StorageConfig.SocketListener listener) {
        this.port = port;
        this.listener = listener;
        HandlerThread handlerThread = new HandlerThread("SocketServer");
        handlerThread.start();
        handler = new WifiP2pHandler(handlerThread.getLooper(), port, listener);
    }

    /**
     * The address is delivered after 500 ms; the handler then connects through SocketConnector
     * using the port given at construction.
     */
    public void initClient(String serverSocketAddress) {
        Logger.debug("SocketServer", "initClient() address:" + serverSocketAddress);
        Message msg = handler.obtainMessage(WifiP2pHandler.MSG_INIT_CLIENT);
        msg.obj = serverSocketAddress;
        handler.sendMessageDelayed(msg, 500);
    }

    /**
     * Pending messages are cleared first, so a queued connect, accept or rebind cannot run after
     * the release; the release itself runs on the looper thread. Tasks already running on
     * TaskExecutor are not cancelled by this.
     */
    public void unInit() {
        Logger.debug("SocketServer", "unInit()");
        handler.removeCallbacksAndMessages(null);
        handler.sendEmptyMessage(WifiP2pHandler.MSG_UN_INIT);
    }

    /**
     * Binding and the first accept happen later, on the looper thread, when the message is
     * handled.
     */
    public void init() {
        Logger.debug("SocketServer", "init() port:" + port);
        handler.sendEmptyMessage(WifiP2pHandler.MSG_SERVER_INIT);

    }

    public static class WifiP2pHandler extends Handler {
        private static final String TAG = "SocketServer-WifiP2pHandler";
        private static final int MSG_SERVER_INIT = 1;
        private static final int MSG_SERVER_READ_DATA = 2;
        private static final int MSG_SUBSCRIBE_FILE_MESSAGE = 4;
        private static final int MSG_SEND_MESSAGE = 5;
        private static final int MSG_INIT_CLIENT = 6;
        private static final int MSG_INIT_CLIENT_READ_DATA = 7;
        private static final int MSG_UN_INIT = 8;
        /**
         * Client-side connection taken from SocketConnector; releaseConnections also closes it.
         */
        public int port;
        public Socket socket;
        /**
         * Listening socket, created and bound on the looper thread; worker tasks check it for null
         * to decide whether to queue another round.
         */
        public ServerSocket serverSocket;
        public final StorageConfig.SocketListener listener;
        public String mAddress = "";
        /**
         * Counts completed reads, not bytes: it goes up once each time readDataAndSaveFile
         * finishes its copy loop, whether or not the file is kept.
         */
        public long mFileSize = 0;

        public WifiP2pHandler(Looper looper, int port, StorageConfig.SocketListener listener) {
            super(looper);
            this.port = port;
            this.listener = listener;
        }

        /**
         * Every case runs on the HandlerThread. The blocking accept and read are not done here;
         * the READ_DATA cases hand them to TaskExecutor so the queue stays free for other
         * messages.
         */
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SERVER_INIT: {
                    Logger.debug(TAG, "MSG_SERVER_INIT");
                    initServerAndPrepareReadData();
                    break;
                }
                case MSG_SERVER_READ_DATA: {
                    Logger.debug(TAG, "MSG_SERVER_READ_DATA");
                    readDataWhileByServer();
                    break;
                }
                case MSG_SUBSCRIBE_FILE_MESSAGE: {
                    Logger.debug(TAG, "MSG_SUBSCRIBE_FILE_MESSAGE");
                    break;
                }
                case MSG_SEND_MESSAGE: {
                    Logger.debug(TAG, "MSG_SEND_MESSAGE");
                    break;
                }
                case MSG_INIT_CLIENT: {
                    Logger.debug(TAG, "MSG_INIT_CLIENT()");
                    initClientAndPrepareReadData(msg);
                    break;
                }
                case MSG_INIT_CLIENT_READ_DATA: {
                    Logger.debug(TAG, "MSG_INIT_CLIENT_READ_DATA()");
                    readDataWhile();
                    break;
                }
                case MSG_UN_INIT: {
                    Logger.debug(TAG, "MSG_UN_INIT");
                    releaseConnections();
                    break;
                }
                default: {
                    Logger.error(TAG, "handleMessage() what is invalid:" + msg.what);
                    break;
                }
            }
        }

        /**
         * With an address in obj, it connects unless the current socket is still open. With a null
         * obj, which is what readDataWhile posts after a transfer, it takes whatever socket
         * SocketConnector now holds. In both cases it posts a read only for a non-null, open
         * socket; otherwise it logs an error and the client side stops there.
         */
        public final void initClientAndPrepareReadData(Message msg) {
            Logger.debug(TAG, "initClientAndPrepareReadData()");
            if (msg.obj != null) {
                // A duplicate initClient while a connection is live is ignored, so an open socket
                // is not replaced.
                if (socket != null && socket.isConnected() && !socket.isClosed()) {
                    Logger.debug(TAG, "initClientAndPrepareReadData() socket is connected ignore this action");
                    return;
                }
                mAddress = (String) msg.obj;
                Logger.debug(TAG, "initClientAndPrepareReadData() mAddress:" + mAddress + ",mPort:" + port);
                SocketConnector.getInstance().connect(mAddress, port);
                socket = SocketConnector.getInstance().getSocket();
                if (socket != null && socket.isConnected()) {
                    // The listener is told of the connection with code 8 only when the connect
                    // left a connected socket.
                    listener.onStateChanged(8, "");
                }
            } else {
                socket = SocketConnector.getInstance().getSocket();
            }
            if (socket == null || socket.isClosed()) {
                Logger.error(TAG, "initClientAndPrepareReadData() socket is null or isClosed");
            } else {
                sendEmptyMessage(MSG_INIT_CLIENT_READ_DATA);
            }
        }

        /**
         * Runs the read on a TaskExecutor thread. When the read returns, the task posts
         * MSG_INIT_CLIENT with no obj, so the next round takes SocketConnector's socket again
         * instead of dialling mAddress.
         */
        public final void readDataWhile() {
            Logger.debug(TAG, "readingDataWhile()");
            try {
                TaskExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Logger.debug(TAG, "readingDataWhile()-run() mSocket.isConnected:" + socket.isConnected());
                            readDataAndSaveFile(socket);
                            WifiP2pHandler.this.sendEmptyMessage(MSG_INIT_CLIENT);
                        } catch (Exception e) {
                            Logger.error(TAG, "readingDataWhile()-run() " + "exception:" + Log.getStackTraceString(e));
                        } finally {
                            // readDataAndSaveFile has already closed the socket on its way out;
                            // Socket.close on a closed socket does nothing.
                            try {
                                if (socket != null) {
                                    Logger.debug(TAG, "readingDataWhile()-run() socket close.");
                                    socket.close();
                                }
                            } catch (IOException e) {
                                Logger.error(TAG, "readingDataWhile()-run() " + "socket close exception:" + Log.getStackTraceString(e));
                            }
                        }
                    }
                });
            } catch (Exception e) {
                Logger.error(TAG, "readingDataWhile()-run() " + "exception:" + Log.getStackTraceString(e));
            }
        }

        /**
         * Accepts one connection on a worker thread and saves its stream, then posts
         * MSG_SERVER_READ_DATA to accept the next. Each accept blocks for at most the timeout set
         * when the socket was bound.
         */
        public final void readDataWhileByServer() {
            try {
                TaskExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        Socket acceptedSocket = null;
                        try {
                            Logger.debug(TAG, "readDataWhileByServer()-run()");
                            if (!serverSocket.isClosed()) {
                                try {
                                    Logger.debug(TAG, "readDataWhileByServer()-run() accept before");
                                    serverSocket.setReuseAddress(true);
                                    acceptedSocket = serverSocket.accept();
                                    Logger.debug(TAG, "readDataWhileByServer()-run() accept after.");
                                } catch (Exception e) {
                                    // Accept failures are told apart by text in the stack trace.
                                    // EAGAIN gets exactly one more accept; a closed or unbound
                                    // socket ends the task without posting anything. Any other
                                    // error falls through with acceptedSocket still null.
                                    String errorMsg = "readDataWhileByServer()-run() accept exception:" + Log.getStackTraceString(e);
                                    Logger.error(TAG, errorMsg);
                                    if (errorMsg.contains("EAGAIN")) {
                                        try {
                                            Logger.debug(TAG, "readDataWhileByServer()-run() accept before EAGAIN");
                                            acceptedSocket = serverSocket.accept();
                                            Logger.debug(TAG, "readDataWhileByServer()-run() accept after EAGAIN");
                                        } catch (Exception ex) {
                                            Logger.debug(TAG, "readDataWhileByServer()-run() accept EAGAIN " + "exception:" + Log.getStackTraceString(ex));
                                            return;
                                        }
                                    } else if (errorMsg.contains("Socket closed")) {
                                        Logger.debug(TAG, "readDataWhileByServer()-run() accept Socket closed.");
                                        return;
                                    } else if (errorMsg.contains("Socket is not bound yet")) {
                                        Logger.debug(TAG, "readDataWhileByServer()-run() accept Socket is not bound yet.");
                                        return;
                                    }
                                }
                            }
                            // When no usable socket came from accept, MSG_SERVER_INIT is posted
                            // after 1 s. initServerAndPrepareReadData keeps a listening socket
                            // that is still open and just posts another accept. It binds a new one
                            // only if the old one is closed.
                            if (acceptedSocket == null || acceptedSocket.isClosed() || !acceptedSocket.isBound()) {
                                Logger.error(TAG, "readDataWhileByServer()-run() socket is null or closed");
                                // serverSocket is null once releaseConnections has run, so this
                                // check, and the one after the read, are what stop the accept loop
                                // after unInit.
                                if (serverSocket != null) {
                                    sendEmptyMessageDelayed(MSG_SERVER_INIT, 1000);
                                }
                                return;
                            }
                            readDataAndSaveFile(acceptedSocket);
                            if (serverSocket != null) {
                                sendEmptyMessage(MSG_SERVER_READ_DATA);
                            }
                        } catch (Exception e) {
                            Logger.error(TAG, "init()-run() " + "exception:" + Log.getStackTraceString(e));
                        } finally {
                            try {
                                if (acceptedSocket != null) {
                                    acceptedSocket.close();
                                }
                            } catch (IOException e) {
                                Logger.error(TAG, "init()-run() " + "socket close exception:" + Log.getStackTraceString(e));
                            }
                        }
                    }
                });
            } catch (Exception e) {
                Logger.error(TAG, "readDataWhileByServer()-run() " + "exception:" + Log.getStackTraceString(e));
            }
        }

        /**
         * Copies the stream into receiveDir/<currentTimeMillis>.zip until the peer closes its
         * side. The listener gets the path, or an empty string when fewer than 100 bytes arrived,
         * in which case the file is deleted. On an exception the partial file is deleted and code
         * 5 is reported with the stack trace. The socket passed in is closed on every path.
         */
        public final void readDataAndSaveFile(Socket socket) {
            Logger.debug(TAG, "readDataAndSaveFile() socket:" + socket);
            File targetFile = null;
            FileOutputStream fileOutputStream = null;
            DataInputStream dataInputStream = null;
            try {
                Logger.debug(TAG, "readDataAndSaveFile()-run() socket:" + socket);
                dataInputStream = new DataInputStream(socket.getInputStream());
                // The .zip suffix is only a name: the bytes are written exactly as received, with
                // no unpacking or checking.
                targetFile = new File(StorageConfig.getInstance().getReceiveDir()
                        , System.currentTimeMillis() + ".zip");
                fileOutputStream = new FileOutputStream(targetFile);
                byte[] buf = new byte[1024];
                int len;
                // isConnected stays true after the peer closes, so the loop ends when read returns
                // -1 at end of stream, or on an exception.
                while (socket.isConnected() && (len = dataInputStream.read(buf)) > 0) {
                    fileOutputStream.write(buf, 0, len);
                }
                ++mFileSize;
                String path = targetFile.getAbsolutePath();
                Logger.debug(TAG, "readDataAndSaveFile() filePath:" + path + ",fileSize:" + targetFile.length() + ",mFileSize:" + mFileSize);
                // Example: a peer that sends 40 bytes and closes leaves a 40-byte file, which is
                // deleted and reported with an empty path; a file of 100 bytes or more is kept and
                // its path reported.
                if (targetFile.length() < 100) {
                    Logger.debug(TAG, "readDataAndSaveFile onFileListener before targetFile.length() is 0.");
                    targetFile.delete();
                    listener.onFileReceived("");
                    Logger.debug(TAG, "readDataAndSaveFile onFileListener after");
                    return;
                }
                Logger.debug(TAG, "readDataAndSaveFile() onFileListener before targetFile.length():" + targetFile.length());
                listener.onFileReceived(path);
                Logger.debug(TAG, "readDataAndSaveFile() onFileListener after");
            } catch (Exception e) {
                String errorMsg = "readDataAndSaveFile() exception:" + Log.getStackTraceString(e);
                Logger.error(TAG, errorMsg);
                if (targetFile != null) {
                    targetFile.delete();
                }
                listener.onStateChanged(5, errorMsg);
            } finally {
                try {
                    if (dataInputStream != null) {
                        dataInputStream.close();
                    }
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                    if (socket != null) {
                        socket.close();
                    }
                } catch (IOException e) {
                    Logger.error(TAG, "readDataAndSaveFile() fileOutputStream.close() exception:" + Log.getStackTraceString(e));
                }
            }
        }

        /**
         * Closes the client socket, then the listening socket, and nulls both fields. Closing the
         * listening socket makes a blocked accept throw with a Socket closed message, which
         * readDataWhileByServer treats as the end of its task.
         */
        public final void releaseConnections() {
            try {
                Logger.debug(TAG, "unInit() start");
                if (socket != null) {
                    Logger.debug(TAG, "unInit() mSocket.close() start");
                    socket.close();
                    socket = null;
                    Logger.debug(TAG, "unInit() mSocket.close() end");
                }
                if (serverSocket != null) {
                    Logger.debug(TAG, "unInit() mServerSocket.close() start");
                    serverSocket.setReuseAddress(true);
                    serverSocket.close();
                    serverSocket = null;
                    Logger.debug(TAG, "unInit() mServerSocket.close() end");
                }
                Logger.debug(TAG, "unInit() end");
            } catch (IOException e) {

                Logger.error(TAG, "unInit() exception:" + Log.getStackTraceString(e));
            }
        }

        /**
         * A new ServerSocket is created and bound only when none is open; an open one is kept, so
         * repeated MSG_SERVER_INIT posts just lead to another accept. Address reuse is set before
         * bind so a port still held by an earlier, closed socket can be bound again. Accepts time
         * out after 2 * 60 * 1000 = 120000 ms.
         */
        public final void initServerAndPrepareReadData() {
            String errorMsg;
            try {
                Logger.debug(TAG, "initServerAndPrepareReadData() mPort:" + port);
                if (serverSocket == null || serverSocket.isClosed()) {
                    Logger.debug(TAG, "initServerAndPrepareReadData() mServerSocket is null or closed.");
                    // A closed socket is closed again, which does nothing, and dropped before a
                    // new one replaces it.
                    if (serverSocket != null) {
                        Logger.debug(TAG, "initServerAndPrepareReadData() mServerSocket.close() start");
                        serverSocket.close();
                        serverSocket = null;
                        Logger.debug(TAG, "initServerAndPrepareReadData() mServerSocket.close() end");
                    }
                    try {
                        serverSocket = new ServerSocket();
                        serverSocket.setReuseAddress(true);
                        serverSocket.setSoTimeout(2 * 60 * 1000);
                        serverSocket.bind(new InetSocketAddress(port));
                    } catch (Exception e) {
                        Logger.error(TAG, "initServerAndPrepareReadData() mServerSocket.bind exception:" + Log.getStackTraceString(e));
                        // The failed socket is closed and nulled before rethrowing, so the
                        // EADDRINUSE branch below sees null and schedules a rebind.
                        serverSocket.close();
                        serverSocket = null;
                        throw e;
                    }
                    // serverSocket has just been bound, so the first test is true and the listener
                    // gets code 8 after every successful bind.
                    if (!serverSocket.isClosed() || (socket != null && socket.isBound())) {
                        listener.onStateChanged(8, "");
                    }
                }

                sendEmptyMessage(MSG_SERVER_READ_DATA);
            } catch (IOException ioException) {
                errorMsg = "initServerAndPrepareReadData ioException:" + Log.getStackTraceString(ioException);
                Logger.error(TAG, errorMsg);
                // EADDRINUSE is found by text in the stack trace. With no socket held, the bind is
                // retried after 2 s, and again each time it fails the same way. With a socket
                // still held, an accept is posted instead. Any other I/O error is reported with
                // code 5, and nothing more is posted.
                if (errorMsg.contains("EADDRINUSE")) {
                    if (serverSocket != null) {
                        Logger.debug(TAG, "initServerAndPrepareReadData() EADDRINUSE mServerSocket is not null");
                        sendEmptyMessage(MSG_SERVER_READ_DATA);
                    } else {
                        Logger.debug(TAG, "initServerAndPrepareReadData() EADDRINUSE mServerSocket is null");
                        sendEmptyMessageDelayed(MSG_SERVER_INIT, 2000);
                    }
                } else {
                    listener.onStateChanged(5, errorMsg);
                }
            }
        }
    }
}
