/*
 * Creates a fresh paged data source for its stored query each time the paging library asks,
 * passing the DAO's database and the four tables whose changes invalidate it.
 */
package no.calvadex.mobile.db.ticket;

import androidx.paging.DataSource;
import androidx.sqlite.db.SupportSQLiteQuery;

import no.calvadex.mobile.model.room.Purchase;

final class TicketPickupDataSourceFactory extends DataSource.Factory<Integer, Purchase> {
  final TicketPickupDao dao;

  final SupportSQLiteQuery query;

  TicketPickupDataSourceFactory(TicketPickupDao dao, SupportSQLiteQuery query) {
    this.dao = dao;
    this.query = query;
  }

  @Override
  public final DataSource<Integer, Purchase> create() {
    return new TicketPickupDataSource(this, dao.__db, query, "ticket_profiles", "pickup_code_profiles", "tickets", "pickup_codes");
  }
}
