package no.calvadex.mobile.favorites;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import no.calvadex.mobile.db.AppDatabase;
import no.calvadex.mobile.environment.Environment;
import no.calvadex.mobile.model.cache.CacheContainer;
import no.calvadex.mobile.util.FakeAndroidKeyStore;

import org.robolectric.RuntimeEnvironment;

import stubs.mobileservices.MobileServicesServer;

/**
 * Shared set-up for the service tests: the MobileServices stand-in on a free port with the app
 * pointed at it, a fresh database and memory cache, and bodies run off the main thread (the app
 * database refuses it).
 */
public final class ServicesTestSupport {
    private ServicesTestSupport() {
    }

    public static MobileServicesServer startServer() throws Exception {
        // The manifest names the Play services version, but the library reads it once per JVM and
        // keeps that read: Amplitude's log thread of an earlier test may read it after that test's
        // teardown, when the package has no meta-data, so the manifest check is skipped.
        com.google.android.gms.common.GooglePlayServicesUtilLight.enableUsingApkIndependentContext();
        MobileServicesServer server = MobileServicesServer.start(0);
        pointAt(server.baseUrl(), server.apitaUrl());
        return server;
    }

    /** Sets the URLs before Environment loads, and on its instance when it has loaded already. */
    public static void pointAt(String servicesUrl, String apitaUrl) throws Exception {
        System.setProperty("app.servicesUrl", servicesUrl);
        System.setProperty("app.apitaUrl", apitaUrl);
        set("servicesUrl", servicesUrl);
        set("apitaUrl", apitaUrl);
    }

    public static void pointEnturAt(String url) throws Exception {
        System.setProperty("app.enturUrl", url);
        set("enturUrl", url);
    }

    private static void set(String name, String value) throws Exception {
        Field f = Environment.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(Environment.current(), value);
    }

    public static Context freshApp() {
        FakeAndroidKeyStore.install();
        // the last test's database is let go, not closed: its background work may still be opening it
        AppDatabase.setInstance(null);
        AppDatabase.setReadableDatabase(null);
        AppDatabase.setWritableDatabase(null);
        CacheContainer.evictAll2();
        return RuntimeEnvironment.getApplication();
    }

    public static <T> T onWorker(Callable<T> body) throws Exception {
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            return worker.submit(body).get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Exception) throw (Exception) e.getCause();
            throw (Error) e.getCause();
        } finally {
            worker.shutdown();
        }
    }
}
