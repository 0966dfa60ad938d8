/*
 * STAND-IN for android.net.LocalSocket, whose native socket does not exist on the JVM: a
 * Robolectric shadow wrapping the java.nio Unix domain SocketChannel accepted by
 * ShadowLocalServerSocket. Test-only code.
 */
package standin;

import android.net.LocalSocket;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    private volatile SocketChannel channel;

    /** Called by ShadowLocalServerSocket.accept(). */
    void setChannel(SocketChannel channel) {
        this.channel = channel;
    }

    /**
     * A plain stream over channel.read (Channels.newInputStream is avoided: on JDK 17 its stream
     * holds the channel's blocking lock, which stalls writers on the same channel).
     */
    @Implementation
    protected InputStream getInputStream() throws IOException {
        final SocketChannel ch = channel;
        if (ch == null) {
            throw new IOException("socket not connected");
        }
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
    protected void close() throws IOException {
        SocketChannel ch = channel;
        if (ch != null) {
            ch.close();
        }
    }
}
