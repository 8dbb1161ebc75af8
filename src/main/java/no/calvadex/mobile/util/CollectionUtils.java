/*
 * Compares two collections element by element in iteration order, after a size check. Order
 * counts, so collections holding equal elements in a different iteration order compare unequal.
 */
package no.calvadex.mobile.util;

import java.util.Collection;
import java.util.Iterator;

public final class CollectionUtils {

    public static boolean collectionsEqual(Collection<?> collectionOne, Collection<?> collectionTwo) {
        if (collectionOne.size() != collectionTwo.size()) {
            return false;
        }
        Iterator<?> oneIterator = collectionOne.iterator();
        Iterator<?> twoIterator = collectionTwo.iterator();
        while (oneIterator.hasNext()) {
            if (!twoIterator.hasNext() || !oneIterator.next().equals(twoIterator.next())) {
                return false;
            }
        }

        return true;
    }
}
