package no.calvadex.mobile.activity.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import no.calvadex.mobile.activity.LauncherActivity;
import no.calvadex.mobile.activity.MainActivity;
import no.calvadex.mobile.favorites.ServicesTestSupport;
import no.calvadex.mobile.service.ticket.TicketForegroundService;
import stubs.mobileservices.Billing;
import stubs.mobileservices.MobileServicesServer;

/**
 * Shared steps of the ticket tests: the app's start for a new user, a pickup code sold on the
 * stand-in server by someone else (paid through the Billing stand-in, which only tests may do), and
 * the ticket service run as Android runs it (bound and started on demand).
 */
public final class TicketsTestSupport {
    private TicketsTestSupport() {
    }

    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The launcher as a new user starts it; returns the intent it opens MainActivity with. */
    public static Intent startApp() throws Exception {
        Application app = (Application) ServicesTestSupport.freshApp();
        Robolectric.buildActivity(LauncherActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        if (next[0] == null || !MainActivity.class.getName().equals(next[0].getComponent().getClassName()))
            throw new AssertionError("the launcher did not open the main screen: " + next[0]);
        return next[0];
    }

    /** Another customer buys a single ticket as a pickup code (order type 12); returns the code. */
    public static String sellPickupCode(MobileServicesServer server) throws Exception {
        return sellPickupCode(server, 0);
    }

    /** The same with a ticket that starts so many seconds from now. */
    public static String sellPickupCode(MobileServicesServer server, long startIn) throws Exception {
        return sellPickupCode(server, startIn, 1, 101, 40.0);
    }

    /** The same for one adult on another ticket type (action, product and its one-zone price). */
    static String sellPickupCode(MobileServicesServer server, long startIn, int action, int product, double price) throws Exception {
        String seller = UUID.randomUUID().toString();
        JSONObject order = new JSONObject("{\"ActionID\":" + action + ",\"Passengers\":[{\"ProductID\":" + product + ",\"ProfileID\":1,"
                + "\"NrOfPassengers\":1}],\"NrOfZones\":1,\"ZoneFrom\":\"Sentrum\",\"Price\":" + price + ","
                + "\"MethodOfPaymentID\":1,\"OrderType\":12}");
        if (startIn > 0) order.put("StartDate", System.currentTimeMillis() / 1000 + startIn);
        String ticketUrl = payAndComplete(server, seller, call(server, seller, "POST", "Order/AddOrder", order.toString()).getString("ConfirmationUrl"));
        return call(server, seller, "GET", ticketUrl, null).getJSONObject("PrePurchaseInfo").getString("PrePurchasedPickUpCode");
    }

    /**
     * The buyer pays the order on the card page (only tests may set a payment paid; the server
     * keeps it paid once completed, so the stand-in answers unpaid again afterwards). Returns the
     * ticket's URL.
     */
    static String payAndComplete(MobileServicesServer server, String instanceId, String completeUrl) throws Exception {
        java.util.function.Predicate<String> before = Billing.paid;
        String ref = "order-" + completeUrl.substring(completeUrl.lastIndexOf('/') + 1);
        Billing.paid = r -> r.equals(ref) || before.test(r);
        try {
            return call(server, instanceId, "GET", completeUrl, null).getString("ConfirmationUrl");
        } finally {
            Billing.paid = before;
        }
    }

    /** A payment agreement saved on the server for this app and stored on the phone, as adding a card leaves it. */
    public static void savedAgreement(android.content.Context context, MobileServicesServer server, int method) throws Exception {
        Billing.paid = ref -> true;
        try {
            ServicesTestSupport.onWorker(() -> {
                String id = no.calvadex.mobile.favorites.SecurityServiceManager.getInstanceId(context).value;
                String confirm = call(server, id, "POST", "Common/CreatePaymentAgreement",
                        "{\"MethodOfPaymentID\":" + method + "}").getString("ConfirmationUrl");
                JSONObject agreement = call(server, id, "GET", confirm, null);
                no.calvadex.mobile.model.cache.data.PaymentTypeCache types = (no.calvadex.mobile.model.cache.data.PaymentTypeCache)
                        no.calvadex.mobile.favorites.CacheServiceManager.getCache(context, new no.calvadex.mobile.model.cache.CacheKey(
                                no.calvadex.mobile.model.cache.CachedData.DataType.PAYMENT_TYPES,
                                no.calvadex.mobile.favorites.CacheServiceManager.FetchPolicy.NORMAL_UPDATED), null).value;
                no.calvadex.mobile.payment.PaymentStore.saveReferences(context, new no.calvadex.mobile.model.PaymentReference(agreement, types));
                return null;
            });
        } finally {
            Billing.paid = ref -> false;
        }
    }

    static JSONObject call(MobileServicesServer server, String instanceId, String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("InstanceId", instanceId);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(b);
        }
        if (!"100".equals(c.getHeaderField("ReturnCode")))
            throw new AssertionError(path + " answered " + c.getHeaderField("ReturnCode") + ": " + b);
        return new JSONObject(b.toString(StandardCharsets.UTF_8.name()));
    }

    /**
     * The ticket service as Android runs it: screens that bind to it get its binder, and the
     * commands they start reach onStartCommand. {@link #deliver()} hands over the started intents.
     */
    public static final class TicketService {
        final Application app = RuntimeEnvironment.getApplication();
        final ServiceController<TicketForegroundService> controller = Robolectric.buildService(TicketForegroundService.class).create();

        public TicketService() {
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, TicketForegroundService.class), controller.get().onBind(new Intent()));
        }

        /** Passes every command started so far to the service; returns how many. */
        public int deliver() {
            int n = 0;
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                // Robolectric lists binds among the started services too; those carry no command
                if (TicketForegroundService.class.getName().equals(i.getComponent().getClassName()) && i.hasExtra("cmd")) {
                    controller.get().onStartCommand(i, 0, ++n);
                }
            }
            return n;
        }
    }

    /**
     * Job 3 as a user does it, from the main screen: navigation sheet, "download ticket", the code
     * someone bought, confirm; the ticket service fetches the ticket. Returns what the app opens
     * then: the ticket list with the new ticket's view on top (in that order).
     */
    public static Intent[] pickUpTicket(MobileServicesServer server) throws Exception {
        return pickUpTicket(server, 0);
    }

    /** The same for a ticket that starts so many seconds from now. */
    public static Intent[] pickUpTicket(MobileServicesServer server, long startIn) throws Exception {
        return pickUpCode(sellPickupCode(server, startIn));
    }

    /** The same for a 7-day flex ticket (its product allows changing zones, ending early and buying again). */
    public static Intent[] pickUpFlexTicket(MobileServicesServer server) throws Exception {
        return pickUpCode(sellPickupCode(server, 0, 4, 501, 300.0));
    }

    static Intent[] pickUpCode(String code) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        no.calvadex.mobile.activity.EnterPickupCodeActivity enter = openEnterPickupCode();
        ((no.calvadex.mobile.view.module.FormattedTextInput) enter.findViewById(no.akt.aktbillett.R.id.pickup_code_input)).setInputText(code);
        enter.findViewById(no.akt.aktbillett.R.id.next_btn).performClick();
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);

        no.calvadex.mobile.activity.ConfirmUsePickupCodeActivity confirm = follow(enter, no.calvadex.mobile.activity.ConfirmUsePickupCodeActivity.class);
        BuyFlow.assertTermsLink(confirm);
        TicketService service = new TicketService();
        no.calvadex.mobile.base.PasswordPrefs.setLastSaved(app); // the user made a password before (another job)
        confirm.findViewById(no.akt.aktbillett.R.id.download_ticket_btn).performClick();
        idleUntil(() -> service.deliver() > 0);
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        java.util.List<Intent> opened = new java.util.ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) opened.add(0, i);
        return opened.toArray(new Intent[0]);
    }

    /**
     * Issue 14 job 3 as this user does it: the ticket sheet's "buy pickup code" row, a 24-hour
     * ticket in the pickup-code sheet, stops and a passenger in the ticket machine, confirm, a new
     * PIN, card payment on the billing stand-in (set paid here: only tests may); the ticket service
     * completes the order and stores the code. Returns the main screen once its list shows it.
     */
    public static MainActivity buyPickupCode() throws Exception {
        MainActivity main = BuyFlow.startMain();
        Activity confirm = openPickupCodeConfirm(main, 1, 0);

        android.view.ViewGroup root = confirm.findViewById(no.akt.aktbillett.R.id.layout_root);
        root.getChildAt(root.getChildCount() - 1).performClick();
        BuyFlow.createPin(confirm, "1234");
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = BuyFlow.nextForResult(confirm);
        Activity methods = BuyFlow.open(pick.intent);
        android.view.ViewGroup types = methods.findViewById(no.akt.aktbillett.R.id.payment_grp);
        BuyFlow.await(() -> types.getChildCount() > 0);
        types.getChildAt(0)
                .findViewById(no.akt.aktbillett.R.id.panel).performClick();
        BuyFlow.await(methods::isFinishing);
        TicketForegroundService service = BuyFlow.ticketService();
        BuyFlow.deliver(confirm, pick, methods);
        org.robolectric.shadows.ShadowActivity.IntentForResult[] card = new org.robolectric.shadows.ShadowActivity.IntentForResult[1];
        idleUntil(() -> {
            BuyFlow.runStarted(service);
            BuyFlow.answerPin(confirm, "1234");
            for (org.robolectric.shadows.ShadowActivity.IntentForResult r; (r = shadowOf(confirm).getNextStartedActivityForResult()) != null; )
                if (no.calvadex.mobile.activity.PaymentInputActivity.class.getName().equals(r.intent.getComponent().getClassName())) card[0] = r;
            return card[0] != null;
        });
        Activity page = BuyFlow.open(card[0].intent);
        android.webkit.WebView web = page.findViewById(no.akt.aktbillett.R.id.webView);
        java.util.function.Predicate<String> before = Billing.paid;
        Billing.paid = r -> true;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
            c.setInstanceFollowRedirects(false);
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, c.getHeaderField("Location"));
            BuyFlow.deliver(confirm, card[0], page);
            idleUntil(() -> {
                BuyFlow.runStarted(service);
                return TicketsListTest.find(main.findViewById(no.akt.aktbillett.R.id.purchase_list_grp),
                        no.calvadex.mobile.view.module.PickupCodeSummaryPanel.class) != null;
            });
        } finally {
            Billing.paid = before;
        }
        return main;
    }

    /** The ticket sheet's "buy pickup code" row, a type in the pickup-code sheet, stops and one passenger: the confirm screen. */
    static Activity openPickupCodeConfirm(MainActivity main, int row, int profile) throws Exception {
        main.findViewById(no.akt.aktbillett.R.id.new_ticket_fab).performClick();
        androidx.fragment.app.DialogFragment[] sheet = new androidx.fragment.app.DialogFragment[1];
        idleUntil(() -> (sheet[0] = (androidx.fragment.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag("new_ticket_bottom_sheet")) != null
                && sheet[0].getView() != null && ((android.view.ViewGroup) sheet[0].getView().findViewById(no.akt.aktbillett.R.id.bottom_options_grp)).getChildCount() > 0);
        android.view.ViewGroup rows = sheet[0].getView().findViewById(no.akt.aktbillett.R.id.bottom_options_grp);
        tap(rows.getChildAt(rows.getChildCount() - 1)); // the extra row comes last
        String tag = no.calvadex.mobile.pickaction.PickupCodeBottomSheet.class.getName();
        idleUntil(() -> (sheet[0] = (androidx.fragment.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)) != null
                && sheet[0].getView() != null && ((android.view.ViewGroup) sheet[0].getView().findViewById(no.akt.aktbillett.R.id.new_ticket_grp)).getChildCount() > row);
        // the location finder of the ticket machine finds the permission given
        shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        ((android.view.ViewGroup) sheet[0].getView().findViewById(no.akt.aktbillett.R.id.new_ticket_grp)).getChildAt(row).performClick();
        Activity machine = BuyFlow.open(BuyFlow.nextStarted());
        BuyFlow.pickStop(machine, no.akt.aktbillett.R.id.from_stop_grp, "Torget");
        BuyFlow.pickStop(machine, no.akt.aktbillett.R.id.to_stop_grp, "Nordby skole");
        idleUntil(() -> machine.findViewById(no.akt.aktbillett.R.id.profiles_grp) != null
                && ((android.view.ViewGroup) machine.findViewById(no.akt.aktbillett.R.id.profiles_grp)).getChildCount() > 0);
        ((android.view.ViewGroup) machine.findViewById(no.akt.aktbillett.R.id.profiles_grp)).getChildAt(profile)
                .findViewById(no.akt.aktbillett.R.id.plus_btn).performClick();
        idleUntil(() -> machine.findViewById(no.akt.aktbillett.R.id.next_btn).isEnabled());
        machine.findViewById(no.akt.aktbillett.R.id.next_btn).performClick();
        return BuyFlow.open(BuyFlow.nextStarted());
    }

    /** A new user's start, then the main screen's navigation sheet and its "download ticket" row. */
    public static no.calvadex.mobile.activity.EnterPickupCodeActivity openEnterPickupCode() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, startApp()).setup().get();
        android.view.ViewGroup bar = main.findViewById(no.akt.aktbillett.R.id.bottom_bar);
        for (int i = 0; i < bar.getChildCount(); i++)
            if (bar.getChildAt(i) instanceof android.widget.ImageButton) bar.getChildAt(i).performClick();
        String sheetTag = "main_navigation_bottom_sheet_menu";
        idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag(sheetTag) != null);
        tap(main.getSupportFragmentManager().findFragmentByTag(sheetTag).requireView()
                .findViewById(no.akt.aktbillett.R.id.menu_download_ticket_pnl));
        return follow(main, no.calvadex.mobile.activity.EnterPickupCodeActivity.class);
    }

    /** Waits for the dialog the app shows and answers its positive button. */
    public static void confirmDialog() throws InterruptedException {
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Taps a view as a finger would: the view itself or the first part of it that takes clicks. */
    public static boolean tap(android.view.View v) {
        if (v.hasOnClickListeners()) return v.performClick();
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                if (tap(((android.view.ViewGroup) v).getChildAt(i))) return true;
        return false;
    }

    /** The activity the app started last, of the class given, built and shown. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !type.getName().equals(next.getComponent().getClassName()))
            throw new AssertionError("expected " + type.getSimpleName() + " to open, got " + next);
        return Robolectric.buildActivity(type, next).setup().get();
    }
}
