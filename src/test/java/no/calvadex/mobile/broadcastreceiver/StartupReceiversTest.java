/*
 * Tests the boot and shutdown receivers through the stored startup time and a flag that can be
 * read only once. Shutdown sets the flag only if the recorded boot time still matches now minus
 * the elapsed time, and it always clears the recorded time. Boot records the time only when the
 * flag was set, and each boot queues one database migration work item.
 */
package no.calvadex.mobile.broadcastreceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import java.util.concurrent.Executor;

import no.calvadex.mobile.base.StartupPrefs;
import no.calvadex.mobile.favorites.SecurityServiceManager;
import no.calvadex.mobile.service.AppDatabaseMigratorForegroundService;
import no.calvadex.mobile.util.FakeAndroidKeyStore;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Shutdown flags the next boot only when the clock was steady; boot then records the boot time
 * and starts the database migration, whose worker rebuilds the caches and schedules the sync.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupReceiversTest {
    private Context context;

    @Before
    public void setUp() {
        // The startup preferences are read through the encrypted store, which needs the keystore.
        FakeAndroidKeyStore.install();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void shutdownWithSteadyClockFlagsTheNextBoot() {
        // Records the boot time as it is now, so the clock counts as steady at shutdown.
        SecurityServiceManager.saveStartTime(context);

        new ShutdownReceiver().onReceive(context, new Intent(Intent.ACTION_SHUTDOWN));

        // Shutdown clears the recorded time whether or not it sets the flag.
        assertNull(StartupPrefs.getStartupTime(context));
        assertTrue(StartupPrefs.consumeSsFlag(context));
        // the flag is read once
        assertFalse(StartupPrefs.consumeSsFlag(context));
    }

    @Test
    public void shutdownWithoutRecordedClockOrAfterAClockChangeLeavesNoFlag() {
        new ShutdownReceiver().onReceive(context, new Intent(Intent.ACTION_SHUTDOWN));
        assertFalse(StartupPrefs.consumeSsFlag(context));

        // boot time moved by two minutes: the clock was adjusted
        StartupPrefs.setStartupTime(System.currentTimeMillis() - SystemClock.elapsedRealtime() - 120_000L, context);
        new ShutdownReceiver().onReceive(context, new Intent(Intent.ACTION_SHUTDOWN));
        assertFalse(StartupPrefs.consumeSsFlag(context));
        assertNull(StartupPrefs.getStartupTime(context));
    }

    @Test
    public void bootRecordsTheClockOnlyAfterAFlaggedShutdownAndStartsTheMigration() throws Exception {
        // the worker is queued but not run here
        Executor never = command -> { };
        // Commands given to this executor are dropped, so queued work stays enqueued and can be
        // counted.
        WorkManager.initialize(context, new Configuration.Builder().setExecutor(never).build());

        // No flag from a shutdown, so boot records nothing.
        new BootCompleteReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(StartupPrefs.getStartupTime(context));

        StartupPrefs.setSsFlag(context);
        new BootCompleteReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Long bootTime = StartupPrefs.getStartupTime(context);
        assertNotNull(bootTime);
        // Boot time is now minus the elapsed time since boot, with a tolerance of 1000 ms.
        assertEquals(System.currentTimeMillis() - SystemClock.elapsedRealtime(), bootTime, 1000);
        assertFalse(SecurityServiceManager.isClockAdjusted(context));

        // Two work items, one for each of the two boot broadcasts, even though only the second
        // recorded the time.
        assertEquals(2, WorkManager.getInstance(context)
                .getWorkInfosByTag(AppDatabaseMigratorForegroundService.Companion.getTAG()).get().size());
    }
}
