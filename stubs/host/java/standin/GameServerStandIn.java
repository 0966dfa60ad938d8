/*
 * STAND-IN for the remote game server that the native streaming engine (here the stand-in
 * libgcclient.so built from stubs/native/gcclient.c) connects to. It speaks the stand-in's text
 * protocol: the engine sends '\n'-terminated lines ("TOKEN <token>", "INPUT <index> <value>", ...),
 * and whatever send() writes is relayed by the engine to the app's local socket ('\0'-terminated
 * commands such as "aINPUTCONFIG:gamepad", "s1280 720", "d"). Test-only code.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * TCP server on 127.0.0.1 with an ephemeral port. Serves one connection at a time and accepts a
 * new one after a hang-up. Every received line is recorded (thread-safe) and printed to stdout
 * prefixed "game-server< ".
 */
public final class GameServerStandIn implements AutoCloseable {
    private static final long CONNECT_WAIT_MS = 10_000;

    private final ServerSocket serverSocket;
    private final Thread acceptThread;
    private final Object lock = new Object();
    private final Object sendLock = new Object();          // keeps concurrent send()s whole
    private final List<String> lines = new ArrayList<>(); // guarded by lock
    private Socket current;                                // guarded by lock
    private volatile boolean closed;

    public GameServerStandIn() throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        acceptThread = new Thread(this::acceptLoop, "game-server-standin");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** A copy of every line received so far, over all connections, in arrival order. */
    public List<String> lines() {
        synchronized (lock) {
            return new ArrayList<>(lines);
        }
    }

    /**
     * Waits until some received line (including ones received before this call) starts with
     * prefix. Returns false on timeout.
     */
    public boolean awaitLine(String prefix, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (lock) {
            while (true) {
                for (String line : lines) {
                    if (line.startsWith(prefix)) {
                        return true;
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                lock.wait(left);
            }
        }
    }

    /** Waits until a client is connected. Returns false on timeout. */
    private boolean awaitConnection(long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (lock) {
            while (current == null) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0 || closed) {
                    return false;
                }
                lock.wait(left);
            }
            return true;
        }
    }

    public boolean isConnected() {
        synchronized (lock) {
            return current != null;
        }
    }

    /**
     * Writes message followed by '\0' to the current connection, waiting up to 10 s for a client
     * to connect. Throws IllegalStateException when none connects, UncheckedIOException when the
     * write fails.
     */
    public void send(String message) {
        Socket socket;
        try {
            if (!awaitConnection(CONNECT_WAIT_MS)) {
                throw new IllegalStateException("game server stand-in: no client connected");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted while waiting for a client", e);
        }
        synchronized (lock) {
            socket = current;
        }
        if (socket == null) {
            throw new IllegalStateException("game server stand-in: client went away");
        }
        byte[] text = message.getBytes(StandardCharsets.UTF_8);
        byte[] bytes = new byte[text.length + 1];
        System.arraycopy(text, 0, bytes, 0, text.length); // last byte stays '\0'
        synchronized (sendLock) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        System.out.println("game-server> "
                + (message.length() > 200 ? message.substring(0, 200) + "..." : message));
    }

    /** Closes the current connection, if any; the server then accepts the next one. */
    public void hangUp() {
        Socket socket;
        synchronized (lock) {
            socket = current;
            current = null;
            lock.notifyAll();
        }
        closeQuietly(socket);
    }

    /** Stops the server and closes the current connection. */
    @Override
    public void close() {
        closed = true;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        hangUp();
        try {
            acceptThread.join(5_000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void acceptLoop() {
        while (!closed) {
            Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                if (!closed) {
                    System.out.println("game-server: accept failed: " + e);
                }
                return;
            }
            try {
                socket.setTcpNoDelay(true);
            } catch (IOException ignored) {
                // not essential
            }
            synchronized (lock) {
                if (closed) {
                    closeQuietly(socket);
                    return;
                }
                current = socket;
                lock.notifyAll();
            }
            readLines(socket);
            synchronized (lock) {
                if (current == socket) {
                    current = null;
                }
                lock.notifyAll();
            }
            closeQuietly(socket);
        }
    }

    /** Reads '\n'-terminated lines until the peer hangs up or the socket is closed. */
    private void readLines(Socket socket) {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            InputStream in = socket.getInputStream();
            int n;
            while ((n = in.read(buffer)) != -1) {
                for (int i = 0; i < n; i++) {
                    if (buffer[i] == '\n') {
                        record(line);
                    } else {
                        line.write(buffer[i]);
                    }
                }
            }
        } catch (IOException ignored) {
            // hang-up or close
        }
        if (line.size() > 0) {
            record(line);
        }
    }

    private void record(ByteArrayOutputStream bytes) {
        String text = bytes.toString(StandardCharsets.UTF_8);
        if (text.endsWith("\r")) {
            text = text.substring(0, text.length() - 1);
        }
        bytes.reset();
        System.out.println("game-server< " + text);
        synchronized (lock) {
            lines.add(text);
            lock.notifyAll();
        }
    }

    private static void closeQuietly(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }
}
