package no.calvadex.mobile.feature.purchase;

import android.view.ViewGroup;

import java.util.LinkedHashMap;
import java.util.Map;

import no.calvadex.mobile.purchase.NewPurchaseDetails;
import no.calvadex.mobile.model.action.ProfileCounter;
import no.calvadex.mobile.model.action.distance.DistanceProfile;
import no.calvadex.mobile.model.action.distance.ProductOffer;
import no.calvadex.mobile.model.action.distance.Question;
import no.calvadex.mobile.view.module.ticketMachine.RouteCard;

/**
 * Implemented by controllers that place the purchase modules into a view group and expose the
 * route card they created.
 */
public interface PurchaseModules {

	final class ProductMapFactory {

		/**
		 * Builds a product map that corresponds to the specified [newPurchaseDetails].
		 *
		 * When the action's modules contain the product selection module (3) and the profile
		 * counts are not an empty map, the [ProfileCounter.toZone] map is returned. Otherwise,
		 * this function returns the [Question.getProfileMap] of the route entered in the
		 * specified [routeCard].
		 *
		 * In case any of the specified maps are unavailable, an empty map is returned.
		 */
		public static Map<ProductOffer, DistanceProfile> buildProductMap(
				PurchaseModules $this,
				final NewPurchaseDetails newPurchaseDetails,
				final RouteCard routeCard) {

			// Take the map from the profile counter unless its counts are an empty map.
			if (newPurchaseDetails.action.modules.containsLast(3)) {
				ProfileCounter profileCounter = newPurchaseDetails.profiles;
				// A null counter or null counts also return here, giving the counter's zone map or
				// an empty map. Only a non-null, empty counts map falls through to the route.
				if (profileCounter == null ||
						profileCounter.profileCounts == null ||
						!profileCounter.profileCounts.isEmpty()) {
					profileCounter = newPurchaseDetails.profiles;
					Map<ProductOffer, DistanceProfile> toZone = profileCounter != null ? profileCounter.getProductProfiles() : null;
					// A new empty map is created on each call rather than shared between callers.
					return toZone != null ? toZone : new LinkedHashMap<>();
				}
			}

			// The entered route must be non-null. A route without distance info yields an empty
			// map.
			Question distanceInfo = routeCard.getEnteredRoute().distanceInfo;
			Map<ProductOffer, DistanceProfile> profileMap = distanceInfo != null ? distanceInfo.getProfileMap() : null;
			return profileMap != null ? profileMap : new LinkedHashMap<>();
		}
	}

	/** Adds the module views to the given group. */
	void addModules(ViewGroup lyModules);

	/** Provides the route card. */
	RouteCard getRouteCard();
}
