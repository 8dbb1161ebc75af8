/*
 * Base class for tests that call a local HTTP server. Before each test it installs a new
 * LocalServer, clears any stored maintenance state and builds the client info as instance-1. After
 * each test it closes the server.
 */
package no.calvadex.mobile.api;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import no.calvadex.mobile.base.MaintenancePrefs;
import no.calvadex.mobile.model.ClientInfo;

/** The app's clients pointed at a LocalServer, outside maintenance, as instance-1. */
public abstract class OnLocalServer {
    protected LocalServer server;
    protected Context context;
    protected ClientInfo info;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer().install();
        context = RuntimeEnvironment.getApplication();
        // Cleared so that a maintenance period stored by an earlier test cannot make requests fail
        // before they reach the server.
        MaintenancePrefs.clearMaintenance(context);
        info = new ClientInfo(context, "instance-1");
    }

    @After
    public void tearDown() {
        server.close();
    }
}
