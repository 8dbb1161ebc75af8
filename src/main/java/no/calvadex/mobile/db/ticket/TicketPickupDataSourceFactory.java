package no.calvadex.mobile.db.ticket;

import androidx.i.a.e;

import no.calvadex.mobile.model.room.Purchase;

/**
 * Builds paged data sources that share one DAO and one query.
 */
final class TicketPickupDataSourceFactory extends androidx.h.d.a_2<Integer, Purchase> {
  final TicketPickupDao dao;

  final e query;

  TicketPickupDataSourceFactory(TicketPickupDao dao, e query) {
    this.dao = dao;
    this.query = query;
  }

  @Override
  public final androidx.h.d a() {
    // Each call builds a new data source over the same query, naming the four tables the results
    // are read from.
    return new TicketPickupDataSource(this, dao.__db, query, "ticket_profiles", "pickup_code_profiles", "tickets", "pickup_codes");
  }
}
