/*
 * Packs an order id, an end date and a passenger count into a Bundle and rebuilds them from one.
 * toBundle and the Bundle constructor share the same three short keys, so a key renamed on one
 * side only comes back as zero. getClassName returns the fully qualified class name, cached in a
 * static field.
 */
package no.calvadex.mobile.service.ticket;

import android.os.Bundle;

import kotlin.jvm.internal.Intrinsics;
import no.calvadex.mobile.model.BundleSerializable;

public final class TicketOrderParams implements BundleSerializable {
	public static final Companion Companion = new Companion((byte) 0);

	private static final String className = TicketOrderParams.class.getName();
	public final long endDate;
	public final long orderId;
	public final int passengerCount;

	public TicketOrderParams(long orderId, long endDate, int passengerCount) {
		this.orderId = orderId;
		this.endDate = endDate;
		this.passengerCount = passengerCount;
	}

	public static final String getClassName() {
		return className;
	}

	@Override
	public final Bundle toBundle() {
		Bundle bundle = new Bundle();
		bundle.putLong("oi", this.orderId);
		bundle.putLong("ed", this.endDate);
		bundle.putInt("pk", this.passengerCount);
		return bundle;
	}

	public TicketOrderParams(Bundle bundle) {
		// Bundle.getLong and getInt return 0 for an absent key, so an empty Bundle yields order 0,
		// end date 0 and 0 passengers without any error.
		this(bundle.getLong("oi"), bundle.getLong("ed"), bundle.getInt("pk"));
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
