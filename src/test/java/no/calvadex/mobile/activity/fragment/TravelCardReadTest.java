/*
 * Robolectric tests that read a travel card over NFC. The DesfireCard shadow replaces
 * IsoDep.transceive so that every frame gets the same fixed reply. Before any test runs, the app's
 * card service URL is pointed at a NodServer on a free local port. One test turns NFC off and
 * checks that the instructions screen hides both its card graphics and its NFC-disabled notice.
 * The other turns NFC on, takes the intent the instructions screen armed for dispatch, adds a mock
 * ISO-DEP tag to it, opens the travel-card screen with it and checks the contract and balance
 * shown.
 */
package no.calvadex.mobile.activity.fragment;

import static no.calvadex.mobile.activity.fragment.TicketsTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowNfcAdapter;

import com.sun.net.httpserver.HttpServer;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.ReadTravelCardInstructionsActivity;
import no.calvadex.mobile.activity.ViewTravelcardActivity;
import no.calvadex.mobile.environment.Environment;
import no.calvadex.mobile.favorites.ServicesTestSupport;
import no.calvadex.mobile.view.module.TicketSummaryPanel;
import stubs.nod.NodServer;

/**
 * Job 4: the instructions screen arms NFC, a DESFire card held to the phone opens the travel-card
 * screen, which runs the inspection session with the NOD stand-in and shows the card's contracts
 * and balance.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TravelCardReadTest.DesfireCard.class)
public class TravelCardReadTest {
    /**
     * Held so it can be stopped after the last test.
     */
    private static HttpServer nod;

    /** The card: answers every DESFire frame with a complete GetVersion reply (status 00). */
    @Implements(IsoDep.class)
    public static class DesfireCard extends ShadowIsoDep {
        /**
         * The frame sent is ignored; every call returns the same reply.
         */
        @Implementation
        @Override
        protected byte[] transceive(byte[] frame) {
            return new byte[] {0x00, 0x04, 0x01, 0x01, 0x01, 0x00, 0x18, 0x05};
        }
    }

    @BeforeClass
    public static void startServers() throws Exception {
        // The mobile-services server is started too, but this class keeps no reference to it.
        ServicesTestSupport.startServer();
        // Port 0 lets the system pick a free port; the URL is built from the port actually bound.
        nod = NodServer.start(0);
        String url = "http://127.0.0.1:" + nod.getAddress().getPort() + "/nod";
        System.setProperty("app.enturNodUrl", url);
        // The environment object may already exist with its own URL, so its private NOD URL field
        // is also overwritten by reflection, besides the system property.
        Field f = Environment.class.getDeclaredField("enturNodUrl");
        f.setAccessible(true);
        f.set(Environment.current(), url);
    }

    @AfterClass
    public static void stopNod() {
        // Stops at once, with no delay for exchanges still in progress.
        nod.stop(0);
    }

    @Test
    public void withoutNfcTheScreenGivesNoCardInstructions() {
        Application app = (Application) ServicesTestSupport.freshApp();
        // The adapter shadow and the package manager must both report no NFC for the screen to
        // take its no-NFC path.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, false);

        ReadTravelCardInstructionsActivity instructions = Robolectric.buildActivity(ReadTravelCardInstructionsActivity.class,
                ReadTravelCardInstructionsFragment.createActivityIntent(app)).setup().get();
        // With no NFC, neither the card graphics nor the NFC-disabled notice is shown.
        assertEquals(View.GONE, instructions.findViewById(R.id.travel_card_graphics_grp).getVisibility());
        assertEquals(View.GONE, instructions.findViewById(R.id.nfc_disabled_grp).getVisibility());
    }

    @Test
    public void aCardHeldToThePhoneShowsItsTicketsAndBalance() throws Exception {
        Application app = (Application) ServicesTestSupport.freshApp();
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
        shadowOf(app).grantPermissions("android.permission.NFC");
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app);
        // NFC hardware, the NFC feature, the NFC permission and an enabled adapter together let
        // the instructions screen arm dispatch.
        shadowOf(adapter).setEnabled(true);

        ReadTravelCardInstructionsActivity instructions = Robolectric.buildActivity(ReadTravelCardInstructionsActivity.class,
                ReadTravelCardInstructionsFragment.createActivityIntent(app)).setup().get();
        assertEquals(View.VISIBLE, instructions.findViewById(R.id.travel_card_graphics_grp).getVisibility());
        assertEquals(View.GONE, instructions.findViewById(R.id.nfc_disabled_grp).getVisibility());
        // getIntent returns the pending intent the screen registered for foreground dispatch, or
        // null if nothing was armed.
        assertNotNull("NFC dispatch is armed", shadowOf(adapter).getIntent());

        // the card: the system fills the armed intent with the tag
        Tag tag = Tag.createMockTag(new byte[] {1, 2, 3, 4, 5, 6, 7}, new int[] {3 /* ISO_DEP */}, new Bundle[] {new Bundle()}, 0L);
        // The intent saved in that pending intent is the one the system would deliver when a tag
        // is found; adding the tag extra stands in for that delivery.
        Intent read = shadowOf(shadowOf(adapter).getIntent()).getSavedIntent();
        read.putExtra(NfcAdapter.EXTRA_TAG, tag);
        assertEquals(ViewTravelcardActivity.class.getName(), read.getComponent().getClassName());
        ViewTravelcardActivity card = Robolectric.buildActivity(ViewTravelcardActivity.class, read).setup().get();

        ViewGroup contracts = card.findViewById(R.id.content_grp);
        // The card is read asynchronously, so the contracts are checked only once their group
        // turns visible.
        idleUntil(() -> contracts.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, contracts.getVisibility());
        // the stand-in's card: one single ticket and 2350 stored (tens of øre)
        TicketSummaryPanel contract = TicketsListTest.find(contracts, TicketSummaryPanel.class);
        assertEquals("Single ticket", ((TextView) contract.findViewById(R.id.name_txt)).getText().toString());
        // 2350 divided by 10 gives 235, shown with the ",-" suffix.
        assertEquals("235,-", ((TextView) card.findViewById(R.id.balance_txt)).getText().toString());
    }
}
