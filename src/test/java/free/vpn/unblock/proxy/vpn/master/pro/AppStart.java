package free.vpn.unblock.proxy.vpn.master.pro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManagerGlobal;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import stubengine.StubOpenVpn;
import stubserver.StubServer;

/**
 * The app's start on its host, Robolectric (not a test: Surefire's default pattern skips it).
 * It starts the stand-in API server and installs the stand-in engine, creates the app from the
 * manifest, launches the launcher activity, runs the main looper, follows each activity the app
 * starts (and goes back to the one below when it finishes, with its result), delivers the services
 * it starts, draws every window with the looper's clock, prints logcat (-Drobolectric.logging=stdout)
 * and saves a PNG of every screen reached, and of a dialog on it, under target/screens/.
 * -Dstart.taps=id1,id2 taps views by their resource name (in the dialog on top, else in the
 * activity; "back" presses back, "wait" waits), one after each screen has settled, as a person would;
 * -Dstart.seconds=N (20) is how long it runs.
 *
 *     mvn -q test -Dtest=AppStart -Drobolectric.logging=stdout [-Dstart.taps=tv_accept]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    private final List<String> taps = new ArrayList<>();
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Map<Activity, ShadowActivity.IntentForResult> requests = new HashMap<>();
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
            // Android grants the manifest's (normal) permissions at install and creates its content
            // providers (the Facebook SDK's start) before any activity; Robolectric does neither.
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PROVIDERS | PackageManager.GET_PERMISSIONS);
            shadowOf(app).grantPermissions(info.requestedPermissions);
            for (ProviderInfo provider : info.providers) {
                Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name)).create(provider);
            }
            for (String tap : System.getProperty("start.taps", "").split(",")) {
                if (!tap.trim().isEmpty()) {
                    taps.add(tap.trim());
                }
            }
            File[] earlier = new File("target/screens").listFiles();
            for (int i = 0; earlier != null && i < earlier.length; i++) {
                earlier[i].delete();
            }
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            run(launch, Long.getLong("start.seconds", 20) * 1000);
        } finally {
            server.stop();
        }
    }

    private void run(Intent intent, long millis) throws Exception {
        stack.push(launch(intent, null));
        long end = System.currentTimeMillis() + millis;
        long settledAt = System.currentTimeMillis() + 3000;
        long clock = System.currentTimeMillis();
        Dialog dialog = null;
        while (System.currentTimeMillis() < end) {
            // The main looper's clock follows real time, as the engine and the server do.
            Thread.sleep(50);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
            clock = now;
            deliverServices();
            drawWindows();
            ActivityController<? extends Activity> current = stack.peek();
            ShadowActivity.IntentForResult next = shadowOf(current.get()).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() != null) {
                System.out.println("[start] " + current.get().getClass().getSimpleName() + " -> "
                        + next.intent.getComponent().getShortClassName());
                if (current.get().isFinishing()) {
                    stack.pop().pause().stop().destroy();
                } else {
                    current.pause().stop();
                }
                stack.push(launch(next.intent, next.requestCode >= 0 ? current.get().getComponentName() : null));
                requests.put(stack.peek().get(), next);
                settledAt = System.currentTimeMillis() + 3000;
            } else if (current.get().isFinishing()) {
                stack.pop().pause().stop().destroy();
                if (stack.isEmpty()) {
                    System.out.println("[start] " + current.get().getClass().getSimpleName() + " finished, the app is closed");
                    return;
                }
                Activity below = stack.peek().get();
                System.out.println("[start] " + current.get().getClass().getSimpleName() + " finished -> "
                        + below.getClass().getSimpleName());
                ShadowActivity.IntentForResult request = requests.remove(current.get());
                if (request != null && request.requestCode >= 0) {
                    shadowOf(below).receiveResult(request.intent, shadowOf(current.get()).getResultCode(),
                            shadowOf(current.get()).getResultIntent());
                }
                stack.peek().restart().resume();
                settledAt = System.currentTimeMillis() + 3000;
            } else if (ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing()) {
                dialog = ShadowDialog.getLatestDialog();
                System.out.println("[start] a dialog shows on " + current.get().getClass().getSimpleName());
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
        screenshot(stack.peek().get());
    }

    @SuppressWarnings("unchecked")
    private ActivityController<? extends Activity> launch(Intent intent, ComponentName caller) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        shadowOf(controller.get()).setCallingActivity(caller); // started for a result, as Android tells it
        return controller.setup();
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
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (idName.equals("wait")) { // one more settling time, as a person waits for a screen
            return;
        }
        if (idName.equals("back")) {
            System.out.println("[start] back");
            if (dialog != null && dialog.isShowing()) {
                dialog.onBackPressed();
            } else {
                activity.onBackPressed();
            }
            return;
        }
        View view = id == 0 ? null : dialog != null && dialog.isShowing() && dialog.findViewById(id) != null
                ? dialog.findViewById(id) : activity.findViewById(id);
        if (view instanceof Toolbar) { // its navigation button, the one a person taps
            view = ReflectionHelpers.getField(view, "mNavButtonView");
        }
        System.out.println("[start] tap " + idName + (view == null ? ": no such view" : ""));
        if (view != null) {
            view.performClick();
        }
    }

    /**
     * Draws each window that changed with the looper's clock as its drawing time, as a device's
     * frames do: view animations and scrolls (the drawer) advance only when drawn.
     */
    private void drawWindows() {
        List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        for (View root : new ArrayList<>(roots)) {
            if (root.isDirty() && root.getVisibility() == View.VISIBLE && root.getWidth() > 0) {
                draw(root);
            }
        }
    }

    private Bitmap draw(View root) {
        ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    private void screenshot(Activity activity) throws Exception {
        if (activity.isFinishing() || activity.getWindow().getDecorView().getWidth() == 0) {
            return;
        }
        String name = String.format("%02d-%s", ++screens, activity.getClass().getSimpleName());
        save(activity.getWindow().getDecorView(), name);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow().getDecorView().getWidth() > 0) {
            save(dialog.getWindow().getDecorView(), name + "-dialog");
        }
    }

    private void save(View root, String name) throws Exception {
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        FileOutputStream out = new FileOutputStream(file);
        draw(root).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("[start] screen " + file);
    }
}
