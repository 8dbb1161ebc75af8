/*
 * Sorts realtime favourites with the app's comparators through Kotlin's sortedWith and compares
 * the result by a stop/line/destination label per favourite. One test orders by distance from a
 * fixed location with DistanceComparator; the other chains three property selectors with
 * compareBy, so each later selector only breaks ties left by the earlier ones.
 */
package no.calvadex.mobile.favorites;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;
import no.calvadex.mobile.model.room.RealtimeFavorite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Orderings of realtime favourites: nearest stop first, and the stop-lines order (stop, line, destination). */
@RunWith(RobolectricTestRunner.class)
public class RealtimeFavoriteSortingTest {

    private static RealtimeFavorite favorite(String stop, String line, String destination, String lat, String lon) {
        // The stop name doubles as the stop id tail and the line id gets an "L" prefix; only name,
        // line, destination and coordinates are read by these tests.
        return new RealtimeFavorite("NSR:StopPlace:" + stop, stop, "L" + line, line, destination, "", "", lat, lon);
    }

    private static List<String> names(List<?> favorites) {
        List<String> names = new ArrayList<>();
        for (Object f : favorites) {
            RealtimeFavorite favorite = (RealtimeFavorite) f;
            // A label such as "Near/2/B" makes an ordering failure readable in the assertion
            // message.
            names.add(favorite.stopName + "/" + favorite.lineName + "/" + favorite.destination);
        }
        return names;
    }

    @Test
    public void nearestStopComesFirst() {
        // The provider string plays no part in distance; only latitude and longitude are set.
        Location here = new Location("");
        here.setLatitude(59.9110);
        here.setLongitude(10.7500);
        // "Near" is 0.001 degrees off on each axis, "Middle" about 0.04 north, and "Far" more than
        // five degrees west, so the expected order follows directly from the raw distances.
        List<RealtimeFavorite> favorites = Arrays.asList(
                favorite("Far", "1", "A", "60.3900", "5.3200"),
                favorite("Near", "2", "B", "59.9120", "10.7510"),
                favorite("Middle", "3", "C", "59.9500", "10.7600"));

        List<?> sorted = CollectionsKt.sortedWith(favorites, new DistanceComparator(here));

        assertEquals(Arrays.asList("Near/2/B", "Middle/3/C", "Far/1/A"), names(sorted));
    }

    @Test
    public void stopLinesSortByStopThenLineThenDestination() {
        List<RealtimeFavorite> favorites = Arrays.asList(
                favorite("Majorstuen", "5", "Vestli", "0", "0"),
                favorite("Jernbanetorget", "5", "Sognsvann", "0", "0"),
                favorite("Majorstuen", "1", "Helsfyr", "0", "0"),
                favorite("Majorstuen", "5", "Ringen", "0", "0"));

        List<?> sorted = CollectionsKt.sortedWith(favorites, ComparisonsKt.compareBy(
                FavoriteStopNameSelector.instance, FavoriteLineNameSelector.instance, FavoriteDestinationSelector.instance));

        assertEquals(Arrays.asList("Jernbanetorget/5/Sognsvann", "Majorstuen/1/Helsfyr", "Majorstuen/5/Ringen",
                "Majorstuen/5/Vestli"), names(sorted));
    }
}
