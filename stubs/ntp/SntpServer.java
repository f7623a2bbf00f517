/*
 * Stand-in for the public NTP servers that TrustedTime asks (time.google.com, pool.ntp.org,
 * time.cloudflare.com), which this machine can't reach: a small SNTP server on the loopback
 * address. It answers each 48-byte request as a server does (mode 4, stratum 1), with this
 * machine's current clock in the receive and transmit timestamps and the request's transmit
 * timestamp as the originate one. Point the app at it with -Dlbr8.ntp=127.0.0.1:PORT. An offset
 * makes it answer that many milliseconds ahead of this machine, as the network does for a device
 * whose clock was set back.
 * Run alone: java stubs/ntp/SntpServer.java [port]   (default 11123)
 */
package ntp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public final class SntpServer implements AutoCloseable {
    private static final long NTP_UNIX_OFFSET = 2_208_988_800L;
    private final DatagramSocket socket;
    private final long offsetMs;

    public SntpServer(int port) throws IOException {
        this(port, 0);
    }

    public SntpServer(int port, long offsetMs) throws IOException {
        this.offsetMs = offsetMs;
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::serve, "sntp-stand-in");
        t.setDaemon(true);
        t.start();
    }

    private void serve() {
        byte[] in = new byte[48];
        while (!socket.isClosed()) {
            try {
                DatagramPacket req = new DatagramPacket(in, in.length);
                socket.receive(req);
                if (req.getLength() < 48) continue;
                long now = System.currentTimeMillis() + offsetMs;
                byte[] out = new byte[48];
                out[0] = 0x24;  // LI=0, VN=4, mode=4 (server)
                out[1] = 1;     // stratum 1
                System.arraycopy(in, 40, out, 24, 8);
                putTime(out, 32, now);
                putTime(out, 40, now);
                socket.send(new DatagramPacket(out, out.length, req.getSocketAddress()));
            } catch (IOException e) {
                if (socket.isClosed()) return;
            }
        }
    }

    private static void putTime(byte[] b, int off, long ms) {
        long secs = ms / 1000 + NTP_UNIX_OFFSET;
        long frac = (ms % 1000) * 0x1_0000_0000L / 1000;
        for (int i = 0; i < 4; i++) {
            b[off + i] = (byte) (secs >>> (24 - 8 * i));
            b[off + 4 + i] = (byte) (frac >>> (24 - 8 * i));
        }
    }

    @Override
    public void close() {
        socket.close();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 11123;
        new SntpServer(port);
        System.out.println("SNTP stand-in on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
