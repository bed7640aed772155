package com.cysara.dpm;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for android.net.LocalSocket, whose natives Robolectric lacks. A name in the RESERVED
 * namespace is the Unix-domain socket file {@code <folder>/<name>}, as {@code /dev/socket/<name>}
 * is on a device; the folder is the system property {@link #SOCKET_FOLDER}, /dev/socket by default.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    public static final String SOCKET_FOLDER = "dpm.socket.folder";

    private SocketChannel channel;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        if (endpoint.getNamespace() != LocalSocketAddress.Namespace.RESERVED) {
            throw new IOException("only RESERVED socket names are served: " + endpoint.getName());
        }
        Path file = Path.of(System.getProperty(SOCKET_FOLDER, "/dev/socket"), endpoint.getName());
        channel = SocketChannel.open(UnixDomainSocketAddress.of(file));
    }

    private SocketChannel connected() throws IOException {
        if (channel == null) {
            throw new IOException("socket not connected");
        }
        return channel;
    }

    // Java 17's Channels streams lock the channel for a read and a write alike, so a blocked read
    // would hold back every write; these go to the channel directly.
    @Implementation
    protected InputStream getInputStream() throws IOException {
        SocketChannel ch = connected();
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return len == 0 ? 0 : ch.read(ByteBuffer.wrap(b, off, len));
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        SocketChannel ch = connected();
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
        };
    }

    @Implementation
    protected void close() throws IOException {
        if (channel != null) {
            channel.close();
        }
    }
}
