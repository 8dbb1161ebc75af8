package no.akt.aktbillett;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in Robolectric, its Android host, the way Android does: the manifest's application
 * (DataApplication) is created, the MAIN/LAUNCHER activity is launched, the main looper runs, and the
 * activity that it starts is followed. The screen that shows is printed (view tree with texts) and drawn
 * to target/screen.png. The stand-in servers of stubs/servers are started first and the app is pointed at them
 * (-Dapp.servers=none leaves the app's own server URLs).
 *   mvn -q test-compile exec:exec@run-app
 *   mvn -q test-compile exec:exec@run-app -Dapp.screen=no.calvadex.mobile.activity.InfoActivity -Dapp.extra=key=value
 * Not picked up by surefire (the name matches none of its patterns).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    public static void main(String[] args) {
        Result r = new JUnitCore().run(AppLauncher.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /** Before the app starts: the stand-in servers of stubs/servers on free ports, and the app pointed at them. */
    @org.junit.BeforeClass
    public static void startServers() throws Exception {
        if ("none".equals(System.getProperty("app.servers"))) return;
        stubs.mobileservices.MobileServicesServer services = stubs.mobileservices.MobileServicesServer.start(0);
        System.setProperty("app.servicesUrl", services.baseUrl());
        System.setProperty("app.apitaUrl", services.apitaUrl());
        System.setProperty("app.enturUrl", "http://127.0.0.1:" + stubs.journeyplanner.JourneyPlannerServer.start(0).getAddress().getPort() + "/");
        System.setProperty("app.citybikeUrl", "http://127.0.0.1:" + stubs.citybike.CityBikeServer.start(0).getAddress().getPort() + "/");
        System.setProperty("app.enturNodUrl", "http://127.0.0.1:" + stubs.nod.NodServer.start(0).getAddress().getPort() + "/nod");
        System.out.println("stand-in servers: " + services.baseUrl());
    }

    @Test
    public void run() throws Exception {
        // the device's key store, which Robolectric's host lacks
        no.calvadex.mobile.util.FakeAndroidKeyStore.install();
        String screen = System.getProperty("app.screen", "");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Class<? extends Activity> start = launcherActivity();
        if (!screen.isEmpty()) {
            start = Class.forName(screen).asSubclass(Activity.class);
            intent = new Intent(Intent.ACTION_VIEW);
            String extra = System.getProperty("app.extra", "");
            if (extra.contains("=")) {
                intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
            }
        }
        intent.setClassName(org.robolectric.RuntimeEnvironment.getApplication(), start.getName());
        ActivityController<? extends Activity> c = Robolectric.buildActivity(start, intent).setup();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Activity shown = c.get();
        // Follow the activities that the shown one starts, as Android would.
        for (int hops = 0; hops < 5; hops++) {
            Intent next = waitForStartedActivity();
            if (next == null || next.getComponent() == null) break;
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("started: " + cls.getName());
            shown = Robolectric.buildActivity(cls, next).setup().get();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        View root = shown.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                     View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("screen: " + shown.getClass().getName());
        dump(root, "");
        String png = System.getProperty("app.screenshot", "target/screen.png");
        Bitmap bmp = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
    }

    /** Runs the main looper, as Android does, while background work answers (up to ten seconds). */
    private static Intent waitForStartedActivity() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Intent next = Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(50);
        }
        return null;
    }

    private static Class<? extends Activity> launcherActivity() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(org.robolectric.RuntimeEnvironment.getApplication().getPackageName());
        String name = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
            .queryIntentActivities(main, 0).get(0).activityInfo.name;
        return Class.forName(name).asSubclass(Activity.class);
    }

    private static void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        String id = v.getId() > 0 ? " #" + idName(v) : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }

    private static String idName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return String.valueOf(v.getId());
        }
    }
}
