package no.calvadex.mobile.view.module.ticketMachine;

import no.calvadex.mobile.model.cache.data.products.ActionDef;

/**
 * The two ways of entering a route in the ticket machine: from/to stops or picked zones. The id is
 * what bundles store; the index is the tab's position.
 */
public enum TicketMachineTab {
    FROM_TO(0, 0),
    ZONES(1, 1);

    public final int id;
    public final int index;

    TicketMachineTab(int id, int index) {
        this.id = id;
        this.index = index;
    }

    /** An unknown id gives FROM_TO. */
    public static TicketMachineTab fromId(int id) {
        for (TicketMachineTab tab : values()) {
            if (tab.id == id) {
                return tab;
            }
        }
        return FROM_TO;
    }

    /** A card showing the tabs for one action (RouteCard). */
    public interface Host {
        ActionDef getProductGroup();
    }

    /** FROM_TO needs the action's stop picker, ZONES its zone picker. */
    public static boolean isAvailable(TicketMachineTab tab, Host routeCard) {
        return tab == FROM_TO ? routeCard.getProductGroup().fromToPicker : routeCard.getProductGroup().zonePicker;
    }

    /** The tab at a page position, counting only the card's available tabs. */
    public static TicketMachineTab fromIndex(int position, Host routeCard) {
        int page = 0;
        for (TicketMachineTab tab : values()) {
            if (isAvailable(tab, routeCard) && page++ == position) {
                return tab;
            }
        }
        return FROM_TO;
    }
}
