/*
 * Runs the OpenVPN management client on its own thread. run() opens a loopback listening socket on
 * a free port, points client.conf at it, then reports START_ENGINE so the engine can be launched,
 * and waits up to 20 seconds for the engine to connect. It then switches on the engine's
 * notifications and feeds each line it reads to handleLine until the stream ends or running is
 * cleared. shutdown() may run on another thread, which is why state and running are volatile and
 * send and closeQuietly synchronize on this object. The finally block reports DISCONNECTED unless
 * that is already the state.
 */
package co.mellevel.lib.openvpn;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import co.mellevel.lib.utils.FileIo;
import co.mellevel.lib.utils.TrafficMonitor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Drives the OpenVPN engine over its management interface: it adds the management lines to
 * client.conf, asks the service to start the engine (state 4), answers the engine's hold and
 * tunnel requests (addresses, routes, DNS, the tun through VpnService.Builder), turns the engine's
 * states into the service's state numbers and its byte counts into traffic, and stops the engine
 * on shutdown. The thread ends with state 0 once the engine is gone.
 */
public class VpnThread extends Thread {
    /**
     * State numbers sent to the listener: run() sets STARTING, START_ENGINE and DISCONNECTED
     * itself, and mapState picks the others from the engine's state names.
     */
    public static final int DISCONNECTED = 0;
    public static final int STARTING = 3;
    public static final int START_ENGINE = 4;
    public static final int CONNECTING = 5;
    public static final int AUTH = 6;
    public static final int GET_CONFIG = 7;
    public static final int CONNECTED = 8;
    public static final int WAIT = 10;

    /** The VPN session name shown by the system. */
    public static String profileName = "VPN";

    /**
     * Both callbacks are called on this thread, not on the thread that created or shuts down this
     * one.
     */
    public interface StatusListener {
        void onStatusChanged(int state);

        /**
         * status is the current state when the engine sends a FATAL line, or DISCONNECTED when the
         * management channel fails.
         */
        void onError(int status, String msg);
    }

    private final VpnService service;
    private final VpnService.Builder builder;
    private final StatusListener listener;
    /**
     * Only this thread writes it, through setState; volatile so getVpnState on other threads sees
     * the latest value.
     */
    private volatile int state = DISCONNECTED;
    /**
     * Once false, the read loop stops after the current line and an IOException is no longer
     * reported through onError.
     */
    private volatile boolean running = true;
    private ServerSocket managementServer;
    private Socket management;
    /**
     * Null until the engine connects, so any send before that does nothing.
     */
    private PrintWriter out;
    /**
     * Set by OPENTUN; it stays null if establish returns null or the request never comes.
     */
    private ParcelFileDescriptor tun;

    public VpnThread(VpnService service, VpnService.Builder builder, StatusListener listener) {
        super("VpnThread");
        this.service = service;
        this.builder = builder;
        this.listener = listener;
    }

    public int getVpnState() {
        return state;
    }

    /** Asks the engine to stop and closes the management channel; does not wait. */
    public void shutdown() {
        // Cleared before the sockets are closed so the IOException this causes in run() is not
        // reported as an error.
        running = false;
        send("signal SIGTERM");
        // Closing the sockets also wakes run() out of accept or readLine.
        closeQuietly();
    }

    @Override
    public void run() {
        setState(STARTING);
        try {
            // Port 0 lets the system choose a free port; a backlog of 1 is enough since only the
            // engine connects.
            managementServer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
            // If the engine has not connected after 20 s, accept throws SocketTimeoutException,
            // which the catch below reports.
            managementServer.setSoTimeout(20000);
            // Must finish before START_ENGINE, so the engine reads the new port when it starts.
            addManagement(new File(service.getCacheDir(), "client.conf"), managementServer.getLocalPort());
            setState(START_ENGINE);
            management = managementServer.accept();
            out = new PrintWriter(new OutputStreamWriter(management.getOutputStream(), "UTF-8"), true);
            // "state on" makes the engine push >STATE lines, "bytecount 2" pushes >BYTECOUNT every
            // 2 seconds, and "hold release" lets an engine held by management-hold go on.
            send("state on");
            send("bytecount 2");
            send("hold release");
            BufferedReader in = new BufferedReader(new InputStreamReader(management.getInputStream(), "UTF-8"));
            String line;
            while (running && (line = in.readLine()) != null) {
                handleLine(line);
            }
        } catch (IOException e) {
            if (running) {
                listener.onError(DISCONNECTED, "management: " + e.getMessage());
            }
        } finally {
            // Runs for every exit path, including a timeout or a missing client.conf.
            running = false;
            closeQuietly();
            setState(DISCONNECTED);
        }
    }

    /** Replaces the management lines of the config with this thread's channel. */
    static void addManagement(File conf, int port) throws IOException {
        StringBuilder text = new StringBuilder();
        for (String line : FileIo.readText(conf.getAbsolutePath(), "UTF-8").split("\n")) {
            if (!line.trim().startsWith("management")) {
                text.append(line).append('\n');
            }
        }
        text.append("management 127.0.0.1 ").append(port).append('\n');
        text.append("management-client\nmanagement-hold\n");
        FileIo.writeText(conf.getAbsolutePath(), text.toString(), "UTF-8");
    }

    void handleLine(String line) {
        if (line.startsWith(">STATE:")) {
            // For ">STATE:1700000000,CONNECTED,SUCCESS" the text after the 7-character prefix
            // splits into parts, and parts[1] "CONNECTED" maps to 8.
            String[] parts = line.substring(7).split(",");
            int mapped = parts.length > 1 ? mapState(parts[1]) : -1;
            if (mapped >= 0) {
                setState(mapped);
            }
        } else if (line.startsWith(">BYTECOUNT:")) {
            // For ">BYTECOUNT:1024,2048" the 11-character prefix is cut, giving 1024 bytes read
            // and 2048 written.
            String[] counts = line.substring(11).split(",");
            TrafficMonitor.update(service, Long.parseLong(counts[0].trim()), Long.parseLong(counts[1].trim()));
        } else if (line.startsWith(">HOLD:")) {
            // Releases a hold that comes again after the first release.
            send("hold release");
        } else if (line.startsWith(">NEED-OK:")) {
            handleNeedOk(line);
        } else if (line.startsWith(">FATAL:")) {
            listener.onError(state, line.substring(7));
        }
    }

    /** The service's state number for an engine state, or -1 to keep the current one. */
    static int mapState(String engineState) {
        // EXITING gives DISCONNECTED, so the listener hears it here and the finally block in run()
        // then does not repeat it.
        switch (engineState) {
            case "RESOLVE":
            case "TCP_CONNECT":
            case "CONNECTING":
                return CONNECTING;
            case "WAIT":
            case "RECONNECTING":
                return WAIT;
            case "AUTH":
                return AUTH;
            case "GET_CONFIG":
            case "ASSIGN_IP":
            case "ADD_ROUTES":
                return GET_CONFIG;
            case "CONNECTED":
                return CONNECTED;
            case "EXITING":
                return DISCONNECTED;
            default:
                return -1;
        }
    }

    private void handleNeedOk(String line) {
        int start = line.indexOf('\'');
        int end = line.indexOf('\'', start + 1);
        // A line without a quoted name gets no reply.
        if (start < 0 || end < 0) {
            return;
        }
        String need = line.substring(start + 1, end);
        int msgAt = line.indexOf("MSG:");
        // A line without "MSG:" gives no args, so the requests that need args throw and are caught
        // below.
        String[] args = msgAt < 0 ? new String[0] : line.substring(msgAt + 4).trim().split("\\s+");
        try {
            if ("IFCONFIG".equals(need)) {
                CidrRoute route = new CidrRoute(args[0], args[1]);
                builder.addAddress(InetAddress.getByName(args[0]), route.getPrefixLength());
                // The third argument, when present, is taken as the MTU.
                if (args.length > 2) {
                    builder.setMtu(Integer.parseInt(args[2]));
                }
            } else if ("ROUTE".equals(need)) {
                CidrRoute route = new CidrRoute(args[0], args[1]);
                builder.addRoute(InetAddress.getByName(route.getAddress()), route.getPrefixLength());
            } else if ("DNSSERVER".equals(need)) {
                builder.addDnsServer(InetAddress.getByName(args[0]));
            } else if ("OPENTUN".equals(need)) {
                // establish comes last because the builder only applies the addresses, routes and
                // DNS servers given before it.
                builder.setSession(profileName);
                tun = builder.establish();
            }
        } catch (Throwable e) {
            Log.w("openvpn", "Tunnel request " + need + " failed", e);
        }
        // Answered ok even after a failure, so the engine is not left waiting for an answer.
        send("needok '" + need + "' ok");
    }

    private void setState(int newState) {
        // Repeated states are not passed to the listener.
        if (state == newState) {
            return;
        }
        state = newState;
        listener.onStatusChanged(newState);
    }

    /**
     * Synchronized because shutdown sends from another thread while this thread answers the
     * engine.
     */
    private synchronized void send(String command) {
        if (out != null) {
            out.print(command + "\n");
            out.flush();
        }
    }

    /**
     * May run twice, from shutdown and from run's finally; closing again has no effect and errors
     * are ignored.
     */
    private synchronized void closeQuietly() {
        FileIo.closeQuietly(management);
        FileIo.closeQuietly(managementServer);
        FileIo.closeQuietly(tun);
    }
}
