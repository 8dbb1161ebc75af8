/*
 * Checks that ErrorMessageLoader, reading the app's CSV assets through AssetReader in English,
 * answers two overlapping lookups each through its own callback. The test waits by polling until
 * both callbacks have fired, then compares the titles each one collected.
 */
package no.calvadex.mobile.error2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import no.calvadex.mobile.util.AlertInfo;
import no.calvadex.mobile.util.AssetReader;

/** The error texts of the server's codes, looked up in the app's CSV files. */
@RunWith(RobolectricTestRunner.class)
public class ErrorMessageLoaderTest {

    /**
     * Every outcome appends exactly one entry, so a list's size counts its answers, and "empty" or
     * "error" would show up in a failed assert.
     */
    private static ErrorMessageLoader.MessageCallback into(List<String> titles) {
        return new ErrorMessageLoader.MessageCallback() {
            @Override
            public void onSuccess(AlertInfo messages) {
                titles.add(String.valueOf(messages.title));
            }

            @Override
            public void onEmpty() {
                titles.add("empty");
            }

            @Override
            public void onError(Exception e) {
                titles.add("error");
            }
        };
    }

    @Test
    public void twoLookupsAtOnceEachAnswerTheirOwnCaller() throws Exception {
        ErrorMessageLoader loader = new ErrorMessageLoader(new AssetReader(RuntimeEnvironment.getApplication()), Locale.ENGLISH);
        List<String> maintenance = new ArrayList<>();
        List<String> upgrade = new ArrayList<>();

        // Both lookups are started before either can answer, so the two are in flight together.
        loader.load(new ErrorCode(50, 1), into(maintenance));
        loader.load(new ErrorCode(904, 1), into(upgrade));
        // The loop runs at most 200 rounds of 50 ms, about 10 seconds. Idling the main looper lets
        // any callbacks queued there run, and it stops as soon as two answers have arrived.
        for (int i = 0; i < 200 && maintenance.size() + upgrade.size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One entry per list shows that no answer went to the wrong caller or arrived twice.
        assertEquals(List.of("Maintenance"), maintenance);
        assertEquals(List.of("Update required"), upgrade);
    }
}
