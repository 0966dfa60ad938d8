/*
 * STAND-IN for android.net.LocalServerSocket, whose native socket does not exist on the JVM
 * ("socket not created"): a Robolectric shadow. The abstract Android socket name becomes a Unix
 * domain socket FILE of that name relative to the working directory, served by java.nio. The
 * stand-in engine (stubs/native/gcclient.c) connects to that file. Test-only code.
 */
package standin;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Objects;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
    private Path path;
    private Object fileKey; // identity of the socket file this server created
    private volatile ServerSocketChannel channel;

    /** Binds a Unix socket file named {@code name}, replacing a stale file of that name. */
    @Implementation
    protected void __constructor__(String name) throws IOException {
        this.path = Path.of(name);
        Files.deleteIfExists(path);
        ServerSocketChannel ch = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        try {
            ch.bind(UnixDomainSocketAddress.of(path));
        } catch (IOException e) {
            ch.close();
            throw e;
        }
        fileKey = fileKeyOf(path);
        channel = ch;
    }

    /**
     * Blocks until a client connects. Closing the server from another thread makes this throw an
     * IOException (AsynchronousCloseException).
     */
    @Implementation
    protected LocalSocket accept() throws IOException {
        ServerSocketChannel ch = channel;
        if (ch == null) {
            throw new IOException("LocalServerSocket not bound");
        }
        SocketChannel client = ch.accept();
        LocalSocket socket = Shadow.newInstanceOf(LocalSocket.class);
        ShadowLocalSocket shadow = Shadow.extract(socket);
        shadow.setChannel(client);
        return socket;
    }

    /** Closes the channel and deletes the socket file, unless another server has replaced it. */
    @Implementation
    protected void close() throws IOException {
        ServerSocketChannel ch = channel;
        channel = null;
        if (ch == null) {
            return;
        }
        try {
            ch.close();
        } finally {
            if (fileKey == null || Objects.equals(fileKey, fileKeyOf(path))) {
                Files.deleteIfExists(path);
            }
        }
    }

    private static Object fileKeyOf(Path path) {
        try {
            return Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS)
                    .fileKey();
        } catch (IOException e) {
            return null;
        }
    }
}
