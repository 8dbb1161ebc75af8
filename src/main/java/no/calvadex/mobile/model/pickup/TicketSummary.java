/*
 * Holds a ticket's summary: id, name, owner, zones, an optional start date, an optional action,
 * passenger counts per profile, and the product. It is built either from a server JSON object
 * resolved against a product catalog, or from a Bundle that toBundle produced earlier, so the two
 * must agree on keys.
 */
package no.calvadex.mobile.model.pickup;

import android.os.Bundle;

import no.calvadex.mobile.error.CodeException;
import no.calvadex.mobile.i.datetime.JsonUtilsKt;
import no.calvadex.mobile.model.action.ProfileCounter;
import no.calvadex.mobile.model.action.distance.DistanceProfile;
import no.calvadex.mobile.model.cache.data.products.ActionDef;
import no.calvadex.mobile.model.cache.data.products.CatalogData;
import no.calvadex.mobile.model.cache.data.products.Product;
import no.calvadex.mobile.model.cache.data.products.ProfileText;
import no.calvadex.mobile.model.BundleSerializable;
import no.calvadex.mobile.model.ticket2.ZoneType;
import no.calvadex.mobile.model.validity.ZoneSelection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TicketSummary implements BundleSerializable {
	/**
	 * Mirrors toBundle: startDate stays null and action is null when their keys were not written.
	 */
	public TicketSummary(final Bundle b) {
		ticketId = b.getString(keyFirst);
		name = b.getString(keySecond);
		ownerName = b.getString(keyFourth);
		zones = new ZoneSelection(b.getBundle(keyThird));
		if (b.containsKey(keyFifth)) {
			startDate = b.getLong(keyFifth);
		}
		if (b.containsKey("ActionDef")) {
			action = new no.calvadex.mobile.model.cache.data.products.ActionDef(b.getBundle("ActionDef"));
		} else {
			action = null;
		}
		passengers = new no.calvadex.mobile.model.action.ProfileCounter(b.getBundle("PassengerProfiles"));
		product = new Product(b.getBundle(keySeventh));
	}


	/**
	 * Stops on data the catalog cannot resolve. An unknown product template throws
	 * IllegalArgumentException. A passenger whose ProductID has no profile text for this template
	 * throws CodeException 5025, and so does an unknown zone type.
	 */
	public TicketSummary(final String ticketId, final JSONObject jsonObject, final CatalogData catalog) throws JSONException {
		this.ticketId = ticketId;
		name = jsonObject.getString("Name");
		ownerName = JsonUtilsKt.getStringOrNull(jsonObject, "OwnerName");

		action = catalog.actions.findById(jsonObject.getInt("ActionID"));

		int ptId = jsonObject.getInt("PtID");
		Product p = catalog.products.getProduct(ptId);
		if (p == null) {
			throw new IllegalArgumentException("Cannot create summary for an unknown product template: " + ptId);

		}
		product = p;

		passengers = new ProfileCounter();
		JSONArray j = jsonObject.getJSONArray("Passengers");
		for (int i = 0; i < j.length(); i++) {
			JSONObject passenger = j.getJSONObject(i);
			int profileId = passenger.getInt("ProfileID");
			int number = passenger.getInt("NrOfPassengers");
			int productId = passenger.getInt("ProductID");

			ProfileText pt = catalog.products.getProfileText(ptId, productId);
			if (pt != null) {
				// The profile is built from the matched text's id together with the passenger's
				// ProfileID and ProductID, and it is added with NrOfPassengers as its count.
				passengers.addProfile(new DistanceProfile(catalog.products.profileTexts, profileId, pt.id, productId, product), number);
			} else {
				throw new CodeException(null, 5025);
			}
		}

		String zoneFrom = JsonUtilsKt.getStringOrEmpty(jsonObject, "ZoneFrom");
		String zoneVia = JsonUtilsKt.getStringOrEmpty(jsonObject, "ZoneVia");
		String zoneTo = JsonUtilsKt.getStringOrEmpty(jsonObject, "ZoneTo");
		ZoneType t = ZoneType.Companion.fromJsonValue(jsonObject.getString("ZoneType"));
		if (t == ZoneType.UNKNOWN) {
			throw new CodeException(null, 5025);
		}
		boolean adjacent = jsonObject.getBoolean("AdjacentZones");
		int zoneCount = jsonObject.getInt("NrOfZones");
		boolean allValid = jsonObject.getBoolean("ValidAllZones");
		// A product without a validity description passes an empty string rather than null.
		zones = new ZoneSelection(t, zoneFrom, zoneVia, zoneTo, null, adjacent, zoneCount, allValid, product.validTicketDesc == null ? "" : product.validTicketDesc);

		// A JSON null StartDate leaves startDate null, and toBundle then leaves the key out.
		if (jsonObject.isNull("StartDate")) {
			// remain null
		} else {
			try {
				// The server value is in seconds; for example, 1500 becomes 1500000.
				startDate = jsonObject.getLong("StartDate") * 1000; // to millis
			} catch (NullPointerException ignore) {}
		}
	}
	
	public final String ticketId;
	public final String name;
	public final String ownerName;
	public Long startDate;
	public ZoneSelection zones;

	public final ActionDef action;
	public final ProfileCounter passengers;

	public final Product product; 
	
	@Override
	public Bundle toBundle() {
		Bundle b = new Bundle();
		b.putString(keyFirst, ticketId);
		b.putString(keySecond, name);
		b.putString(keyFourth, ownerName);
		b.putBundle(keyThird, zones.toBundle());
		b.putBundle("PassengerProfiles", passengers.toBundle());
		if (startDate != null) {
			b.putLong(keyFifth, startDate);
		}
		if (action != null) {
			b.putBundle("ActionDef", action.toBundle());
		}
		b.putBundle(keySeventh, product.toBundle());
		return b;
	}
	
	/**
	 * These are the Bundle keys shared by the Bundle constructor and toBundle. Changing one means
	 * bundles written with the old key can no longer be restored.
	 */
	private final String keyFirst = "1";
	private final String keySecond = "2";
	private final String keyThird = "3";
	private final String keyFourth = "4";
		private final String keyFifth = "5";
		private final String keySixth = "6";
		private final String keySeventh = "7";
	
}
