/*
 * Carries an order's zone-change choices (origin, optional via and destination zones, zone count,
 * passenger count and a via flag) into and out of an Android Bundle. toBundle writes each value
 * under a fixed short key, and the Bundle constructor reads the same keys, so the two must change
 * together. The static block caches the class name once, and bundleKey and getClassName both
 * return it.
 */
package no.calvadex.mobile.service.ticket;

import android.os.Bundle;

import kotlin.jvm.internal.Intrinsics;
import no.calvadex.mobile.model.BundleSerializable;

public final class ChangeTicketZonesRequest implements BundleSerializable {
	public static final Companion Companion = new Companion((byte) 0);
	private static final String className;
	public final long orderId;
	public final String zoneFrom;
	public final int passengerCount;

	public final int numberOfZones;

	public final String zoneVia;

	public final String zoneTo;

	public final Boolean viaAllowed;

	static {
		String name = ChangeTicketZonesRequest.class.getName();
		Intrinsics.checkNotNullExpressionValue((Object) name, "ChangeTicketZonesRequest::class.java.name");
		className = name;
	}

	/**
	 * zoneFrom is the only reference argument checked for null; zoneVia, zoneTo and viaAllowed may
	 * each be null.
	 */
	public ChangeTicketZonesRequest(long orderId, String zoneFrom, int passengerCount, int numberOfZones,
									String zoneVia, String zoneTo, Boolean viaAllowed) {
		Intrinsics.checkNotNullParameter(zoneFrom, "zoneFrom");
		this.orderId = orderId;
		this.zoneFrom = zoneFrom;
		this.passengerCount = passengerCount;
		this.numberOfZones = numberOfZones;
		this.zoneVia = zoneVia;
		this.zoneTo = zoneTo;
		this.viaAllowed = viaAllowed;
	}

	/** The key the change-zones screen returns this request under (the class name). */
	public static final String bundleKey() {
		return className;
	}

	public static final String getClassName() {
		return className;
	}

	@Override
	public final Bundle toBundle() {
		Bundle bundle = new Bundle();
		bundle.putLong("oi", this.orderId);
		bundle.putString("zf", this.zoneFrom);
		bundle.putInt("pk", this.passengerCount);
		bundle.putInt("noz", this.numberOfZones);
		// Null zones are left out of the Bundle instead of being stored as null entries.
		if (this.zoneVia != null) {
			bundle.putString("zv", this.zoneVia);
		}
		if (this.zoneTo != null) {
			bundle.putString("zt", this.zoneTo);
		}
		// Only TRUE is written, so both FALSE and null omit the key; after a round trip a null
		// viaAllowed comes back as FALSE.
		if (Intrinsics.areEqual(this.viaAllowed, Boolean.TRUE)) {
			bundle.putBoolean("vaz", true);
		}
		return bundle;
	}

	public ChangeTicketZonesRequest(Bundle bundle) {
		// Keys that toBundle skipped read back as defaults: null for zoneVia and zoneTo,
		// and false for viaAllowed. A missing zoneFrom becomes an empty string.
		this(bundle.getLong("oi"),
				bundle.getString("zf", ""),
				bundle.getInt("pk"),
				bundle.getInt("noz"),
				bundle.getString("zv"),
				bundle.getString("zt"),
				Boolean.valueOf(bundle.getBoolean("vaz", false)));
		Intrinsics.checkNotNullParameter(bundle, "bundle");
	}

	public static final class Companion {
		private Companion() {
		}

		public Companion(byte marker) {
			this();
		}
	}
}
