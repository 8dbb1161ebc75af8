package no.calvadex.mobile.activity.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.LauncherActivity;
import no.calvadex.mobile.activity.MainActivity;
import no.calvadex.mobile.favorites.ServicesTestSupport;
import no.calvadex.mobile.service.ticket.TicketForegroundService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import stubs.mobileservices.MobileServicesServer;

/**
 * The buying tests' way through the app: the start (launcher, instance from the stand-in server,
 * main screen), the main looper run while background work answers, and the screens that open.
 */
public final class BuyFlow {
    public static MobileServicesServer server;
    /** What the ticket sheet showed when a ticket type was picked. */
    public static String sheetTexts;

    private BuyFlow() {
    }

    /** A new user's start: the launcher, then the main screen it opens. */
    public static MainActivity startMain() throws Exception {
        server = ServicesTestSupport.startServer();
        ServicesTestSupport.freshApp();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Robolectric.buildActivity(LauncherActivity.class, main).setup();
        Intent next = nextStarted();
        if (next == null) throw new AssertionError("the launcher opened no screen");
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** The buy button on the main screen, then a ticket type in the sheet: the ticket machine it opens. */
    public static Activity openTicketMachine(MainActivity main, int ticketType) throws Exception {
        main.findViewById(R.id.new_ticket_fab).performClick();
        idle();
        DialogFragment sheet = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("new_ticket_bottom_sheet");
        if (!await(() -> sheet.getView() != null && ((ViewGroup) sheet.getView().findViewById(R.id.new_ticket_grp)).getChildCount() > ticketType)) {
            throw new AssertionError("the sheet shows no ticket types:\n" + dump(sheet.getDialog().getWindow().getDecorView()));
        }
        sheetTexts = texts(sheet.getView());
        ((ViewGroup) sheet.getView().findViewById(R.id.new_ticket_grp)).getChildAt(ticketType).performClick();
        // the location finder of the ticket machine finds the permission given
        Shadows.shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return open(nextStarted());
    }

    /** The ticket machine with a 24-hour ticket for one adult from Torget to Nordby skole, then the confirm screen. */
    public static Activity openConfirm(MainActivity main) throws Exception {
        Activity machine = openTicketMachine(main, 1);
        pickStop(machine, R.id.from_stop_grp, "Torget");
        pickStop(machine, R.id.to_stop_grp, "Nordby skole");
        ViewGroup profiles = machine.findViewById(R.id.profiles_grp);
        await(() -> profiles.getChildCount() > 0);
        profiles.getChildAt(0).findViewById(R.id.plus_btn).performClick();
        await(() -> machine.findViewById(R.id.next_btn).isEnabled());
        machine.findViewById(R.id.next_btn).performClick();
        return open(nextStarted());
    }

    /** Opens the stop picker from a row of the route card, searches and picks the first hit. */
    public static void pickStop(Activity ticketMachine, int rowGroup, String search) throws Exception {
        ticketMachine.findViewById(rowGroup).performClick();
        ShadowActivity.IntentForResult request = nextForResult(ticketMachine);
        Activity picker = open(request.intent);
        RecyclerView hits = search(picker, search);
        if (!await(() -> hits.getChildCount() > 0)) throw new AssertionError("no stop found for " + search);
        hits.getChildAt(0).findViewById(R.id.location_grp).performClick();
        idle();
        deliver(ticketMachine, request, picker);
    }

    /** Answers the new-PIN screen that an activity opened: the PIN twice, then the button. */
    public static void createPin(Activity requester, String pin) throws Exception {
        ShadowActivity.IntentForResult request = nextForResult(requester);
        Activity screen = open(request.intent);
        ((EditText) screen.findViewById(R.id.new_password_edit)).setText(pin);
        ((EditText) screen.findViewById(R.id.repeat_password_edit)).setText(pin);
        ViewGroup root = screen.findViewById(R.id.focusable_layout_root);
        root.getChildAt(root.getChildCount() - 1).performClick();
        if (!await(screen::isFinishing)) throw new AssertionError("the PIN was not saved:\n" + dump(screen.getWindow().getDecorView()));
        deliver(requester, request, screen);
    }

    /** The app's PIN dialog on this screen, if one is there. */
    static DialogFragment pinDialog(androidx.fragment.app.FragmentActivity a) {
        for (androidx.fragment.app.Fragment f : a.getSupportFragmentManager().getFragments()) {
            for (androidx.fragment.app.Fragment g : f.getChildFragmentManager().getFragments()) {
                if (g instanceof no.calvadex.mobile.dialog.PasswordDialogFragment) return (DialogFragment) g;
            }
            if (f instanceof no.calvadex.mobile.dialog.PasswordDialogFragment) return (DialogFragment) f;
        }
        return null;
    }

    /** Enters the PIN when the app asks for it (an order over the password-free limit). */
    static void answerPin(Activity screen, String pin) {
        DialogFragment dialog = pinDialog((androidx.fragment.app.FragmentActivity) screen);
        if (dialog == null || dialog.getDialog() == null || !dialog.getDialog().isShowing()) return;
        ((EditText) dialog.getDialog().findViewById(R.id.password_edit)).setText(pin);
        ((androidx.appcompat.app.AlertDialog) dialog.getDialog()).getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The host's part for the ticket service: binding reaches a created service, whose start commands run. */
    public static TicketForegroundService ticketService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, TicketForegroundService.class);
        TicketForegroundService service = Robolectric.buildService(TicketForegroundService.class, intent).create().get();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TicketForegroundService.class), service.onBind(intent));
        return service;
    }

    /** Runs the start commands that reached the ticket service. */
    public static void runStarted(TicketForegroundService service) {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent i; (i = Shadows.shadowOf(app).getNextStartedService()) != null; ) {
            service.onStartCommand(i, 0, 1);
        }
        idle();
    }

    /** Types into the stop or zone picker's search field; the list of hits. */
    public static RecyclerView search(Activity picker, String text) throws InterruptedException {
        await(() -> picker.findViewById(R.id.location_edit).getVisibility() == View.VISIBLE);
        ((EditText) picker.findViewById(R.id.location_edit)).setText(text);
        RecyclerView hits = picker.findViewById(R.id.recycler_view);
        await(() -> {
            hits.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            hits.layout(0, 0, 480, 800);
            return hits.getChildCount() > 0;
        });
        return hits;
    }

    public static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (ten seconds at most). */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    /** The next activity the app started, waiting for background work to answer. */
    public static Intent nextStarted() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] next = new Intent[1];
        await(() -> (next[0] = Shadows.shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The next activity an activity started for a result (its intent and request code). */
    public static ShadowActivity.IntentForResult nextForResult(Activity from) throws InterruptedException {
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        await(() -> (next[0] = Shadows.shadowOf(from).getNextStartedActivityForResult()) != null
                && next[0].requestCode >= 0 || (next[0] = null) != null);
        return next[0];
    }

    /** Hands a finished activity's result back to the activity that started it, as Android does. */
    public static void deliver(Activity to, ShadowActivity.IntentForResult request, Activity finished) throws Exception {
        ShadowActivity done = Shadows.shadowOf(finished);
        Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        m.setAccessible(true);
        m.invoke(to, request.requestCode, done.getResultCode(), done.getResultIntent());
        idle();
    }

    /** Opens the activity an intent names, as Android would. */
    public static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return a;
    }

    /** All visible texts under a view, one per line. */
    /** A confirm screen's terms line: a plain sentence whose one link, "terms of travel", opens the stand-in's terms page. */
    public static void assertTermsLink(Activity screen) throws Exception {
        TextView terms = screen.findViewById(R.id.terms_of_use_link_txt);
        android.text.Spanned text = (android.text.Spanned) terms.getText();
        android.text.style.URLSpan[] links = text.getSpans(0, text.length(), android.text.style.URLSpan.class);
        org.junit.Assert.assertFalse(text.toString(), text.toString().contains("<"));
        org.junit.Assert.assertEquals(1, links.length);
        org.junit.Assert.assertEquals("terms of travel", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        // on the stand-in running now (the products may be cached from an earlier test's server)
        java.net.URL link = new java.net.URL(new java.net.URL(System.getProperty("app.servicesUrl")), new java.net.URL(links[0].getURL()).getPath());
        try (java.io.InputStream page = link.openStream()) {
            org.junit.Assert.assertTrue(new String(page.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).contains("<h1>Terms of travel</h1>"));
        }
    }

    public static String texts(View v) {
        StringBuilder b = new StringBuilder();
        collect(v, b);
        return b.toString();
    }

    private static void collect(View v, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), b);
        }
    }

    /** The view tree with ids and texts, for a failing assertion's message. */
    public static String dump(View v) {
        StringBuilder b = new StringBuilder();
        dump(v, "", b);
        return b.toString();
    }

    private static void dump(View v, String indent, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = "";
        if (v.getId() > 0) {
            try {
                id = " #" + v.getResources().getResourceEntryName(v.getId());
            } catch (RuntimeException e) {
                id = " #" + v.getId();
            }
        }
        b.append(indent).append(v.getClass().getSimpleName()).append(id);
        if (v instanceof TextView) b.append(" \"").append(((TextView) v).getText()).append('"');
        b.append('\n');
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ", b);
        }
    }
}
