/*
 * Pairs a ticket with a sync timestamp and moves them through a Bundle. toBundle nests the
 * ticket's own Bundle under the TicketWrapper class name and puts the timestamp under a short key.
 * The Bundle constructor reverses this through ticketFrom, which rejects a Bundle lacking the
 * nested ticket.
 */
package no.calvadex.mobile.service.ticket;

import android.os.Bundle;

import kotlin.jvm.internal.Intrinsics;
import no.calvadex.mobile.model.BundleSerializable;
import no.calvadex.mobile.model.room.TicketWrapper;

public final class TicketUpdateParams implements BundleSerializable {
	public static final Companion Companion = new Companion((byte) 0);
	public final long syncDate;
	public final TicketWrapper ticket;

	public TicketUpdateParams(TicketWrapper ticket, long syncDate) {
		Intrinsics.checkNotNullParameter(ticket, "ticket");
		this.ticket = ticket;
		this.syncDate = syncDate;
	}

	@Override
	public final Bundle toBundle() {
		Bundle bundle = new Bundle();
		TicketWrapper.Companion companion = TicketWrapper.companion2;
		// This key must match the one ticketFrom reads, or the ticket cannot be rebuilt.
		bundle.putBundle(TicketWrapper.getClassName(), this.ticket.toBundle());
		bundle.putLong("sd", this.syncDate);
		return bundle;
	}

	public TicketUpdateParams(Bundle bundle) {
		// ticketFrom runs before the delegated constructor, so a missing ticket throws here; a
		// missing timestamp just reads as 0.
		this(ticketFrom(bundle), bundle.getLong("sd"));
		Intrinsics.checkNotNullParameter(bundle, "bundle");
	}

	private static TicketWrapper ticketFrom(Bundle bundle) {
		TicketWrapper.Companion companion = TicketWrapper.companion2;
		Bundle bundle2 = bundle.getBundle(TicketWrapper.getClassName());
		TicketWrapper ticket = null;
		// With no nested Bundle the ticket stays null and construction fails with
		// IllegalArgumentException, so a half-filled Bundle never yields an instance with a null
		// ticket.
		if (bundle2 == null) {
			ticket = null;
		} else {
			ticket = new TicketWrapper(bundle2);
		}
		if (ticket == null) {
			throw new IllegalArgumentException();
		}
		return ticket;
	}

	public static final class Companion {
		private Companion() {
		}

		public Companion(byte marker) {
			this();
		}
	}
}
