/*
 * Contract for a view that rebuilds its passenger pickers from a profile list and the current
 * ticket selection.
 */
package no.calvadex.mobile.view.module.ticketMachine;

import android.app.Activity;

import java.util.List;

import no.calvadex.mobile.model.action.distance.DistanceProfile;
import no.calvadex.mobile.model.action.distance.TicketSelection;

    public interface PassengerPickerView {
        void updateProfiles(Activity activity, List<? extends DistanceProfile> profiles, TicketSelection ticketSelection);
    }
