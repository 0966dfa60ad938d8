// STAND-IN: Robolectric shadow replacing android.net.LocalSocket, whose native socket does not
// exist on the JVM. It wraps a java.nio Unix domain SocketChannel: the one accepted by
// ShadowLocalServerSocket, or one opened by connect() to a socket file named like the address.
// Test-only code.
package standin;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    private volatile SocketChannel channel;
    private volatile boolean closed;

    /** Called by ShadowLocalServerSocket.accept(). */
    void setChannel(SocketChannel channel) {
        this.channel = channel;
    }

    public SocketChannel getChannel() {
        return channel;
    }

    /** Connects to a Unix socket file named like the address, relative to the working directory. */
    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        if (channel != null) {
            throw new IOException("already connected");
        }
        SocketChannel ch = SocketChannel.open(StandardProtocolFamily.UNIX);
        try {
            ch.connect(UnixDomainSocketAddress.of(Path.of(endpoint.getName())));
        } catch (IOException e) {
            ch.close();
            throw e;
        }
        channel = ch;
    }

    @Implementation
    protected void connect(LocalSocketAddress endpoint, int timeout) throws IOException {
        connect(endpoint);
    }

    /**
     * A plain stream over channel.read (Channels.newInputStream is avoided: on JDK 17 its stream
     * holds the channel's blocking lock, which stalls writers on the same channel).
     */
    @Implementation
    protected InputStream getInputStream() throws IOException {
        final SocketChannel ch = requireChannel();
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                int n = read(one, 0, 1);
                return n == -1 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (len == 0) {
                    return 0;
                }
                int n;
                do {
                    n = ch.read(ByteBuffer.wrap(b, off, len));
                } while (n == 0);
                return n;
            }

            @Override
            public void close() throws IOException {
                ShadowLocalSocket.this.close(); // as on Android, closing a stream closes the socket
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        final SocketChannel ch = requireChannel();
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
                while (buffer.hasRemaining()) {
                    ch.write(buffer);
                }
            }

            @Override
            public void close() throws IOException {
                ShadowLocalSocket.this.close();
            }
        };
    }

    @Implementation
    protected void close() throws IOException {
        closed = true;
        SocketChannel ch = channel;
        if (ch != null) {
            ch.close();
        }
    }

    @Implementation
    protected void shutdownInput() throws IOException {
        requireChannel().shutdownInput();
    }

    @Implementation
    protected void shutdownOutput() throws IOException {
        requireChannel().shutdownOutput();
    }

    @Implementation
    protected boolean isConnected() {
        SocketChannel ch = channel;
        return ch != null && ch.isConnected();
    }

    @Implementation
    protected boolean isBound() {
        return channel != null;
    }

    @Implementation
    protected boolean isClosed() {
        return closed;
    }

    private SocketChannel requireChannel() throws IOException {
        SocketChannel ch = channel;
        if (ch == null || closed) {
            throw new IOException(closed ? "socket closed" : "socket not connected");
        }
        return ch;
    }
}
