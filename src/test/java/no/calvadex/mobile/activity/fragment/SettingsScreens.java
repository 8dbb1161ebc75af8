package no.calvadex.mobile.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Drives the app's screens in the tests of the settings, registration, restore and contact-form jobs. */
final class SettingsScreens {
    private SettingsScreens() {
    }

    static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while background requests answer, until the condition holds (ten seconds at most). */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    /**
     * Lets the screens' background work end before the next test closes the database: Room
     * deadlocks when the database is closed while a worker is opening it.
     */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            idle();
            Thread.sleep(50);
        }
        no.calvadex.mobile.db.AppDatabase db = no.calvadex.mobile.db.AppDatabase.getInstance();
        if (db != null) {
            db.getOpenHelper().getReadableDatabase();
        }
    }

    static <A extends Activity> A open(Class<A> screen, Intent intent) throws InterruptedException {
        if (intent == null) intent = new Intent();
        intent.setClassName(RuntimeEnvironment.getApplication(), screen.getName());
        A a = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return a;
    }

    /** Opens the activity that the intent names, as Android would. */
    static Activity follow(Intent intent) throws Exception {
        return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /** The next activity the app started (waits for background work). */
    static Intent nextStarted() throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The next start of the given screen (waits; starts of other screens are passed over). */
    static Intent nextStarted(Class<? extends Activity> screen) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent i;
            while ((i = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        org.junit.Assert.assertNotNull(screen.getSimpleName() + " was not opened", found[0]);
        return found[0];
    }

    /** The screen the activity opened for a result (waits; earlier ones are passed over). */
    static Intent nextForResult(Activity a, Class<? extends Activity> screen) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            org.robolectric.shadows.ShadowActivity.IntentForResult r;
            while ((r = Shadows.shadowOf(a).getNextStartedActivityForResult()) != null) {
                if (r.intent.getComponent() != null && screen.getName().equals(r.intent.getComponent().getClassName())) {
                    found[0] = r.intent;
                    return true;
                }
            }
            return false;
        });
        org.junit.Assert.assertNotNull(screen.getSimpleName() + " was not opened", found[0]);
        return found[0];
    }

    static String texts(View v) {
        StringBuilder b = new StringBuilder();
        collect(v, b);
        return b.toString();
    }

    private static void collect(View v, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof com.google.android.material.textfield.TextInputLayout
                && ((com.google.android.material.textfield.TextInputLayout) v).getError() != null) {
            b.append(((com.google.android.material.textfield.TextInputLayout) v).getError()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), b);
        }
    }

    static String texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    static boolean shows(Activity a, String text) throws InterruptedException {
        return waitFor(() -> texts(a).contains(text));
    }

    /** The dialog the screen shows now (waits for it). */
    static androidx.fragment.app.DialogFragment dialog(androidx.fragment.app.FragmentActivity a) throws InterruptedException {
        androidx.fragment.app.DialogFragment[] found = new androidx.fragment.app.DialogFragment[1];
        waitFor(() -> (found[0] = find(a.getSupportFragmentManager())) != null);
        org.junit.Assert.assertNotNull("no dialog", found[0]);
        return found[0];
    }

    private static androidx.fragment.app.DialogFragment find(androidx.fragment.app.FragmentManager fm) {
        for (androidx.fragment.app.Fragment f : fm.getFragments()) {
            if (f instanceof androidx.fragment.app.DialogFragment && ((androidx.fragment.app.DialogFragment) f).getDialog() != null
                    && ((androidx.fragment.app.DialogFragment) f).getDialog().isShowing()) {
                return (androidx.fragment.app.DialogFragment) f;
            }
            androidx.fragment.app.DialogFragment inner = find(f.getChildFragmentManager());
            if (inner != null) return inner;
        }
        return null;
    }

    /** Clicks the OK button of an alert dialog. */
    static void ok(androidx.fragment.app.DialogFragment d) {
        ((androidx.appcompat.app.AlertDialog) d.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps a view; a ClickableRow takes taps on its inner panel. */
    static void tap(View v) {
        if (v instanceof no.calvadex.mobile.view.module.ClickableRow) {
            v = v.findViewById(no.akt.aktbillett.R.id.panel);
        }
        v.performClick();
        idle();
    }

    static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }
}
