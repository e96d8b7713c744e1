/*
 * Exercises the OpenVPN side of the library: VpnThread's parsing of management lines, its
 * rewriting of a config's management settings, OpenVpnService's per-app exclusion, and the engine
 * process's lifecycle. Listener callbacks are recorded as strings in reports, so each test can
 * compare the whole sequence with one assertEquals. tearDown clears the shared VPN test state and
 * the FirebaseRemoteConfig singleton, because shuntSkipsListedAppsThatAreNotInstalled puts
 * defaults into that singleton.
 */
package co.mellevel.lib.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.PackageManager;
import android.net.VpnService;

import co.mellevel.lib.VpnTestSupport;
import co.mellevel.lib.utils.FileIo;
import co.mellevel.lib.utils.TrafficMonitor;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import stubengine.StubOpenVpn;

@RunWith(RobolectricTestRunner.class)
public class VpnThreadTest {
    private final List<String> reports = new ArrayList<>();

    @After
    public void tearDown() {
        VpnTestSupport.reset();
        // Nulling the static instance makes the next getInstance build a fresh config, so defaults
        // set in one test do not reach another.
        ReflectionHelpers.setStaticField(FirebaseRemoteConfig.class, "instance", null);
    }

    /**
     * Each status callback is appended to reports as "state N" or "error msg", giving one ordered
     * record of what the thread reported.
     */
    private VpnThread newThread(OpenVpnService service) {
        return new VpnThread(service, service.new Builder(), new VpnThread.StatusListener() {
            public void onStatusChanged(int state) {
                reports.add("state " + state);
            }

            public void onError(int status, String msg) {
                reports.add("error " + msg);
            }
        });
    }

    @Test
    public void mapsEngineStatesAndCounts() {
        OpenVpnService service = Robolectric.setupService(OpenVpnService.class);
        VpnThread thread = newThread(service);
        final List<Long> speeds = new ArrayList<>();
        // This first count is fed before any traffic listener is added. It sets the starting
        // totals at zero and is not recorded in speeds.
        thread.handleLine(">BYTECOUNT:0,0");
        TrafficMonitor.addListener((totalRead, totalWrite, readSpeed, writeSpeed) -> {
            speeds.add(readSpeed);
            speeds.add(writeSpeed);
        });

        thread.handleLine(">STATE:1700000000,RESOLVE,,,,,,");
        thread.handleLine(">STATE:1700000001,AUTH,,,,,,");
        thread.handleLine(">STATE:1700000002,ASSIGN_IP,,10.8.0.2,,,,");
        thread.handleLine(">STATE:1700000003,CONNECTED,SUCCESS,10.8.0.2,127.0.0.2,11940,,");
        thread.handleLine(">STATE:1700000004,RECONNECTING,ping-restart,,,,,");
        thread.handleLine(">STATE:1700000005,UNKNOWN_STATE,,,,,,");
        thread.handleLine(">FATAL:cannot allocate TUN/TAP dev dynamically");
        // Six STATE lines yield five state reports: the unrecognised name adds none. The FATAL
        // line is reported through onError with the text after the colon.
        assertEquals("[state 5, state 6, state 7, state 8, state 10, error cannot allocate TUN/TAP dev dynamically]",
                reports.toString());
        // After the unknown state and the fatal line, getVpnState still holds the last reported
        // state, 10.
        assertEquals(10, thread.getVpnState());

        // Byte counts are totals: speeds are the difference from the previous count, and a new
        // tunnel starts over from its own totals.
        thread.handleLine(">BYTECOUNT:1000,400");
        thread.handleLine(">BYTECOUNT:3000,500");
        thread.handleLine(">BYTECOUNT:200,100");
        // Trace: 1000-0=1000 and 400-0=400; 3000-1000=2000 and 500-400=100. Then 200 is below the
        // previous 3000, so 200 and 100 are taken as a new tunnel's totals and passed on
        // unchanged.
        assertEquals("[1000, 400, 2000, 100, 200, 100]", speeds.toString());
    }

    @Test
    public void replacesManagementLinesOfTheConfig() throws Exception {
        File conf = File.createTempFile("client", ".conf");
        FileIo.writeText(conf.getPath(), "client\nmanagement 127.0.0.1 1\nremote 127.0.0.2 11940\n", "UTF-8");

        // Given port 4242, the existing management line is dropped, the other lines keep their
        // order, and the new management line is appended after them.
        VpnThread.addManagement(conf, 4242);

        String text = FileIo.readText(conf.getPath(), "UTF-8");
        assertTrue(text.startsWith("client\nremote 127.0.0.2 11940\nmanagement 127.0.0.1 4242\n"));
        // The rewrite also adds a management-hold line.
        assertTrue(text.contains("management-hold"));
        assertFalse(text.contains("127.0.0.1 1\n"));
    }

    @Test
    public void shuntSkipsListedAppsThatAreNotInstalled() {
        OpenVpnService service = Robolectric.setupService(OpenVpnService.class);
        // Each list names one package that is not installed. It appears in both lists, so the
        // expected result also shows that a failing package does not stop the rest of either list.
        FirebaseRemoteConfig.getInstance().setDefaults(Collections.<String, Object>singletonMap("vpn_shunt_config",
                "{\"ad_apps\":[\"com.example.gone\",\"com.example.ads\"],\"p2p_apps\":[\"com.example.gone\",\"com.example.p2p\"]}"));
        final List<String> excluded = new ArrayList<>();
        VpnService.Builder builder = service.new Builder() {
            @Override
            public VpnService.Builder addDisallowedApplication(String pkg) throws PackageManager.NameNotFoundException {
                // Packages ending in "gone" behave as uninstalled by throwing
                // NameNotFoundException, as the platform does for an unknown package.
                if (pkg.endsWith("gone")) {
                    throw new PackageManager.NameNotFoundException(pkg);
                }
                excluded.add(pkg);
                return this;
            }
        };

        assertTrue(service.applyShuntConfig(builder, service.getPackageName(), true));
        // Only the installed packages are excluded, once each, ads before p2p, and the call still
        // returns true.
        assertEquals("[com.example.ads, com.example.p2p]", excluded.toString());
    }

    @Test
    public void engineExitIsReportedAndADestroyedServiceLetGo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Installs the stub engine under the app's data directory, using the compiled classes
        // under target/classes.
        StubOpenVpn.install(app.getFilesDir().getParentFile(), new File("target/classes").getAbsolutePath());
        // An empty client config of one line, so the stub engine has a file to start with.
        FileIo.writeText(new File(app.getCacheDir(), "client.conf").getPath(), "client\n", "UTF-8");
        OpenVpnProcess process = new OpenVpnProcess(app);
        process.setListener(new OpenVpnProcess.ProcessListener() {
            public void onStarted() {
                reports.add("started");
            }

            public void onError(String msg) {
                reports.add("error " + msg);
            }

            public void onStopped() {
                reports.add("stopped");
            }
        });
        process.start();
        // Waits at most 20 seconds for the process to end, so a stuck engine fails the test rather
        // than hanging it.
        process.join(20000);
        assertEquals("[started, stopped]", reports.toString());

        // A destroyed service is let go: no instance to reach and no traffic callbacks.
        ServiceController<OpenVpnService> controller = Robolectric.buildService(OpenVpnService.class).create();
        assertSame(controller.get(), OpenVpnService.getInstance());
        controller.destroy();
        assertNull(OpenVpnService.getInstance());
        // Reads the private static listener list by reflection to show that destroy also removed
        // the service's traffic callback.
        assertFalse(((List<?>) ReflectionHelpers.getStaticField(TrafficMonitor.class, "listeners")).contains(controller.get()));
    }
}
