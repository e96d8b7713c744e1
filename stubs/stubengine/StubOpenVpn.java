/*
 * Stand-in for the OpenVPN engine (a native openvpn build for Android, which can't be had here).
 * Installed as <app data dir>/lib/libvpn5.so by install(), it is started by the app with the path
 * of client.conf. It speaks the engine's side of the management interface that client.conf names:
 * hold, states, tunnel requests (IFCONFIG, ROUTE, OPENTUN) and byte counts. Instead of a tunnel it
 * exchanges OpenVPN hard-reset packets with the server named in client.conf (the stub server
 * answers them), counts those bytes, and exits on "signal SIGTERM", on SIGTERM, when the
 * management channel closes, or when the server stops answering.
 */
package stubengine;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Unlike OpenVPN, which waits for a hold release without limit and keeps retrying an unreachable
 * server, this engine runs one fixed sequence and exits on any timeout, refusal or failed first
 * probe, returning the code that main passes to System.exit.
 */
public class StubOpenVpn {
    private String host;
    private int port;
    private boolean tcp;
    private String key;
    private int mtu = 1500;
    private int managementPort;
    private PrintWriter management;
    private final BlockingQueue<String> commands = new LinkedBlockingQueue<>();
    private volatile boolean stopping;
    private long bytesIn;
    private long bytesOut;
    private DatagramSocket udp;
    private Socket tcpSocket;

    /** Writes the launcher script where the app runs the engine from: dataDir/lib/libvpn5.so. */
    public static File install(File dataDir, String classPath) throws IOException {
        File lib = new File(dataDir, "lib");
        lib.mkdirs();
        File script = new File(lib, "libvpn5.so");
        FileWriter writer = new FileWriter(script);
        try {
            writer.write("#!/bin/sh\nexec \"" + System.getProperty("java.home") + "/bin/java\" -cp \""
                    + classPath + "\" stubengine.StubOpenVpn \"$@\"\n");
        } finally {
            writer.close();
        }
        script.setExecutable(true);
        return script;
    }

    public static void main(String[] args) throws Exception {
        StubOpenVpn engine = new StubOpenVpn();
        engine.readConfig(new File(args[0]));
        System.exit(engine.run());
    }

    void readConfig(File conf) throws IOException {
        for (String line : Files.readAllLines(conf.toPath())) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("remote")) {
                host = words[1];
                port = Integer.parseInt(words[2]);
            } else if (words[0].equals("proto")) {
                tcp = words[1].startsWith("tcp");
            } else if (words[0].equals("management")) {
                managementPort = Integer.parseInt(words[2]);
            } else if (words[0].equals("scramble") && words.length > 2) {
                key = words[2];
            } else if (words[0].equals("tun-mtu")) {
                mtu = Integer.parseInt(words[1]);
            }
        }
    }

    int run() throws Exception {
        Socket socket = connectManagement();
        management = new PrintWriter(socket.getOutputStream(), true);
        startCommandReader(socket);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                if (!stopping) {
                    state("EXITING", "SIGTERM");
                }
            }
        });
        say(">INFO:OpenVPN Management Interface Version 3 -- stand-in engine");
        say(">HOLD:Waiting for hold release:0");
        if (!awaitCommand("hold release", 20)) {
            return exit("hold-timeout", 1);
        }
        state("RESOLVE", "");
        state("WAIT", "");
        if (!probe()) {
            return exit("connection-failed", 1);
        }
        state("AUTH", "");
        state("GET_CONFIG", "");
        if (!need("IFCONFIG", "10.8.0.2 255.255.255.0 " + mtu) || !need("ROUTE", "0.0.0.0 0.0.0.0")
                || !need("OPENTUN", "tun")) {
            return exit("tunnel-refused", 1);
        }
        state("ASSIGN_IP", ",10.8.0.2");
        state("CONNECTED", "SUCCESS,10.8.0.2," + host + "," + port);
        // Real OpenVPN stays connected with no time limit; this loop ends when the
        // stubengine.maxSeconds system property runs out (600 seconds by default) and then exits
        // with code 0.
        long deadline = System.currentTimeMillis() + Long.getLong("stubengine.maxSeconds", 600) * 1000;
        int missed = 0;
        while (!stopping && System.currentTimeMillis() < deadline) {
            if (awaitCommand("signal SIGTERM", 2)) {
                return exit("SIGTERM", 0);
            }
            missed = probe() ? 0 : missed + 1;
            if (missed >= 3) {
                return exit("server-gone", 1);
            }
            // A real engine sends BYTECOUNT only after the client asks with a bytecount command,
            // and counts tunnel traffic; here it goes out every round unasked and counts only
            // probe bytes, TCP ones including their 2-byte length prefix.
            say(">BYTECOUNT:" + bytesIn + "," + bytesOut);
        }
        return exit(stopping ? "management-closed" : "max-time", 0);
    }

    private Socket connectManagement() throws Exception {
        for (int i = 0; ; i++) {
            try {
                return new Socket(InetAddress.getByName("127.0.0.1"), managementPort);
            } catch (IOException e) {
                if (i >= 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    private void startCommandReader(final Socket socket) {
        Thread reader = new Thread() {
            @Override
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                    String line;
                    while ((line = in.readLine()) != null) {
                        System.out.println("command: " + line);
                        // Every line is answered SUCCESS with its first word, even an unknown
                        // command, where OpenVPN would answer ERROR.
                        say("SUCCESS: " + line.split(" ")[0]);
                        commands.add(line.trim());
                    }
                } catch (IOException ignored) {
                }
                stopping = true;
                commands.add("signal SIGTERM");
            }
        };
        reader.setDaemon(true);
        reader.start();
    }

    /** Waits up to the given seconds for a command starting with prefix. */
    private boolean awaitCommand(String prefix, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        for (long left = seconds * 1000L; left > 0; left = end - System.currentTimeMillis()) {
            String command = commands.poll(left, TimeUnit.MILLISECONDS);
            if (command != null && command.startsWith(prefix)) {
                return true;
            }
            if ("signal SIGTERM".equals(command)) {
                commands.add(command);
                return false;
            }
        }
        return false;
    }

    private boolean need(String what, String message) throws InterruptedException {
        say(">NEED-OK:Need '" + what + "' confirmation MSG:" + message);
        return awaitCommand("needok '" + what + "' ok", 10);
    }

    /** One hard-reset request to the server and its answer, within 3 seconds. */
    private boolean probe() {
        byte[] request = new byte[14];
        request[0] = 0x38;
        long nonce = new Random().nextLong();
        ByteBuffer.wrap(request, 1, 8).putLong(nonce);
        xor(request);
        try {
            byte[] reply;
            if (tcp) {
                if (tcpSocket == null) {
                    tcpSocket = new Socket();
                    tcpSocket.connect(new InetSocketAddress(host, port), 3000);
                    tcpSocket.setSoTimeout(3000);
                }
                OutputStream out = tcpSocket.getOutputStream();
                out.write(new byte[]{0, (byte) request.length});
                out.write(request);
                DataInputStream in = new DataInputStream(tcpSocket.getInputStream());
                reply = new byte[in.readUnsignedShort()];
                in.readFully(reply);
                bytesOut += request.length + 2;
                bytesIn += reply.length + 2;
            } else {
                if (udp == null) {
                    udp = new DatagramSocket();
                    udp.setSoTimeout(3000);
                }
                udp.send(new DatagramPacket(request, request.length, new InetSocketAddress(host, port)));
                DatagramPacket packet = new DatagramPacket(new byte[256], 256);
                udp.receive(packet);
                reply = new byte[packet.getLength()];
                System.arraycopy(packet.getData(), 0, reply, 0, reply.length);
                bytesOut += request.length;
                bytesIn += reply.length;
            }
            xor(reply);
            return reply.length >= 22 && (reply[0] & 0xFF) >> 3 == 8 && ByteBuffer.wrap(reply, 14, 8).getLong() == nonce;
        } catch (IOException e) {
            System.out.println("probe " + host + ":" + port + " failed: " + e.getMessage());
            tcpSocket = null;
            return false;
        }
    }

    private void xor(byte[] packet) {
        for (int i = 0; key != null && i < packet.length; i++) {
            packet[i] ^= key.charAt(i % key.length());
        }
    }

    private int exit(String reason, int code) {
        stopping = true;
        state("EXITING", reason);
        management.close();
        return code;
    }

    private void state(String name, String detail) {
        say(">STATE:" + System.currentTimeMillis() / 1000 + "," + name + "," + detail + ",,,,,");
    }

    private synchronized void say(String line) {
        System.out.println(line);
        management.print(line + "\n");
        management.flush();
    }
}
