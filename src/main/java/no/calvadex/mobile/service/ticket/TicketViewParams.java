/*
 * Holds what a ticket update needs: a passenger count, the ticket's refresh URL and an
 * UpdateAction, DISPLAY_INSPECTION_DIALOG or NONE. An instance is built either from a TicketView
 * or from a Bundle. toBundle writes the URL and count under short keys and the action's name under
 * the UpdateAction class name. The Bundle constructor reads those same keys, so both sides must
 * stay in step.
 */
package no.calvadex.mobile.service.ticket;

import android.os.Bundle;

import kotlin.jvm.internal.Intrinsics;
import no.calvadex.mobile.model.BundleSerializable;
import no.calvadex.mobile.model.room.TicketView;

public final class TicketViewParams implements BundleSerializable {
	public static final Companion Companion = new Companion((byte) 0);
	private static final String className = TicketViewParams.class.getName();
	final int passengerCount;
	final String ticketUrl;

	final UpdateAction onUpdateAction;

	/**
	 * Actions travel as name() strings. Reading a Bundle whose stored name no longer matches a
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	public enum UpdateAction {
		DISPLAY_INSPECTION_DIALOG,
		NONE;

		public static final Companion Companion = new Companion((byte) 0);
		private static final String className = UpdateAction.class.getName();

		public static final String getClassName() {
			return className;
		}

		/** The key of the action's name in the service's reply (the class name). */
		public static final String bundleKey() {
			return className;
		}

		public static final class Companion {
			private Companion() {
			}

			public Companion(byte marker) {
				this();
			}
		}
	}

	/**
	 * Both reference arguments must be non-null; the Bundle path enforces this earlier through
	 * requireString.
	 */
	private TicketViewParams(int passengerCount, String ticketUrl, UpdateAction onUpdateAction) {
		Intrinsics.checkNotNullParameter(ticketUrl, "ticketUrl");
		Intrinsics.checkNotNullParameter(onUpdateAction, "onUpdateAction");
		this.passengerCount = passengerCount;
		this.ticketUrl = ticketUrl;
		this.onUpdateAction = onUpdateAction;
	}

	public static final String getClassName() {
		return className;
	}

	/** The key of this request in the service's lost-network reply (the class name). */
	public static final String bundleKey() {
		return className;
	}

	public TicketViewParams(TicketView ticket, UpdateAction onUpdateAction) {
		// passengerCount is filled from the secure ticket's primary key, and ticketUrl from its
		// refresh URL.
		this(ticket.secureTicket.getPrimaryKey(), ticket.secureTicket.getRefreshTicketUrl(), onUpdateAction);
		Intrinsics.checkNotNullParameter(ticket, "ticket");
		Intrinsics.checkNotNullParameter(onUpdateAction, "onUpdateAction");
	}

	@Override
	public final Bundle toBundle() {
		Bundle bundle = new Bundle();
		bundle.putString("tu", this.ticketUrl);
		bundle.putInt("pk", this.passengerCount);
		UpdateAction.Companion companion = UpdateAction.Companion;
		bundle.putString(UpdateAction.getClassName(), this.onUpdateAction.name());
		return bundle;
	}

	public TicketViewParams(Bundle bundle) {
		// The URL and the action name are required: a missing one throws IllegalStateException in
		// requireString, while a missing count just reads as 0.
		this(bundle.getInt("pk"), requireString(bundle, "tu"), updateActionOf(bundle));
		Intrinsics.checkNotNullParameter(bundle, "bundle");
	}

	/**
	 * Turns an absent or null string entry into IllegalStateException instead of letting null
	 * reach the constructor.
	 */
	private static String requireString(Bundle bundle, String key) {
		String string = bundle.getString(key);
		if (string == null) {
			throw new IllegalStateException();
		}
		return string;
	}

	/**
	 * Reads the name stored under the UpdateAction class name. For example, the stored string
	 * "NONE" gives UpdateAction.NONE, while an unknown name throws.
	 */
	private static UpdateAction updateActionOf(Bundle bundle) {
		UpdateAction.Companion companion = UpdateAction.Companion;
		return UpdateAction.valueOf(requireString(bundle, UpdateAction.getClassName()));
	}

	public static final class Companion {
		private Companion() {
		}

		public Companion(byte marker) {
			this();
		}
	}
}
