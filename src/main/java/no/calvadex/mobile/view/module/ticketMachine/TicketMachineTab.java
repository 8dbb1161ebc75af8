package no.calvadex.mobile.view.module.ticketMachine;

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
}
