package no.calvadex.mobile.activity.fragment;

import android.content.Context;

import no.calvadex.mobile.favorites.ServicesTestSupport;
import org.junit.After;
import org.junit.Before;
import stubs.mobileservices.MobileServicesServer;

/** A new user's app pointed at a fresh MobileServices stand-in; each test's background work is let finish. */
public abstract class NewUserOnStandIn {
    protected MobileServicesServer server;
    protected Context context;

    @Before
    public void setUp() throws Exception {
        server = ServicesTestSupport.startServer();
        context = ServicesTestSupport.freshApp();
    }

    @After
    public void tearDown() throws Exception {
        SettingsScreens.settle();
        server.stop();
    }
}
