package free.vpn.unblock.proxy.vpn.master.pro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import stubengine.StubOpenVpn;
import stubserver.StubServer;

/**
 * The app's start on its host, Robolectric (not a test: Surefire's default pattern skips it).
 * It starts the stand-in API server and installs the stand-in engine, creates the app from the
 * manifest, launches the launcher activity, runs the main looper, follows each activity the app
 * starts, delivers the services it starts, prints logcat (-Drobolectric.logging=stdout) and saves
 * a PNG of every screen reached under target/screens/. -Dstart.taps=id1,id2 taps views by their
 * resource name (in the dialog on top, else in the activity), one after each screen has settled,
 * as a person would; -Dstart.seconds=N (20) is how long it runs.
 *
 *     mvn -q test -Dtest=AppStart -Drobolectric.logging=stdout [-Dstart.taps=tv_accept]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    private final List<String> taps = new ArrayList<>();
    private Application app;
    private ServiceController<?> vpnService;
    private int screens;

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer(StubServer.DEFAULT_PORT);
        server.start();
        try {
            app = RuntimeEnvironment.getApplication();
            StubOpenVpn.install(app.getFilesDir().getParentFile(), new File("target/classes").getAbsolutePath());
            ShadowVpnService.setPrepareResult(null);
            // Frames follow the looper's clock instead of pushing it on, so animations take their time.
            ShadowChoreographer.setPaused(true);
            for (String tap : System.getProperty("start.taps", "").split(",")) {
                if (!tap.trim().isEmpty()) {
                    taps.add(tap.trim());
                }
            }
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            run(launch, Long.getLong("start.seconds", 20) * 1000);
        } finally {
            server.stop();
        }
    }

    private void run(Intent intent, long millis) throws Exception {
        ActivityController<? extends Activity> current = launch(intent);
        long end = System.currentTimeMillis() + millis;
        long settledAt = System.currentTimeMillis() + 3000;
        long clock = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            // The main looper's clock follows real time, as the engine and the server do.
            Thread.sleep(50);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
            clock = now;
            deliverServices();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                System.out.println("[start] " + current.get().getClass().getSimpleName() + " -> "
                        + next.getComponent().getShortClassName());
                current = launch(next);
                settledAt = System.currentTimeMillis() + 3000;
            } else if (System.currentTimeMillis() > settledAt) {
                screenshot(current.get());
                settledAt = Long.MAX_VALUE;
                if (!taps.isEmpty()) {
                    tap(current.get(), taps.remove(0));
                    settledAt = System.currentTimeMillis() + 3000;
                }
            }
        }
        screenshot(current.get());
    }

    @SuppressWarnings("unchecked")
    private ActivityController<? extends Activity> launch(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** Acts as the system for started services (the VPN service). */
    private void deliverServices() throws Exception {
        Intent start = shadowOf(app).getNextStartedService();
        if (start != null && start.getComponent() != null) {
            if (vpnService == null) {
                Class<? extends android.app.Service> cls =
                        (Class<? extends android.app.Service>) Class.forName(start.getComponent().getClassName());
                vpnService = Robolectric.buildService(cls, start).create();
            }
            vpnService.withIntent(start).startCommand(0, 1);
        }
    }

    private void tap(Activity activity, String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        View view = id == 0 ? null : dialog != null && dialog.isShowing() && dialog.findViewById(id) != null
                ? dialog.findViewById(id) : activity.findViewById(id);
        System.out.println("[start] tap " + idName + (view == null ? ": no such view" : ""));
        if (view != null) {
            view.performClick();
        }
    }

    private void screenshot(Activity activity) throws Exception {
        if (activity.isFinishing()) {
            return;
        }
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, String.format("%02d-%s.png", ++screens, activity.getClass().getSimpleName()));
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("[start] screen " + file);
    }
}
