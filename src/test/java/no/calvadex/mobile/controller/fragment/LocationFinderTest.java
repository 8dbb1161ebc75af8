/*
 * Tests which permission card LocationFinder shows inside a test host. With no permission it asks
 * for fine location. A denial with no rationale due shows the never-ask-again card. With location
 * turned off it shows the disabled card, and with location on but no Play services it shows the
 * unavailable card and stops searching.
 */
package no.calvadex.mobile.controller.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import no.calvadex.mobile.error2.ErrorMessageController;
import no.calvadex.mobile.model.LocationPermissionMessage;
import no.calvadex.mobile.model.LocationPermissionMessage.LocationPermissionState;
import no.calvadex.mobile.model.SnackbarController;
import no.calvadex.mobile.view.module.CardNotificationPanel;

/** Location permission states decide which card the location finder shows. */
@RunWith(RobolectricTestRunner.class)
public class LocationFinderTest {

    /**
     * The card panel is swapped for one that starts hidden, so a visible panel proves the finder
     * showed a card.
     */
    private static LocationFinder finder(ControllerTestHost host) {
        ExceptionDialogHelper dialogs = new ExceptionDialogHelper(host, new ErrorMessageController(host.requireContext(), "test"));
        LocationFinder finder = host.addController(new LocationFinder(host, dialogs, new OfflineSnackbarController(host), new SnackbarController()));
        finder.cardPanel = new CardNotificationPanel(host.requireContext());
        finder.cardPanel.setVisibility(View.GONE);
        return finder;
    }

    /**
     * Searches the view tree depth first for a TextView whose text matches exactly.
     */
    private static boolean shows(View view, CharSequence text) {
        if (view instanceof TextView && text.toString().contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A card counts as shown only if the panel is visible and a text view in it shows the title
     * that LocationPermissionMessage gives for that state.
     */
    private static boolean showsCard(LocationFinder finder, ControllerTestHost host, LocationPermissionState state) {
        return finder.cardPanel.getVisibility() == View.VISIBLE
                && shows(finder.cardPanel, new LocationPermissionMessage(state).getTitle(host.getResources()));
    }

    @Test
    public void withoutPermissionTheSystemPromptIsShown() {
        ControllerTestHost host = ControllerTestHost.start();
        finder(host).requestLocation(false);
        // Robolectric records the permission request, and its first entry must be fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(host.requireActivity()).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void deniedPermissionShowsTheDeniedCard() {
        ControllerTestHost host = ControllerTestHost.start();
        LocationFinder finder = finder(host);
        // Request code 1 with the result -1, which Android uses for a denied permission.
        finder.onRequestPermissionsResult(1, new int[]{-1});
        // No rationale is due on this host, so the denial counts as never-ask-again.
        assertTrue(showsCard(finder, host, LocationPermissionState.DENIED_NO_NOT_ASK_AGAIN));
    }

    @Test
    public void locationOffThenMissingPlayServicesShowTheirCards() {
        ControllerTestHost host = ControllerTestHost.start();
        // The permission is granted, so the location mode and Play services checks decide which
        // card shows.
        shadowOf(host.requireActivity().getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationFinder finder = finder(host);

        // Turning the location mode off must bring up the disabled card before anything else is
        // checked.
        Settings.Secure.putInt(host.requireContext().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        finder.requestLocation(false);
        assertTrue(showsCard(finder, host, LocationPermissionState.DISABLED));

        // This host has no Google Play services, so the finder reports them unavailable.
        Settings.Secure.putInt(host.requireContext().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        finder.requestLocation(false);
        assertTrue(showsCard(finder, host, LocationPermissionState.PLAY_UNAVAILABLE));
        // After reporting Play services as unavailable, the finder is no longer searching.
        assertFalse(finder.searching);
    }
}
