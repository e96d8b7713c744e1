/*
 * Measures how reachable each server's ports are, and how fast they answer, by sending probe
 * packets tagged with a nonce over UDP and TCP and matching the nonces that come back. setHosts
 * turns every sub-server port into a target with a fixed set of random nonces: five for UDP and
 * two for TCP. start then runs one selector loop that opens a non-blocking channel per target and
 * polls every channel on each pass. The loop stops when all targets are answered or about five
 * seconds have passed. Each target's reply percentage and average round trip are written back to
 * its port, and each host's ping is set from its first sub-server after sorting. setHosts must be
 * called before start, because start works from the targets and hosts it stores.
 */
package co.mellevel.lib.net;

import android.util.Log;

import co.mellevel.lib.model.ServerPort;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.openvpn.OpenVpnService;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A ping-like utility that sends probe packets over UDP and TCP to test both connectivity and latency of server ports.
 */
public class PingTester {
    /**
     * Hosts given to setHosts; reportResults recomputes each one's ping after the loop.
     */
    private List<VpnServer> hosts;
    private List<PingTarget> udpTargets;
    private List<PingTarget> tcpTargets;
    /**
     * Counts from the latest openChannels call: channels registered, and targets whose setup threw
     * and so never send or receive.
     */
    private int channelCount;
    private int failedCount;

    /**
     * Shared by every instance; it is the source of the probe nonces, which only need to differ
     * within one target.
     */
    static Random random = new Random(System.currentTimeMillis());
    /**
     * Gates every log call in this class, including the per-target stats dumps.
     */
    private static boolean debug = false;

    public PingTester() {
        udpTargets = new ArrayList<>();
        tcpTargets = new ArrayList<>();
        channelCount = 0;
        failedCount = 0;
    }

    public void setHosts(List<VpnServer> hosts) {
        this.hosts = hosts;

        for (VpnServer host : this.hosts) {
            // A host with null sub-servers gets no targets; updateHostLatency later sets its ping
            // to -1.
            if (host.getSubServers() != null) {
                addTargetsForHost(host, host.getSubServers());
            }
        }
    }

    private void addTargetsForHost(VpnServer host, List<ServerPort> ports) {
        for (ServerPort endpoint : ports) {
            // Resets stats before probing; ports whose protocol is neither udp nor tcp are never
            // probed, so they keep these zeros.
            endpoint.updateSpeedStats(0, 0);

            if ("udp".equals(endpoint.protocol)) {
                addUdpTarget(host, endpoint);
            } else if ("tcp".equals(endpoint.protocol)) {
                addTcpTarget(host, endpoint);
            }
        }
    }

    private void addUdpTarget(VpnServer host, ServerPort endpoint) {
        udpTargets.add(new PingTarget(host, endpoint, 5));
    }

    private void addTcpTarget(VpnServer host, ServerPort endpoint) {
        tcpTargets.add(new PingTarget(host, endpoint, 2));
    }

    public void start() {
        runLoop();
    }

    /**
     * Each target reaches here once per run: from allFinished when it completes, otherwise from
     * reportResults.
     */
    private void reportTargetResult(PingTarget target) {
        if (target == null || target.endpoint == null) {
            return;
        }
        target.endpoint.updateSpeedStats(target.replyPercent(), target.averagePingMillis());
    }

    private void reportResults() {
        // Update ping of each host.
        for (VpnServer host : hosts) {
            updateHostLatency(host);
        }

        // Report targets that did not finish during the loop.
        for (PingTarget target : udpTargets) {
            if (debug) {
                target.logStats("UDP");
            }

            // Finished targets were already reported by allFinished. The rest, including ones
            // whose channel failed to open, are reported with whatever replies arrived.
            if (!target.finished) {
                reportTargetResult(target);
            }
        }

        for (PingTarget target : tcpTargets) {
            if (debug) {
                target.logStats("TCP");
            }

            if (!target.finished) {
                reportTargetResult(target);
            }
        }
    }

    private void updateHostLatency(VpnServer host) {
        host.removeExpiredSubServers();

        if (host.getSubServers() == null || host.getSubServers().size() == 0) {
            host.ping = -1;
        } else {
            // Sorts in ServerPort's natural order and takes the first port's delay, truncated to
            // int. A host with no sub-servers left after expired ones are removed gets -1 instead.
            Collections.sort(host.getSubServers());
            ServerPort lowestDelayPort = host.getSubServers().get(0);
            host.ping = (int) lowestDelayPort.delay;
        }
    }

    // `true` means every target has received all of its replies.
    private boolean allFinished() {
        // Besides answering, marks and reports each target as soon as all its nonces are answered,
        // so results reach ports before the loop ends. With no targets at all it returns true.
        boolean result = true;
        for (PingTarget target : udpTargets) {
            if (!target.finished) {
                if (target.allReplied()) {
                    target.finished = true;
                    reportTargetResult(target);
                } else {
                    result = false;
                }
            }
        }

        for (PingTarget target : tcpTargets) {
            if (!target.finished) {
                if (target.allReplied()) {
                    target.finished = true;
                    reportTargetResult(target);
                } else {
                    result = false;
                }
            }
        }
        return result;
    }

    private void openChannels(Map<Channel, PingTarget> channels, Selector selector) {
        // Connect to targets
        failedCount = 0;
        for (PingTarget target : udpTargets) {
            InetSocketAddress endpointAddress = new InetSocketAddress(target.host.host, target.endpoint.port);

            DatagramChannel channel = null;
            try {
                channel = DatagramChannel.open();
                channel.configureBlocking(false);
                OpenVpnService.protectSocket(channel.socket());

                // Binds the channel's socket to a local address; null assigns an ephemeral port.
                channel.socket().bind(null);

                // Connecting a DatagramChannel fixes its peer, so write needs no address and read
                // only accepts datagrams from that endpoint.
                channel.connect(endpointAddress);

                channel.register(selector, SelectionKey.OP_READ);

                channels.put(channel, target);

                // Sends out test packet
                long nonce = target.findUnsentNonce();
                target.sendPing(channel, nonce);

            } catch (Throwable e) {
                if (debug) {
                    Log.w("PING", "UDP exception on " + endpointAddress + ":" + e.getMessage());
                }
                // A failed target never enters the map, so it sends nothing and is reported at the
                // end with 0 percent.
                closeQuietly(channel);
                failedCount++;
            }
        }

        for (PingTarget target : tcpTargets) {
            InetSocketAddress endpointAddress = new InetSocketAddress(target.host.host, target.endpoint.port);

            SocketChannel channel = null;
            try {
                channel = SocketChannel.open();
                channel.configureBlocking(false);
                OpenVpnService.protectSocket(channel.socket());

                // A non-blocking connect usually returns before the handshake completes. No
                // OP_CONNECT interest is registered, so processTcpChannel finishes the connection
                // by polling on each pass, and the first ping waits until then.
                channel.connect(endpointAddress);
                channel.register(selector, SelectionKey.OP_READ);
                channels.put(channel, target);

            } catch (Throwable e) {
                if (debug) {
                    Log.w("PING", "TCP exception on " + endpointAddress + ":" + e.getMessage());
                }
                closeQuietly(channel);
                failedCount++;
            }
        }
        channelCount = channels.size();
    }

    /**
     * Called on every pass whether or not the channel is readable. Sends at most one new nonce per
     * pass, and only once 300 ms have passed since the last send; after all five are sent,
     * findUnsentNonce gives 0 and sendPing does nothing. Then drains every queued datagram,
     * decoding each from offset 0. Errors are swallowed, so the channel stays in the loop.
     */
    private void processUdpChannel(DatagramChannel channel, PingTarget target) {
        try {
            long lastSendTime = target.getLastSentMillis();
            long now = System.currentTimeMillis();
            if (now - lastSendTime >= 300) {
                long nonce = target.findUnsentNonce();
                target.sendPing(channel, nonce);
            }

            ByteBuffer buffer = ByteBuffer.allocate(2048);
            while (channel.read(buffer) > 0) {
                ((Buffer) buffer).flip();
                // A reply that fails to parse yields 0, which recordReply ignores because no
                // sample is keyed by 0.
                long nonce = parseNonce(decodePacket(buffer, target.endpoint.key, 0));
                ((Buffer) buffer).clear();

                if (debug) {
                    Log.v("PING", "Received:" + toHex(longToBytes(nonce), 8) + " (" + target.endpoint.protocol + ":" + target.endpoint.port + ")");
                }

                target.recordReply(nonce, System.currentTimeMillis());
            }

        } catch (Throwable e) {
            if (debug) {
                Log.v("PING", "processUdp exception:" + e.getMessage());
            }
        }
    }

    /**
     * Returns false only when an exception occurred, after closing the channel; the caller then
     * cancels its key. Each pass does one of three things: advances the pending connect, sends the
     * next nonce when none is in flight, or reads replies.
     */
    private boolean processTcpChannel(SocketChannel channel, PingTarget target) {
        try {
            if (!channel.isConnected()) {
                if (channel.isConnectionPending()) {
                    boolean success = channel.finishConnect();
                    if (!success) {
                        return true;
                    }

                    if (debug) {
                        Log.v("PING", "Connected, local:" + channel.socket().getLocalSocketAddress()
                                        + ", remote:" + channel.socket().getRemoteSocketAddress()
                        );
                    }
                }

                // Even after a connect completes, the first ping waits for the next pass.
                return true;
            }

            // A nonzero result means the earlier nonce has been answered and another is unsent.
            // The pass ends after sending it, so the reply is read on a later pass. Example with
            // nonces A and B: pass 1 connects, pass 2 sends A, pass 3 reads A's reply, pass 4
            // sends B, pass 5 reads B's reply.
            long nonce = target.findUnrepliedNonce();
            if (nonce != 0) {
                target.sendPing(channel, nonce);
                return true;
            }

            ByteBuffer buffer = ByteBuffer.allocate(2048);
            int read;
            while ((read = channel.read(buffer)) > 0) {
                ((Buffer) buffer).flip();

                if (debug) {
                    Log.v("PING", "readed:" + read + " bytes\n" + toHex(buffer.array(), buffer.limit()));
                }

                nonce = parseNonce(decodePacket(buffer, target.endpoint.key, 2));
                ((Buffer) buffer).clear();

                if (debug) {
                    Log.v("PING", "Received:" + toHex(longToBytes(nonce), 8) + " (" + target.endpoint.protocol + ":" + target.endpoint.port + ")");
                }

                target.recordReply(nonce, System.currentTimeMillis());
            }

            return true;

        } catch (Throwable e) {
            if (debug) {
                Log.e("PING", channel.socket().getRemoteSocketAddress() + ":" + e.getMessage());
            }

            closeQuietly(channel);
            return false;
        }
    }


    private void runLoop() {
        Selector selector = null;
        Map<Channel, PingTarget> channels = new HashMap<>();
        try {
            selector = Selector.open();

            openChannels(channels, selector);

            boolean finished = false;
            // The deadline is checked only before each pass, and a pass can wait up to one second
            // in select, so a run can overshoot five seconds by about that much.
            long softDeadline = System.currentTimeMillis() + 5000;

            while (!finished && System.currentTimeMillis() < softDeadline) {

                // Select serves only as a wait of up to one second that ends early when a channel
                // is readable. The selected set is emptied next because every channel is polled
                // below regardless of readiness.
                selector.select(1000);

                selector.selectedKeys().clear();

                Iterator<Map.Entry<Channel, PingTarget>> iterator = channels.entrySet().iterator();
                Map.Entry<Channel, PingTarget> entry;
                while (iterator.hasNext()) {
                    entry = iterator.next();
                    if (entry.getKey() instanceof DatagramChannel) {
                        processUdpChannel((DatagramChannel) entry.getKey(), entry.getValue());
                    } else if (entry.getKey() instanceof SocketChannel) {
                        // A TCP channel that threw is already closed; cancelling its key stops the
                        // selector watching it.
                        if (!processTcpChannel((SocketChannel) entry.getKey(), entry.getValue())) {
                            SelectionKey key = ((SocketChannel) entry.getKey()).keyFor(selector);
                            key.cancel();
                        }
                    }
                }

                finished = allFinished();
            }

        } catch (Throwable e) {
            e.printStackTrace();

        } finally {
            closeSelector(selector);

            // Closing the selector only deregisters keys and leaves channels open, so each channel
            // is closed here.
            for (Map.Entry<Channel, PingTarget> entry : channels.entrySet()) {
                closeQuietly(entry.getKey());
            }
        }

        // Runs after cleanup even when the loop threw, so every host and every unfinished target
        // still gets a result.
        reportResults();
    }

    /**
     * Send and receive times in ms for one nonce; 0 means not yet sent or not yet answered.
     */
    private class PingSample {
        public long sentAt = 0;
        public long receivedAt = 0;

        public long rttMillis() {
            long result = receivedAt - sentAt;
            // Unsent or unanswered samples give -1 instead of a zero or negative difference.
            return result <= 0 ? -1 : result;
        }
    }

    // A target host and port
    private class PingTarget {
        private VpnServer host;
        private ServerPort endpoint;
        private Map<Long, PingSample> samples = new HashMap<>();
        private long lastSentMillis;
        private boolean finished;

        /**
         * Draws random longs until `times` distinct nonzero nonces exist. A duplicate overwrites
         * the same key and does not count, and 0 is skipped because the find methods and
         * parseNonce use it to mean none.
         */
        public PingTarget(VpnServer host, ServerPort endpoint, int times) {
            this.host = host;
            this.endpoint = endpoint;

            while (samples.size() < times) {
                long nonce = random.nextLong();
                if (nonce != 0) {
                    samples.put(nonce, new PingSample());
                }
            }
        }

        public void sendPing(SelectableChannel channel, long nonce) throws IOException {
            if (nonce == 0) {
                return;
            }

            ByteBuffer buffer = buildPacket(nonce);
            // The whole 14-byte packet is XORed with the port's key from byte 0; without a key it
            // goes out plain.
            if (endpoint.key != null) {
                xorWithKey(buffer, endpoint.key, 0);
            }

            // Assumes the nonce came from this target's own map. sentAt is stamped before the
            // write, so the round trip includes the write call.
            samples.get(nonce).sentAt = System.currentTimeMillis();

            if (debug) {
                Log.v("PING", "Sending:" + toHex(longToBytes(nonce), 8) + " (" + endpoint.protocol + ":" + endpoint.port + ")");
            }

            if (channel instanceof DatagramChannel) {
                ((DatagramChannel) channel).write(buffer);

            } else if (channel instanceof SocketChannel) {
                // Over TCP the packet is preceded by a 2-byte length field
                ByteBuffer length = ByteBuffer.allocate(2);
                // For the 14-byte packet these lines yield the bytes 0 and 14 ahead of it.
                length.array()[0] = (byte) (((buffer.capacity() << 8) & 0xFF));
                length.array()[1] = (byte) (buffer.capacity() & 0xFF);
                ((SocketChannel) channel).write(length);
                ((SocketChannel) channel).write(buffer);
            }

            lastSentMillis = System.currentTimeMillis();
        }

        /**
         * Replies for unknown nonces, including the 0 produced by failed parsing, are ignored, and
         * a repeated reply keeps the first arrival time.
         */
        public void recordReply(long nonce, long timeReceivedMillis) {
            PingSample sample = samples.get(nonce);
            if (sample != null && sample.receivedAt == 0) {
                sample.receivedAt = timeReceivedMillis;
            }
        }

        public long getLastSentMillis() {
            return lastSentMillis;
        }

        /**
         * Walks samples in the map's fixed iteration order. It returns the first unanswered nonce
         * only if that nonce is unsent; if it is already in flight it returns 0, so TCP keeps at
         * most one probe outstanding. Returns 0 once all are answered.
         */
        public long findUnrepliedNonce() {
            for (Map.Entry<Long, PingSample> entry : samples.entrySet()) {
                if (entry.getValue().receivedAt > 0) {
                    continue;
                }

                if (entry.getValue().sentAt > 0) {
                    return 0;
                } else {
                    return entry.getKey();
                }
            }
            return 0;
        }

        /**
         * Returns a nonce that is neither sent nor answered, or 0 when every one has been sent.
         */
        public long findUnsentNonce() {
            for (Map.Entry<Long, PingSample> entry : samples.entrySet()) {
                if (entry.getValue().receivedAt > 0 || entry.getValue().sentAt > 0) {
                    continue;
                }
                return entry.getKey();
            }
            return 0;
        }

        /**
         * A target counts as complete only when every nonce, sent or not, has a receive time.
         */
        public boolean allReplied() {
            for (PingSample sample : samples.values()) {
                if (sample.receivedAt == 0) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Integer percentage of nonces answered, rounded down: 1 of 2 gives 50, and 3 of 5 gives
         * 60. Unsent nonces count as lost.
         */
        public int replyPercent() {
            if (samples.size() == 0) {
                return 0;
            }

            int received = 0;
            for (PingSample sample : samples.values()) {
                if (sample.receivedAt > 0) {
                    received++;
                }
            }
            return received * 100 / samples.size();
        }

        /**
         * Averages only positive round trips, so unanswered samples drop out. For example, RTTs of
         * 40 and 61 ms give 50 after integer division. Returns 0 when nothing was answered.
         */
        public long averagePingMillis() {
            List<Long> rtts = new ArrayList<>();
            long sum = 0;
            long rtt;
            for (PingSample sample : samples.values()) {
                rtt = sample.receivedAt - sample.sentAt;
                if (rtt > 0) {
                    rtts.add(rtt);
                    sum += rtt;
                }
            }

            if (rtts.size() == 0) {
                return 0;
            } else {
                return sum / rtts.size();
            }
        }

        public void logStats(String protocol) {
            if (!debug) {
                return;
            }
            Log.v("PING", protocol + " Port " + endpoint);
            for (PingSample sample : samples.values()) {
                Log.v("PING", "  " + sample.rttMillis() + "ms");
            }
            Log.v("PING", "  lost: " + (100 - replyPercent()) + "%, ping:" + averagePingMillis() + "ms");
        }
    }


    /**
     * Creates a ping packet:
     * 1 header byte,
     * 8 byte, big endian uint (long) `nonce`: a random number used to match between request and response
     * 5 bytes of padding
     */
    private static ByteBuffer buildPacket(long nonce) {
        byte[] nonceBytes = longToBytes(nonce);
        byte[] paddingBytes = {0, 0, 0, 0, 0};

        // Allocates 8 + 1 + 5 = 14 bytes: the header byte at 0, the big-endian nonce at 1..8 and
        // zeros at 9..13.
        ByteBuffer buffer = ByteBuffer.allocate(nonceBytes.length + 1 + paddingBytes.length);
        byte[] array = buffer.array();
        array[0] = 56;
        System.arraycopy(nonceBytes, 0, array, 1, nonceBytes.length);
        System.arraycopy(paddingBytes, 0, array, 1 + nonceBytes.length, paddingBytes.length);

        return buffer;
    }

    private static long parseNonce(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return 0;
        }

        // The arithmetic shift keeps the top five bits of the first byte; only the two listed
        // values are accepted.
        int typeBits = bytes[0] >> 3;
        if (typeBits != 8 && typeBits != 5) {
            // Unexpected packet type.
            return 0;
        }

        // The nonce is read from bytes 14 to 21 of the reply.
        if (bytes.length < 22) {
            return 0;
        }

        // bytesToLong reads these eight bytes big-endian, matching how longToBytes wrote the
        // nonce.
        return bytesToLong(Arrays.copyOfRange(bytes, 14, 22));
    }

    /**
     * Works on the buffer's backing array up to its limit. With a key, it XORs in place from
     * offset, with the key restarting at its first character there, then skips the zero bytes that
     * follow. Without a key, the copy starts at offset; for example, 2 for a TCP reply skips its
     * length prefix.
     */
    private static byte[] decodePacket(ByteBuffer buffer, String obfuscationKey, int offset) {
        byte[] bytes = buffer.array();
        int newOffset = offset;

        if (obfuscationKey != null) {
            xorWithKey(buffer, obfuscationKey, offset);

            // Skip leading zero bytes left after de-obfuscation.
            for (int i = offset; i < buffer.limit() && bytes[i] == 0; i++) {
                newOffset++;
            }
        }

        return Arrays.copyOfRange(bytes, newOffset, buffer.limit());
    }


    /**
     * Closes without throwing; errors are only printed.
     */
    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static void closeSelector(Selector selector) {
        try {
            if (selector != null) {
                selector.close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Big-endian; the absolute put leaves the position alone, and the whole backing array is
     * returned.
     */
    private static byte[] longToBytes(long value) {
        ByteBuffer buffer = ByteBuffer.allocate(Long.SIZE / Byte.SIZE);
        buffer.putLong(0, value);
        return buffer.array();
    }

    /**
     * Expects at most 8 bytes; flip sets the limit to the bytes written, so getLong reads them
     * from index 0.
     */
    private static long bytesToLong(byte[] bytes) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(Long.SIZE / Byte.SIZE);
        byteBuffer.put(bytes, 0, bytes.length);
        ((Buffer) byteBuffer).flip(); //need flip
        return byteBuffer.getLong();
    }

    /**
     * Each byte becomes two uppercase hex digits and a space, so 0xA5 becomes A5 plus a space;
     * only the first length bytes are read.
     */
    private static String toHex(byte[] buffer, int length) {
        char[] result = new char[length * 3];
        int high, low, index;
        for (int i = 0; i < length; i++) {
            index = (0xFF & buffer[i]);
            high = index >>> 4;
            low = index & 0x0F;
            result[i * 3] = hexChars[high];
            result[i * 3 + 1] = hexChars[low];
            result[i * 3 + 2] = ' ';
        }
        return new String(result);
    }

    private final static char[] hexChars = "0123456789ABCDEF".toCharArray();

    /**
     * XORs with the key's characters cycled from offset, using each character's low 8 bits.
     * Applying it twice with the same key and offset restores the bytes, which is how sendPing
     * encodes and decodePacket decodes. For example, with a 3-character key the byte at offset+4
     * uses key character 1.
     */
    private static void xorWithKey(ByteBuffer buffer, String key, int offset) {
        int keylen = key.length();
        byte[] array = buffer.array();
        for (int i = offset; i < buffer.limit(); i++) {
            array[i] = (byte) ((array[i]) ^ (0xFF & (byte) (key.charAt((i - offset) % keylen) & 0xFF)));
        }
    }
}
