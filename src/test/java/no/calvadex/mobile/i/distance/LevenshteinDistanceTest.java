/*
 * Calls the static distance method with string pairs and a threshold. The threshold is inclusive,
 * swapping the two strings gives the same result in the cases checked, and invalid arguments throw
 * IllegalArgumentException.
 */
package no.calvadex.mobile.i.distance;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Edit distance as used by the country search: exact within the threshold, -1 beyond it. */
public class LevenshteinDistanceTest {

    @Test
    public void distanceWithinThreshold() {
        assertEquals(3, LevenshteinDistance.distance("kitten", "sitting", 5));
        // A threshold equal to the distance still returns the distance, so the limit is inclusive.
        assertEquals(3, LevenshteinDistance.distance("sitting", "kitten", 3));
        assertEquals(0, LevenshteinDistance.distance("norge", "norge", 0));
        assertEquals(1, LevenshteinDistance.distance("sverige", "sverge", 1));
        assertEquals(4, LevenshteinDistance.distance("", "oslo", 4));
    }

    @Test
    public void beyondThresholdIsMinusOne() {
        assertEquals(-1, LevenshteinDistance.distance("kitten", "sitting", 2));
        assertEquals(-1, LevenshteinDistance.distance("oslo", "", 3));
        // The length difference alone is 5, above the threshold of 2, so -1 is expected.
        assertEquals(-1, LevenshteinDistance.distance("a", "abcdef", 2));
    }

    @Test(expected = IllegalArgumentException.class)
    public void nullIsRejected() {
        LevenshteinDistance.distance(null, "x", 1);
    }

    @Test(expected = IllegalArgumentException.class)
    public void negativeThresholdIsRejected() {
        LevenshteinDistance.distance("a", "b", -1);
    }
}
