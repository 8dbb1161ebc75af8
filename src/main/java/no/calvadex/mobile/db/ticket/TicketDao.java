/*
 * Declares the storage operations for tickets. It inserts ticket rows, encrypted payload rows and
 * profile rows, rewrites a ticket together with its profiles, deletes by lists of ticket keys, and
 * reads payload rows through caller-supplied queries, either once or as LiveData.
 */
package no.calvadex.mobile.db.ticket;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.Collection;
import java.util.List;

import no.calvadex.mobile.model.room.EncryptedTicket;
import no.calvadex.mobile.model.room.Ticket;
import no.calvadex.mobile.model.room.TicketProfile;
import no.calvadex.mobile.model.room.TicketView;

public interface TicketDao {

    /**
     * Returns the row id of the inserted or replaced ticket, which callers use as the ticket's
     * primary key.
     */
    long insertTicket(Ticket ticket);

    void insertTicketData(EncryptedTicket ticketData);

    void insertTicketProfiles(Collection<TicketProfile> profiles);

    void updateTicketData(Context context, TicketView stw);

    void deleteTicketsAndRelated(int[] ticketPrimaryKeys);

    void deleteTickets(int[] ticketPrimaryKeys);

    void deleteTicketProfiles(int[] ticketPrimaryKeys);

    void deleteTicketData(int[] ticketPrimaryKeys);

    LiveData<List<EncryptedTicket>> observeTicketData(SupportSQLiteQuery query);

    List<EncryptedTicket> queryTicketData(SupportSQLiteQuery query);
}
