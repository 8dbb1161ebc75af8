/*
 * Reads purchase rows from a caller-supplied SQL query and turns each row into a Purchase holding
 * an optional Ticket, an optional PickupCode and their profile lists. The list path first runs the
 * query and walks the cursor once to collect the distinct ticket and pickup-code ids. It then
 * loads every matching profile row with one IN query per profile table, in chunks of at most 999
 * ids, and rewinds to build the objects in a second pass. The paged path hands the same query to a
 * data source factory whose data sources reuse this DAO's relation fetch methods and its
 * converters instance. Columns the query does not return are tolerated and give default values
 * instead of errors.
 */
package no.calvadex.mobile.db.ticket;

import android.database.Cursor;

import androidx.collection.LongSparseArray;
import androidx.paging.DataSource;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import no.calvadex.mobile.db.TypeConverters;
import no.calvadex.mobile.model.room.PickupCode;
import no.calvadex.mobile.model.room.PickupCodeProfile;
import no.calvadex.mobile.model.room.Purchase;
import no.calvadex.mobile.model.room.Ticket;
import no.calvadex.mobile.model.room.TicketProfile;
import no.calvadex.mobile.model.ticket2.TicketOrderType;
import no.calvadex.mobile.model.ticket2.ZoneType;

/**
 * Its two fields, the database and one converters instance, are shared with the paged data sources
 * through the factory, so both result paths read the same database and convert values through the
 * same object.
 */
public final class TicketPickupDao implements FavoriteItemDao {
  /**
   * Package-visible so the data source factory can pass this same database to every paged data
   * source it creates.
   */
  final RoomDatabase __db;

  /**
   * One converters instance per DAO. The paged data sources reach it as factory.dao.converters, so
   * enum, list and product-type conversions go through the same object whether rows arrive as a
   * full list or page by page.
   */
  final TypeConverters converters = new TypeConverters();

  /**
   * Only stores the database; nothing is queried until one of the query methods is called.
   */
  public TicketPickupDao(RoomDatabase __db) {
    this.__db = __db;
  }

  /**
   * Runs no query itself. It returns a factory that captures this DAO and the query, and each data
   * source the factory creates pages through that query and maps rows by the same rules as
   * getPurchases.
   */
  @Override
  public DataSource.Factory<Integer, Purchase> getPagedPurchases(SupportSQLiteQuery query) {
    return new TicketPickupDataSourceFactory(this, query);
  }

  /**
   * Returns one Purchase per result row, in cursor order, or an empty list when the query matches
   * nothing. The query may select any subset of the columns looked up below; an absent column
   * yields 0, false or null in the built objects instead of an exception. Profile lists are loaded
   * with separate queries keyed on the ticket and pickup-code ids seen in the result.
   */
  @Override
  public List<Purchase> getPurchases(SupportSQLiteQuery query) {
    // Room check that this blocking read is not made from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    // The true flag lets the library copy the result cursor when it sees fit. The finally block
    // below closes this cursor whether mapping returns normally or throws.
    final Cursor _internalCursor = DBUtil.query(__db, query, true);
    try {
      // Each lookup yields -1 when the query does not return that column, and every later read
      // tests for -1 before touching the cursor. The ticket_ and pickup_code_ prefixes keep the
      // two embedded objects' columns apart within one flat row, so both objects can come from a
      // single joined row.
      final int _cursorIndexOfGroupSortKey = CursorUtil.getColumnIndex(_internalCursor, "group_sort_key");
      final int _cursorIndexOfTicketId = CursorUtil.getColumnIndex(_internalCursor, "ticket__id");
      final int _cursorIndexOfTicketOrderId = CursorUtil.getColumnIndex(_internalCursor, "ticket_order_id");
      final int _cursorIndexOfTicketAssociatedOrderId = CursorUtil.getColumnIndex(_internalCursor, "ticket_associated_order_id");
      final int _cursorIndexOfTicketOrderType = CursorUtil.getColumnIndex(_internalCursor, "ticket_order_type");
      final int _cursorIndexOfTicketName = CursorUtil.getColumnIndex(_internalCursor, "ticket_name");
      final int _cursorIndexOfTicketProductId = CursorUtil.getColumnIndex(_internalCursor, "ticket_product_id");
      final int _cursorIndexOfTicketProductTemplateId = CursorUtil.getColumnIndex(_internalCursor, "ticket_product_template_id");
      final int _cursorIndexOfTicketActionId = CursorUtil.getColumnIndex(_internalCursor, "ticket_action_id");
      final int _cursorIndexOfTicketExcludeSuggestion = CursorUtil.getColumnIndex(_internalCursor, "ticket_exclude_suggestion");
      final int _cursorIndexOfTicketValidStart = CursorUtil.getColumnIndex(_internalCursor, "ticket_valid_start");
      final int _cursorIndexOfTicketValidEnd = CursorUtil.getColumnIndex(_internalCursor, "ticket_valid_end");
      final int _cursorIndexOfTicketPurchased = CursorUtil.getColumnIndex(_internalCursor, "ticket_purchased");
      final int _cursorIndexOfTicketCancelled = CursorUtil.getColumnIndex(_internalCursor, "ticket_cancelled");
      final int _cursorIndexOfTicketReconstructed = CursorUtil.getColumnIndex(_internalCursor, "ticket_reconstructed");
      final int _cursorIndexOfTicketQrCodeStart = CursorUtil.getColumnIndex(_internalCursor, "ticket_qr_code_start");
      final int _cursorIndexOfTicketQrCodeEnd = CursorUtil.getColumnIndex(_internalCursor, "ticket_qr_code_end");
      final int _cursorIndexOfTicketAnimationStart = CursorUtil.getColumnIndex(_internalCursor, "ticket_animation_start");
      final int _cursorIndexOfTicketAnimationEnd = CursorUtil.getColumnIndex(_internalCursor, "ticket_animation_end");
      final int _cursorIndexOfTicketLatestStartDate = CursorUtil.getColumnIndex(_internalCursor, "ticket_latest_start_date");
      final int _cursorIndexOfTicketRefreshDate = CursorUtil.getColumnIndex(_internalCursor, "ticket_refresh_date");
      final int _cursorIndexOfTicketZoneType = CursorUtil.getColumnIndex(_internalCursor, "ticket_zone_type");
      final int _cursorIndexOfTicketFromZone = CursorUtil.getColumnIndex(_internalCursor, "ticket_from_zone");
      final int _cursorIndexOfTicketViaZone = CursorUtil.getColumnIndex(_internalCursor, "ticket_via_zone");
      final int _cursorIndexOfTicketToZone = CursorUtil.getColumnIndex(_internalCursor, "ticket_to_zone");
      final int _cursorIndexOfTicketAdjacentZones = CursorUtil.getColumnIndex(_internalCursor, "ticket_adjacent_zones");
      final int _cursorIndexOfTicketNumberOfZones = CursorUtil.getColumnIndex(_internalCursor, "ticket_number_of_zones");
      final int _cursorIndexOfTicketValidAllZones = CursorUtil.getColumnIndex(_internalCursor, "ticket_valid_all_zones");
      final int _cursorIndexOfTicketZones = CursorUtil.getColumnIndex(_internalCursor, "ticket_zones");
      final int _cursorIndexOfTicketNeededAssociatedZones = CursorUtil.getColumnIndex(_internalCursor, "ticket_needed_associated_zones");
      final int _cursorIndexOfTicketValidArea = CursorUtil.getColumnIndex(_internalCursor, "ticket_valid_area");
      final int _cursorIndexOfTicketPriceText = CursorUtil.getColumnIndex(_internalCursor, "ticket_price_text");
      final int _cursorIndexOfTicketPaymentText = CursorUtil.getColumnIndex(_internalCursor, "ticket_payment_text");
      final int _cursorIndexOfTicketValidRestrictions = CursorUtil.getColumnIndex(_internalCursor, "ticket_valid_restrictions");
      final int _cursorIndexOfTicketOwnerName = CursorUtil.getColumnIndex(_internalCursor, "ticket_owner_name");
      final int _cursorIndexOfTicketBirthDate = CursorUtil.getColumnIndex(_internalCursor, "ticket_birth_date");
      final int _cursorIndexOfTicketAllowCancel = CursorUtil.getColumnIndex(_internalCursor, "ticket_allow_cancel");
      final int _cursorIndexOfTicketAllowChangeStartDate = CursorUtil.getColumnIndex(_internalCursor, "ticket_allow_change_start_date");
      final int _cursorIndexOfTicketAllowPurchaseSimilar = CursorUtil.getColumnIndex(_internalCursor, "ticket_allow_purchase_similar");
      final int _cursorIndexOfTicketLastDateToStopRenewal = CursorUtil.getColumnIndex(_internalCursor, "ticket_last_date_to_stop_renewal");
      // Besides filling the PickupCode, this column keys the pickup-code profile lookup, just as
      // ticket__id keys the ticket profile lookup.
      final int _cursorIndexOfPickupCodeId = CursorUtil.getColumnIndex(_internalCursor, "pickup_code__id");
      final int _cursorIndexOfPickupCodePickupCode = CursorUtil.getColumnIndex(_internalCursor, "pickup_code_pickup_code");
      final int _cursorIndexOfPickupCodePickedUp = CursorUtil.getColumnIndex(_internalCursor, "pickup_code_picked_up");
      final int _cursorIndexOfPickupCodePickupUrl = CursorUtil.getColumnIndex(_internalCursor, "pickup_code_pickup_url");
      final int _cursorIndexOfPickupCodeOrderId = CursorUtil.getColumnIndex(_internalCursor, "pickup_code_order_id");
      final int _cursorIndexOfPickupCodeOrderType = CursorUtil.getColumnIndex(_internalCursor, "pickup_code_order_type");
      final int _cursorIndexOfPickupCodeName = CursorUtil.getColumnIndex(_internalCursor, "pickup_code_name");
      final int _cursorIndexOfPickupCodeProductId = CursorUtil.getColumnIndex(_internalCursor, "pickup_code_product_id");
      final int _cursorIndexOfPickupCodeProductTemplateId = CursorUtil.getColumnIndex(_internalCursor, "pickup_code_product_template_id");
      final int _cursorIndexOfPickupCodeActionId = CursorUtil.getColumnIndex(_internalCursor, "pickup_code_action_id");
      final int _cursorIndexOfPickupCodeExcludeSuggestion = CursorUtil.getColumnIndex(_internalCursor, "pickup_code_exclude_suggestion");
      final int _cursorIndexOfPickupCodePurchased = CursorUtil.getColumnIndex(_internalCursor, "pickup_code_purchased");
      final int _cursorIndexOfPickupCodeCancelled = CursorUtil.getColumnIndex(_internalCursor, "pickup_code_cancelled");
      final int _cursorIndexOfPickupCodeZoneType = CursorUtil.getColumnIndex(_internalCursor, "pickup_code_zone_type");
      final int _cursorIndexOfPickupCodeFromZone = CursorUtil.getColumnIndex(_internalCursor, "pickup_code_from_zone");
      final int _cursorIndexOfPickupCodeViaZone = CursorUtil.getColumnIndex(_internalCursor, "pickup_code_via_zone");
      final int _cursorIndexOfPickupCodeToZone = CursorUtil.getColumnIndex(_internalCursor, "pickup_code_to_zone");
      final int _cursorIndexOfPickupCodeAdjacentZones = CursorUtil.getColumnIndex(_internalCursor, "pickup_code_adjacent_zones");
      final int _cursorIndexOfPickupCodeNumberOfZones = CursorUtil.getColumnIndex(_internalCursor, "pickup_code_number_of_zones");
      final int _cursorIndexOfPickupCodeValidAllZones = CursorUtil.getColumnIndex(_internalCursor, "pickup_code_valid_all_zones");
      final int _cursorIndexOfPickupCodeZones = CursorUtil.getColumnIndex(_internalCursor, "pickup_code_zones");
      final int _cursorIndexOfPickupCodeValidArea = CursorUtil.getColumnIndex(_internalCursor, "pickup_code_valid_area");
      final int _cursorIndexOfPickupCodePriceText = CursorUtil.getColumnIndex(_internalCursor, "pickup_code_price_text");
      final int _cursorIndexOfPickupCodePaymentText = CursorUtil.getColumnIndex(_internalCursor, "pickup_code_payment_text");
      // Both maps are keyed by id. Each value is a list that starts empty, is filled by a profile
      // query and is then handed to every row carrying that id.
      LongSparseArray<ArrayList<TicketProfile>> _collectionTicketProfiles = new LongSparseArray<>();
      LongSparseArray<ArrayList<PickupCodeProfile>> _collectionProfiles = new LongSparseArray<>();
      // First pass: collects keys only and builds no objects. A row whose id is NULL adds nothing,
      // and a repeated id reuses the list already stored, so three rows with ticket ids 5, 5 and 7
      // leave two map entries and lead to one query with two placeholders.
      while(_internalCursor.moveToNext()) {
        if (!_internalCursor.isNull(_cursorIndexOfTicketId)) {
          final long _tmpKey = _internalCursor.getLong(_cursorIndexOfTicketId);
          // Asking for null as the default tells a new key apart from one already seen on an
          // earlier row.
          ArrayList<TicketProfile> _tmpRelation = _collectionTicketProfiles.get(_tmpKey, null);
          if (_tmpRelation == null) {
            _tmpRelation = new ArrayList<>();
            _collectionTicketProfiles.put(_tmpKey, _tmpRelation);
          }
        }
        // Handled separately from the ticket key, so a row may contribute a ticket key, a
        // pickup-code key, both or neither.
        if (!_internalCursor.isNull(_cursorIndexOfPickupCodeId)) {
          final long _tmpKey_1 = _internalCursor.getLong(_cursorIndexOfPickupCodeId);
          ArrayList<PickupCodeProfile> _tmpRelation_1 = _collectionProfiles.get(_tmpKey_1, null);
          if (_tmpRelation_1 == null) {
            _tmpRelation_1 = new ArrayList<>();
            _collectionProfiles.put(_tmpKey_1, _tmpRelation_1);
          }
        }
      }
      // Rewinds to before the first row; the first pass left the cursor past the last row, so
      // without this the second loop would end at once and return an empty list.
      _internalCursor.moveToPosition(-1);
      // Both fetches must finish before the second pass, because they fill the very lists that the
      // rows then attach. An empty map returns without running any query.
      __fetchRelationshipticketProfilesAsnoRuterMobileModelRoomTicketProfile(_collectionTicketProfiles);
      __fetchRelationshippickupCodeProfilesAsnoRuterMobileModelRoomPickupCodeProfile(_collectionProfiles);
      // Sized to the row count, so the list does not need to grow while the rows are added.
      final List<Purchase> _result = new ArrayList<Purchase>(_internalCursor.getCount());
      while(_internalCursor.moveToNext()) {
        final Ticket _tmpTicket;
        // The embedded row counts as absent when each of its columns is missing or null.
        if (! ((_cursorIndexOfTicketId == -1 || _internalCursor.isNull(_cursorIndexOfTicketId)) && (_cursorIndexOfTicketOrderId == -1 || _internalCursor.isNull(_cursorIndexOfTicketOrderId)) && (_cursorIndexOfTicketAssociatedOrderId == -1 || _internalCursor.isNull(_cursorIndexOfTicketAssociatedOrderId)) && (_cursorIndexOfTicketOrderType == -1 || _internalCursor.isNull(_cursorIndexOfTicketOrderType)) && (_cursorIndexOfTicketName == -1 || _internalCursor.isNull(_cursorIndexOfTicketName)) && (_cursorIndexOfTicketProductId == -1 || _internalCursor.isNull(_cursorIndexOfTicketProductId)) && (_cursorIndexOfTicketProductTemplateId == -1 || _internalCursor.isNull(_cursorIndexOfTicketProductTemplateId)) && (_cursorIndexOfTicketActionId == -1 || _internalCursor.isNull(_cursorIndexOfTicketActionId)) && (_cursorIndexOfTicketExcludeSuggestion == -1 || _internalCursor.isNull(_cursorIndexOfTicketExcludeSuggestion)) && (_cursorIndexOfTicketValidStart == -1 || _internalCursor.isNull(_cursorIndexOfTicketValidStart)) && (_cursorIndexOfTicketValidEnd == -1 || _internalCursor.isNull(_cursorIndexOfTicketValidEnd)) && (_cursorIndexOfTicketPurchased == -1 || _internalCursor.isNull(_cursorIndexOfTicketPurchased)) && (_cursorIndexOfTicketCancelled == -1 || _internalCursor.isNull(_cursorIndexOfTicketCancelled)) && (_cursorIndexOfTicketReconstructed == -1 || _internalCursor.isNull(_cursorIndexOfTicketReconstructed)) && (_cursorIndexOfTicketQrCodeStart == -1 || _internalCursor.isNull(_cursorIndexOfTicketQrCodeStart)) && (_cursorIndexOfTicketQrCodeEnd == -1 || _internalCursor.isNull(_cursorIndexOfTicketQrCodeEnd)) && (_cursorIndexOfTicketAnimationStart == -1 || _internalCursor.isNull(_cursorIndexOfTicketAnimationStart)) && (_cursorIndexOfTicketAnimationEnd == -1 || _internalCursor.isNull(_cursorIndexOfTicketAnimationEnd)) && (_cursorIndexOfTicketLatestStartDate == -1 || _internalCursor.isNull(_cursorIndexOfTicketLatestStartDate)) && (_cursorIndexOfTicketRefreshDate == -1 || _internalCursor.isNull(_cursorIndexOfTicketRefreshDate)) && (_cursorIndexOfTicketZoneType == -1 || _internalCursor.isNull(_cursorIndexOfTicketZoneType)) && (_cursorIndexOfTicketFromZone == -1 || _internalCursor.isNull(_cursorIndexOfTicketFromZone)) && (_cursorIndexOfTicketViaZone == -1 || _internalCursor.isNull(_cursorIndexOfTicketViaZone)) && (_cursorIndexOfTicketToZone == -1 || _internalCursor.isNull(_cursorIndexOfTicketToZone)) && (_cursorIndexOfTicketAdjacentZones == -1 || _internalCursor.isNull(_cursorIndexOfTicketAdjacentZones)) && (_cursorIndexOfTicketNumberOfZones == -1 || _internalCursor.isNull(_cursorIndexOfTicketNumberOfZones)) && (_cursorIndexOfTicketValidAllZones == -1 || _internalCursor.isNull(_cursorIndexOfTicketValidAllZones)) && (_cursorIndexOfTicketZones == -1 || _internalCursor.isNull(_cursorIndexOfTicketZones)) && (_cursorIndexOfTicketNeededAssociatedZones == -1 || _internalCursor.isNull(_cursorIndexOfTicketNeededAssociatedZones)) && (_cursorIndexOfTicketValidArea == -1 || _internalCursor.isNull(_cursorIndexOfTicketValidArea)) && (_cursorIndexOfTicketPriceText == -1 || _internalCursor.isNull(_cursorIndexOfTicketPriceText)) && (_cursorIndexOfTicketPaymentText == -1 || _internalCursor.isNull(_cursorIndexOfTicketPaymentText)) && (_cursorIndexOfTicketValidRestrictions == -1 || _internalCursor.isNull(_cursorIndexOfTicketValidRestrictions)) && (_cursorIndexOfTicketOwnerName == -1 || _internalCursor.isNull(_cursorIndexOfTicketOwnerName)) && (_cursorIndexOfTicketBirthDate == -1 || _internalCursor.isNull(_cursorIndexOfTicketBirthDate)) && (_cursorIndexOfTicketAllowCancel == -1 || _internalCursor.isNull(_cursorIndexOfTicketAllowCancel)) && (_cursorIndexOfTicketAllowChangeStartDate == -1 || _internalCursor.isNull(_cursorIndexOfTicketAllowChangeStartDate)) && (_cursorIndexOfTicketAllowPurchaseSimilar == -1 || _internalCursor.isNull(_cursorIndexOfTicketAllowPurchaseSimilar)) && (_cursorIndexOfTicketLastDateToStopRenewal == -1 || _internalCursor.isNull(_cursorIndexOfTicketLastDateToStopRenewal)))) {
          // Ticket fields are read only when at least one ticket column holds a value. A missing
          // column falls back to 0 for ints, 0L for longs, false for booleans and null for
          // objects, while a present column is read directly.
          final int _tmpId;
          if (_cursorIndexOfTicketId == -1) {
            _tmpId = 0;
          } else {
            _tmpId = _internalCursor.getInt(_cursorIndexOfTicketId);
          }
          final long _tmpOrderId;
          if (_cursorIndexOfTicketOrderId == -1) {
            _tmpOrderId = 0L;
          } else {
            _tmpOrderId = _internalCursor.getLong(_cursorIndexOfTicketOrderId);
          }
          final long _tmpAssociatedOrderId;
          if (_cursorIndexOfTicketAssociatedOrderId == -1) {
            _tmpAssociatedOrderId = 0L;
          } else {
            _tmpAssociatedOrderId = _internalCursor.getLong(_cursorIndexOfTicketAssociatedOrderId);
          }
          // The order type is stored as an int and mapped by converters.toOrderType. Only a
          // missing column gives null here; a present column always goes through the converter.
          final TicketOrderType _tmpOrderType;
          if (_cursorIndexOfTicketOrderType == -1) {
            _tmpOrderType = null;
          } else {
            final int _tmp;
            _tmp = _internalCursor.getInt(_cursorIndexOfTicketOrderType);
            _tmpOrderType = converters.toOrderType(_tmp);
          }
          // Strings check isNull as well as the -1 index, so a missing column and a SQL NULL both
          // give null.
          final String _tmpName;
          if (_cursorIndexOfTicketName == -1) {
            _tmpName = null;
          } else {
            if (_internalCursor.isNull(_cursorIndexOfTicketName)) {
              _tmpName = null;
            } else {
              _tmpName = _internalCursor.getString(_cursorIndexOfTicketName);
            }
          }
          final int _tmpProductId;
          if (_cursorIndexOfTicketProductId == -1) {
            _tmpProductId = 0;
          } else {
            _tmpProductId = _internalCursor.getInt(_cursorIndexOfTicketProductId);
          }
          final int _tmpProductTemplateId;
          if (_cursorIndexOfTicketProductTemplateId == -1) {
            _tmpProductTemplateId = 0;
          } else {
            _tmpProductTemplateId = _internalCursor.getInt(_cursorIndexOfTicketProductTemplateId);
          }
          final int _tmpActionId;
          if (_cursorIndexOfTicketActionId == -1) {
            _tmpActionId = 0;
          } else {
            _tmpActionId = _internalCursor.getInt(_cursorIndexOfTicketActionId);
          }
          // Booleans are stored as integers and any non-zero value counts as true: 1 and 2 both
          // give true, while 0 or a missing column gives false.
          final boolean _tmpExcludeSuggestion;
          final int _tmp_1;
          if (_cursorIndexOfTicketExcludeSuggestion == -1) {
            _tmp_1 = 0;
          } else {
            _tmp_1 = _internalCursor.getInt(_cursorIndexOfTicketExcludeSuggestion);
          }
          _tmpExcludeSuggestion = _tmp_1 != 0;
          // Time-like fields are plain long values passed to Ticket unchanged; a missing column
          // gives 0L.
          final long _tmpValidStart;
          if (_cursorIndexOfTicketValidStart == -1) {
            _tmpValidStart = 0L;
          } else {
            _tmpValidStart = _internalCursor.getLong(_cursorIndexOfTicketValidStart);
          }
          final long _tmpValidEnd;
          if (_cursorIndexOfTicketValidEnd == -1) {
            _tmpValidEnd = 0L;
          } else {
            _tmpValidEnd = _internalCursor.getLong(_cursorIndexOfTicketValidEnd);
          }
          final long _tmpPurchased;
          if (_cursorIndexOfTicketPurchased == -1) {
            _tmpPurchased = 0L;
          } else {
            _tmpPurchased = _internalCursor.getLong(_cursorIndexOfTicketPurchased);
          }
          final long _tmpCancelled;
          if (_cursorIndexOfTicketCancelled == -1) {
            _tmpCancelled = 0L;
          } else {
            _tmpCancelled = _internalCursor.getLong(_cursorIndexOfTicketCancelled);
          }
          final long _tmpReconstructed;
          if (_cursorIndexOfTicketReconstructed == -1) {
            _tmpReconstructed = 0L;
          } else {
            _tmpReconstructed = _internalCursor.getLong(_cursorIndexOfTicketReconstructed);
          }
          final long _tmpQrCodeStart;
          if (_cursorIndexOfTicketQrCodeStart == -1) {
            _tmpQrCodeStart = 0L;
          } else {
            _tmpQrCodeStart = _internalCursor.getLong(_cursorIndexOfTicketQrCodeStart);
          }
          final long _tmpQrCodeEnd;
          if (_cursorIndexOfTicketQrCodeEnd == -1) {
            _tmpQrCodeEnd = 0L;
          } else {
            _tmpQrCodeEnd = _internalCursor.getLong(_cursorIndexOfTicketQrCodeEnd);
          }
          final long _tmpAnimationStart;
          if (_cursorIndexOfTicketAnimationStart == -1) {
            _tmpAnimationStart = 0L;
          } else {
            _tmpAnimationStart = _internalCursor.getLong(_cursorIndexOfTicketAnimationStart);
          }
          final long _tmpAnimationEnd;
          if (_cursorIndexOfTicketAnimationEnd == -1) {
            _tmpAnimationEnd = 0L;
          } else {
            _tmpAnimationEnd = _internalCursor.getLong(_cursorIndexOfTicketAnimationEnd);
          }
          final long _tmpLatestStartDate;
          if (_cursorIndexOfTicketLatestStartDate == -1) {
            _tmpLatestStartDate = 0L;
          } else {
            _tmpLatestStartDate = _internalCursor.getLong(_cursorIndexOfTicketLatestStartDate);
          }
          final long _tmpRefreshDate;
          if (_cursorIndexOfTicketRefreshDate == -1) {
            _tmpRefreshDate = 0L;
          } else {
            _tmpRefreshDate = _internalCursor.getLong(_cursorIndexOfTicketRefreshDate);
          }
          // Mapped through converters.toZoneType in the same way as the order type above.
          final ZoneType _tmpZoneType;
          if (_cursorIndexOfTicketZoneType == -1) {
            _tmpZoneType = null;
          } else {
            final int _tmp_2;
            _tmp_2 = _internalCursor.getInt(_cursorIndexOfTicketZoneType);
            _tmpZoneType = converters.toZoneType(_tmp_2);
          }
          final String _tmpFromZone;
          if (_cursorIndexOfTicketFromZone == -1) {
            _tmpFromZone = null;
          } else {
            if (_internalCursor.isNull(_cursorIndexOfTicketFromZone)) {
              _tmpFromZone = null;
            } else {
              _tmpFromZone = _internalCursor.getString(_cursorIndexOfTicketFromZone);
            }
          }
          final String _tmpViaZone;
          if (_cursorIndexOfTicketViaZone == -1) {
            _tmpViaZone = null;
          } else {
            if (_internalCursor.isNull(_cursorIndexOfTicketViaZone)) {
              _tmpViaZone = null;
            } else {
              _tmpViaZone = _internalCursor.getString(_cursorIndexOfTicketViaZone);
            }
          }
          final String _tmpToZone;
          if (_cursorIndexOfTicketToZone == -1) {
            _tmpToZone = null;
          } else {
            if (_internalCursor.isNull(_cursorIndexOfTicketToZone)) {
              _tmpToZone = null;
            } else {
              _tmpToZone = _internalCursor.getString(_cursorIndexOfTicketToZone);
            }
          }
          final boolean _tmpAdjacentZones;
          final int _tmp_3;
          if (_cursorIndexOfTicketAdjacentZones == -1) {
            _tmp_3 = 0;
          } else {
            _tmp_3 = _internalCursor.getInt(_cursorIndexOfTicketAdjacentZones);
          }
          _tmpAdjacentZones = _tmp_3 != 0;
          final int _tmpNumberOfZones;
          if (_cursorIndexOfTicketNumberOfZones == -1) {
            _tmpNumberOfZones = 0;
          } else {
            _tmpNumberOfZones = _internalCursor.getInt(_cursorIndexOfTicketNumberOfZones);
          }
          final boolean _tmpValidAllZones;
          final int _tmp_4;
          if (_cursorIndexOfTicketValidAllZones == -1) {
            _tmp_4 = 0;
          } else {
            _tmp_4 = _internalCursor.getInt(_cursorIndexOfTicketValidAllZones);
          }
          _tmpValidAllZones = _tmp_4 != 0;
          // Zone lists are stored as a single string. The raw value, or null for SQL NULL, is
          // handed to converters.splitPipeList, which decides what a null string becomes; only a
          // missing column skips the converter and leaves the list null.
          final List<String> _tmpZones;
          if (_cursorIndexOfTicketZones == -1) {
            _tmpZones = null;
          } else {
            final String _tmp_5;
            if (_internalCursor.isNull(_cursorIndexOfTicketZones)) {
              _tmp_5 = null;
            } else {
              _tmp_5 = _internalCursor.getString(_cursorIndexOfTicketZones);
            }
            _tmpZones = converters.splitPipeList(_tmp_5);
          }
          // Read and split by the same rule as the zones list above.
          final List<String> _tmpNeededAssociatedZones;
          if (_cursorIndexOfTicketNeededAssociatedZones == -1) {
            _tmpNeededAssociatedZones = null;
          } else {
            final String _tmp_6;
            if (_internalCursor.isNull(_cursorIndexOfTicketNeededAssociatedZones)) {
              _tmp_6 = null;
            } else {
              _tmp_6 = _internalCursor.getString(_cursorIndexOfTicketNeededAssociatedZones);
            }
            _tmpNeededAssociatedZones = converters.splitPipeList(_tmp_6);
          }
          final String _tmpValidArea;
          if (_cursorIndexOfTicketValidArea == -1) {
            _tmpValidArea = null;
          } else {
            if (_internalCursor.isNull(_cursorIndexOfTicketValidArea)) {
              _tmpValidArea = null;
            } else {
              _tmpValidArea = _internalCursor.getString(_cursorIndexOfTicketValidArea);
            }
          }
          final String _tmpPriceText;
          if (_cursorIndexOfTicketPriceText == -1) {
            _tmpPriceText = null;
          } else {
            if (_internalCursor.isNull(_cursorIndexOfTicketPriceText)) {
              _tmpPriceText = null;
            } else {
              _tmpPriceText = _internalCursor.getString(_cursorIndexOfTicketPriceText);
            }
          }
          final String _tmpPaymentText;
          if (_cursorIndexOfTicketPaymentText == -1) {
            _tmpPaymentText = null;
          } else {
            if (_internalCursor.isNull(_cursorIndexOfTicketPaymentText)) {
              _tmpPaymentText = null;
            } else {
              _tmpPaymentText = _internalCursor.getString(_cursorIndexOfTicketPaymentText);
            }
          }
          final String _tmpValidRestrictions;
          if (_cursorIndexOfTicketValidRestrictions == -1) {
            _tmpValidRestrictions = null;
          } else {
            if (_internalCursor.isNull(_cursorIndexOfTicketValidRestrictions)) {
              _tmpValidRestrictions = null;
            } else {
              _tmpValidRestrictions = _internalCursor.getString(_cursorIndexOfTicketValidRestrictions);
            }
          }
          final String _tmpOwnerName;
          if (_cursorIndexOfTicketOwnerName == -1) {
            _tmpOwnerName = null;
          } else {
            if (_internalCursor.isNull(_cursorIndexOfTicketOwnerName)) {
              _tmpOwnerName = null;
            } else {
              _tmpOwnerName = _internalCursor.getString(_cursorIndexOfTicketOwnerName);
            }
          }
          // A boxed Long, unlike the long fields above, so a SQL NULL birth date stays null
          // instead of turning into 0.
          final Long _tmpBirthDate;
          if (_cursorIndexOfTicketBirthDate == -1) {
            _tmpBirthDate = null;
          } else {
            if (_internalCursor.isNull(_cursorIndexOfTicketBirthDate)) {
              _tmpBirthDate = null;
            } else {
              _tmpBirthDate = _internalCursor.getLong(_cursorIndexOfTicketBirthDate);
            }
          }
          final boolean _tmpAllowCancel;
          final int _tmp_7;
          if (_cursorIndexOfTicketAllowCancel == -1) {
            _tmp_7 = 0;
          } else {
            _tmp_7 = _internalCursor.getInt(_cursorIndexOfTicketAllowCancel);
          }
          _tmpAllowCancel = _tmp_7 != 0;
          final boolean _tmpAllowChangeStartDate;
          final int _tmp_8;
          if (_cursorIndexOfTicketAllowChangeStartDate == -1) {
            _tmp_8 = 0;
          } else {
            _tmp_8 = _internalCursor.getInt(_cursorIndexOfTicketAllowChangeStartDate);
          }
          _tmpAllowChangeStartDate = _tmp_8 != 0;
          final boolean _tmpAllowPurchaseSimilar;
          final int _tmp_9;
          if (_cursorIndexOfTicketAllowPurchaseSimilar == -1) {
            _tmp_9 = 0;
          } else {
            _tmp_9 = _internalCursor.getInt(_cursorIndexOfTicketAllowPurchaseSimilar);
          }
          _tmpAllowPurchaseSimilar = _tmp_9 != 0;
          // Boxed for the same reason as the birth date: a NULL value here stays null.
          final Long _tmpLastDateToStopRenewal;
          if (_cursorIndexOfTicketLastDateToStopRenewal == -1) {
            _tmpLastDateToStopRenewal = null;
          } else {
            if (_internalCursor.isNull(_cursorIndexOfTicketLastDateToStopRenewal)) {
              _tmpLastDateToStopRenewal = null;
            } else {
              _tmpLastDateToStopRenewal = _internalCursor.getLong(_cursorIndexOfTicketLastDateToStopRenewal);
            }
          }
          // The argument order must match the Ticket constructor exactly. Adding a ticket column
          // means adding its index lookup, its read above, its slot here and its term in the
          // absence check.
          _tmpTicket = new Ticket(_tmpId,_tmpOrderId,_tmpAssociatedOrderId,_tmpOrderType,_tmpName,_tmpProductId,_tmpProductTemplateId,_tmpActionId,_tmpExcludeSuggestion,_tmpValidStart,_tmpValidEnd,_tmpPurchased,_tmpCancelled,_tmpReconstructed,_tmpQrCodeStart,_tmpQrCodeEnd,_tmpAnimationStart,_tmpAnimationEnd,_tmpLatestStartDate,_tmpRefreshDate,_tmpZoneType,_tmpFromZone,_tmpViaZone,_tmpToZone,_tmpAdjacentZones,_tmpNumberOfZones,_tmpValidAllZones,_tmpZones,_tmpNeededAssociatedZones,_tmpValidArea,_tmpPriceText,_tmpPaymentText,_tmpValidRestrictions,_tmpOwnerName,_tmpBirthDate,_tmpAllowCancel,_tmpAllowChangeStartDate,_tmpAllowPurchaseSimilar,_tmpLastDateToStopRenewal);
        } else  {
          // Every ticket column is missing or NULL, so the Purchase gets no ticket; a row that
          // carries only a pickup code ends up here.
          _tmpTicket = null;
        }
        final PickupCode _tmpPickupCode;
        // Same absence rule as for the ticket: the PickupCode is built only when at least one
        // pickup_code_ column is present and non-null, otherwise it stays null.
        if (! ((_cursorIndexOfPickupCodeId == -1 || _internalCursor.isNull(_cursorIndexOfPickupCodeId)) && (_cursorIndexOfPickupCodePickupCode == -1 || _internalCursor.isNull(_cursorIndexOfPickupCodePickupCode)) && (_cursorIndexOfPickupCodePickedUp == -1 || _internalCursor.isNull(_cursorIndexOfPickupCodePickedUp)) && (_cursorIndexOfPickupCodePickupUrl == -1 || _internalCursor.isNull(_cursorIndexOfPickupCodePickupUrl)) && (_cursorIndexOfPickupCodeOrderId == -1 || _internalCursor.isNull(_cursorIndexOfPickupCodeOrderId)) && (_cursorIndexOfPickupCodeOrderType == -1 || _internalCursor.isNull(_cursorIndexOfPickupCodeOrderType)) && (_cursorIndexOfPickupCodeName == -1 || _internalCursor.isNull(_cursorIndexOfPickupCodeName)) && (_cursorIndexOfPickupCodeProductId == -1 || _internalCursor.isNull(_cursorIndexOfPickupCodeProductId)) && (_cursorIndexOfPickupCodeProductTemplateId == -1 || _internalCursor.isNull(_cursorIndexOfPickupCodeProductTemplateId)) && (_cursorIndexOfPickupCodeActionId == -1 || _internalCursor.isNull(_cursorIndexOfPickupCodeActionId)) && (_cursorIndexOfPickupCodeExcludeSuggestion == -1 || _internalCursor.isNull(_cursorIndexOfPickupCodeExcludeSuggestion)) && (_cursorIndexOfPickupCodePurchased == -1 || _internalCursor.isNull(_cursorIndexOfPickupCodePurchased)) && (_cursorIndexOfPickupCodeCancelled == -1 || _internalCursor.isNull(_cursorIndexOfPickupCodeCancelled)) && (_cursorIndexOfPickupCodeZoneType == -1 || _internalCursor.isNull(_cursorIndexOfPickupCodeZoneType)) && (_cursorIndexOfPickupCodeFromZone == -1 || _internalCursor.isNull(_cursorIndexOfPickupCodeFromZone)) && (_cursorIndexOfPickupCodeViaZone == -1 || _internalCursor.isNull(_cursorIndexOfPickupCodeViaZone)) && (_cursorIndexOfPickupCodeToZone == -1 || _internalCursor.isNull(_cursorIndexOfPickupCodeToZone)) && (_cursorIndexOfPickupCodeAdjacentZones == -1 || _internalCursor.isNull(_cursorIndexOfPickupCodeAdjacentZones)) && (_cursorIndexOfPickupCodeNumberOfZones == -1 || _internalCursor.isNull(_cursorIndexOfPickupCodeNumberOfZones)) && (_cursorIndexOfPickupCodeValidAllZones == -1 || _internalCursor.isNull(_cursorIndexOfPickupCodeValidAllZones)) && (_cursorIndexOfPickupCodeZones == -1 || _internalCursor.isNull(_cursorIndexOfPickupCodeZones)) && (_cursorIndexOfPickupCodeValidArea == -1 || _internalCursor.isNull(_cursorIndexOfPickupCodeValidArea)) && (_cursorIndexOfPickupCodePriceText == -1 || _internalCursor.isNull(_cursorIndexOfPickupCodePriceText)) && (_cursorIndexOfPickupCodePaymentText == -1 || _internalCursor.isNull(_cursorIndexOfPickupCodePaymentText)))) {
          final int _tmpId_1;
          if (_cursorIndexOfPickupCodeId == -1) {
            _tmpId_1 = 0;
          } else {
            _tmpId_1 = _internalCursor.getInt(_cursorIndexOfPickupCodeId);
          }
          // The pickup code text and its URL follow the string rule: a missing column or a NULL
          // value gives null.
          final String _tmpPickupCode_1;
          if (_cursorIndexOfPickupCodePickupCode == -1) {
            _tmpPickupCode_1 = null;
          } else {
            if (_internalCursor.isNull(_cursorIndexOfPickupCodePickupCode)) {
              _tmpPickupCode_1 = null;
            } else {
              _tmpPickupCode_1 = _internalCursor.getString(_cursorIndexOfPickupCodePickupCode);
            }
          }
          // The picked-up time is a plain long; 0L when the column is missing.
          final long _tmpPickedUp;
          if (_cursorIndexOfPickupCodePickedUp == -1) {
            _tmpPickedUp = 0L;
          } else {
            _tmpPickedUp = _internalCursor.getLong(_cursorIndexOfPickupCodePickedUp);
          }
          final String _tmpPickupUrl;
          if (_cursorIndexOfPickupCodePickupUrl == -1) {
            _tmpPickupUrl = null;
          } else {
            if (_internalCursor.isNull(_cursorIndexOfPickupCodePickupUrl)) {
              _tmpPickupUrl = null;
            } else {
              _tmpPickupUrl = _internalCursor.getString(_cursorIndexOfPickupCodePickupUrl);
            }
          }
          final long _tmpOrderId_1;
          if (_cursorIndexOfPickupCodeOrderId == -1) {
            _tmpOrderId_1 = 0L;
          } else {
            _tmpOrderId_1 = _internalCursor.getLong(_cursorIndexOfPickupCodeOrderId);
          }
          // Order and zone types use the same converter calls as the ticket branch, applied to the
          // pickup_code_ columns.
          final TicketOrderType _tmpOrderType_1;
          if (_cursorIndexOfPickupCodeOrderType == -1) {
            _tmpOrderType_1 = null;
          } else {
            final int _tmp_10;
            _tmp_10 = _internalCursor.getInt(_cursorIndexOfPickupCodeOrderType);
            _tmpOrderType_1 = converters.toOrderType(_tmp_10);
          }
          final String _tmpName_1;
          if (_cursorIndexOfPickupCodeName == -1) {
            _tmpName_1 = null;
          } else {
            if (_internalCursor.isNull(_cursorIndexOfPickupCodeName)) {
              _tmpName_1 = null;
            } else {
              _tmpName_1 = _internalCursor.getString(_cursorIndexOfPickupCodeName);
            }
          }
          final int _tmpProductId_1;
          if (_cursorIndexOfPickupCodeProductId == -1) {
            _tmpProductId_1 = 0;
          } else {
            _tmpProductId_1 = _internalCursor.getInt(_cursorIndexOfPickupCodeProductId);
          }
          final int _tmpProductTemplateId_1;
          if (_cursorIndexOfPickupCodeProductTemplateId == -1) {
            _tmpProductTemplateId_1 = 0;
          } else {
            _tmpProductTemplateId_1 = _internalCursor.getInt(_cursorIndexOfPickupCodeProductTemplateId);
          }
          final int _tmpActionId_1;
          if (_cursorIndexOfPickupCodeActionId == -1) {
            _tmpActionId_1 = 0;
          } else {
            _tmpActionId_1 = _internalCursor.getInt(_cursorIndexOfPickupCodeActionId);
          }
          final boolean _tmpExcludeSuggestion_1;
          final int _tmp_11;
          if (_cursorIndexOfPickupCodeExcludeSuggestion == -1) {
            _tmp_11 = 0;
          } else {
            _tmp_11 = _internalCursor.getInt(_cursorIndexOfPickupCodeExcludeSuggestion);
          }
          _tmpExcludeSuggestion_1 = _tmp_11 != 0;
          final long _tmpPurchased_1;
          if (_cursorIndexOfPickupCodePurchased == -1) {
            _tmpPurchased_1 = 0L;
          } else {
            _tmpPurchased_1 = _internalCursor.getLong(_cursorIndexOfPickupCodePurchased);
          }
          final long _tmpCancelled_1;
          if (_cursorIndexOfPickupCodeCancelled == -1) {
            _tmpCancelled_1 = 0L;
          } else {
            _tmpCancelled_1 = _internalCursor.getLong(_cursorIndexOfPickupCodeCancelled);
          }
          final ZoneType _tmpZoneType_1;
          if (_cursorIndexOfPickupCodeZoneType == -1) {
            _tmpZoneType_1 = null;
          } else {
            final int _tmp_12;
            _tmp_12 = _internalCursor.getInt(_cursorIndexOfPickupCodeZoneType);
            _tmpZoneType_1 = converters.toZoneType(_tmp_12);
          }
          final String _tmpFromZone_1;
          if (_cursorIndexOfPickupCodeFromZone == -1) {
            _tmpFromZone_1 = null;
          } else {
            if (_internalCursor.isNull(_cursorIndexOfPickupCodeFromZone)) {
              _tmpFromZone_1 = null;
            } else {
              _tmpFromZone_1 = _internalCursor.getString(_cursorIndexOfPickupCodeFromZone);
            }
          }
          final String _tmpViaZone_1;
          if (_cursorIndexOfPickupCodeViaZone == -1) {
            _tmpViaZone_1 = null;
          } else {
            if (_internalCursor.isNull(_cursorIndexOfPickupCodeViaZone)) {
              _tmpViaZone_1 = null;
            } else {
              _tmpViaZone_1 = _internalCursor.getString(_cursorIndexOfPickupCodeViaZone);
            }
          }
          final String _tmpToZone_1;
          if (_cursorIndexOfPickupCodeToZone == -1) {
            _tmpToZone_1 = null;
          } else {
            if (_internalCursor.isNull(_cursorIndexOfPickupCodeToZone)) {
              _tmpToZone_1 = null;
            } else {
              _tmpToZone_1 = _internalCursor.getString(_cursorIndexOfPickupCodeToZone);
            }
          }
          final boolean _tmpAdjacentZones_1;
          final int _tmp_13;
          if (_cursorIndexOfPickupCodeAdjacentZones == -1) {
            _tmp_13 = 0;
          } else {
            _tmp_13 = _internalCursor.getInt(_cursorIndexOfPickupCodeAdjacentZones);
          }
          _tmpAdjacentZones_1 = _tmp_13 != 0;
          final int _tmpNumberOfZones_1;
          if (_cursorIndexOfPickupCodeNumberOfZones == -1) {
            _tmpNumberOfZones_1 = 0;
          } else {
            _tmpNumberOfZones_1 = _internalCursor.getInt(_cursorIndexOfPickupCodeNumberOfZones);
          }
          final boolean _tmpValidAllZones_1;
          final int _tmp_14;
          if (_cursorIndexOfPickupCodeValidAllZones == -1) {
            _tmp_14 = 0;
          } else {
            _tmp_14 = _internalCursor.getInt(_cursorIndexOfPickupCodeValidAllZones);
          }
          _tmpValidAllZones_1 = _tmp_14 != 0;
          // The pickup code carries only this one zone list; it has no needed-associated-zones
          // column.
          final List<String> _tmpZones_1;
          if (_cursorIndexOfPickupCodeZones == -1) {
            _tmpZones_1 = null;
          } else {
            final String _tmp_15;
            if (_internalCursor.isNull(_cursorIndexOfPickupCodeZones)) {
              _tmp_15 = null;
            } else {
              _tmp_15 = _internalCursor.getString(_cursorIndexOfPickupCodeZones);
            }
            _tmpZones_1 = converters.splitPipeList(_tmp_15);
          }
          final String _tmpValidArea_1;
          if (_cursorIndexOfPickupCodeValidArea == -1) {
            _tmpValidArea_1 = null;
          } else {
            if (_internalCursor.isNull(_cursorIndexOfPickupCodeValidArea)) {
              _tmpValidArea_1 = null;
            } else {
              _tmpValidArea_1 = _internalCursor.getString(_cursorIndexOfPickupCodeValidArea);
            }
          }
          final String _tmpPriceText_1;
          if (_cursorIndexOfPickupCodePriceText == -1) {
            _tmpPriceText_1 = null;
          } else {
            if (_internalCursor.isNull(_cursorIndexOfPickupCodePriceText)) {
              _tmpPriceText_1 = null;
            } else {
              _tmpPriceText_1 = _internalCursor.getString(_cursorIndexOfPickupCodePriceText);
            }
          }
          final String _tmpPaymentText_1;
          if (_cursorIndexOfPickupCodePaymentText == -1) {
            _tmpPaymentText_1 = null;
          } else {
            if (_internalCursor.isNull(_cursorIndexOfPickupCodePaymentText)) {
              _tmpPaymentText_1 = null;
            } else {
              _tmpPaymentText_1 = _internalCursor.getString(_cursorIndexOfPickupCodePaymentText);
            }
          }
          // Must follow the PickupCode constructor's argument order.
          _tmpPickupCode = new PickupCode(_tmpId_1,_tmpPickupCode_1,_tmpPickedUp,_tmpPickupUrl,_tmpOrderId_1,_tmpOrderType_1,_tmpName_1,_tmpProductId_1,_tmpProductTemplateId_1,_tmpActionId_1,_tmpExcludeSuggestion_1,_tmpPurchased_1,_tmpCancelled_1,_tmpZoneType_1,_tmpFromZone_1,_tmpViaZone_1,_tmpToZone_1,_tmpAdjacentZones_1,_tmpNumberOfZones_1,_tmpValidAllZones_1,_tmpZones_1,_tmpValidArea_1,_tmpPriceText_1,_tmpPaymentText_1);
        } else  {
          _tmpPickupCode = null;
        }
        // Profiles are attached by id, not by whether a Ticket was built. A row with a non-null
        // ticket id gets the list filled for that id, and rows sharing an id share the same list
        // object, so changing one Purchase's list changes it for the others too.
        ArrayList<TicketProfile> _tmpTicketProfilesCollection = null;
        if (!_internalCursor.isNull(_cursorIndexOfTicketId)) {
          final long _tmpKey_2 = _internalCursor.getLong(_cursorIndexOfTicketId);
          _tmpTicketProfilesCollection = _collectionTicketProfiles.get(_tmpKey_2, null);
        }
        // A fresh empty list when the id is NULL or has no entry, so a Purchase never receives
        // null ticket profiles.
        if (_tmpTicketProfilesCollection == null) {
          _tmpTicketProfilesCollection = new ArrayList<>();
        }
        // Pickup-code profiles are attached by the same rule, keyed on pickup_code__id.
        ArrayList<PickupCodeProfile> _tmpProfilesCollection = null;
        if (!_internalCursor.isNull(_cursorIndexOfPickupCodeId)) {
          final long _tmpKey_3 = _internalCursor.getLong(_cursorIndexOfPickupCodeId);
          _tmpProfilesCollection = _collectionProfiles.get(_tmpKey_3, null);
        }
        if (_tmpProfilesCollection == null) {
          _tmpProfilesCollection = new ArrayList<>();
        }
        final Purchase _item;
        // Built with the no-arg constructor and filled afterwards, so Purchase needs a no-arg
        // constructor, writable ticket and pickupCode fields and the setters used here.
        _item = new Purchase();
        // The group sort key is set only when the query returns group_sort_key; otherwise it keeps
        // whatever default Purchase gives it. The stored int is mapped by
        // converters.toProductType.
        if (_cursorIndexOfGroupSortKey != -1) {
          final int _tmp_16;
          _tmp_16 = _internalCursor.getInt(_cursorIndexOfGroupSortKey);
          _item.setGroupSortKey(converters.toProductType(_tmp_16));
        }
        _item.ticket = _tmpTicket;
        _item.pickupCode = _tmpPickupCode;
        _item.setTicketProfiles(_tmpTicketProfilesCollection);
        _item.setProfiles(_tmpProfilesCollection);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closed on normal return and on exceptions; the relation fetches close their own cursors.
      _internalCursor.close();
    }
  }

  /**
   * Reports no converter classes that must be supplied from outside; this DAO creates its own
   * TypeConverters in the field above.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  /**
   * Fills the lists already in the map with ticket_profiles rows whose ticket_id is one of the
   * map's keys. It appends to the existing list objects instead of replacing them, so callers see
   * the results through the lists they already hold.
   */
  void __fetchRelationshipticketProfilesAsnoRuterMobileModelRoomTicketProfile(final LongSparseArray<ArrayList<TicketProfile>> _map) {
    // No keys means the result had no ticket ids; returning here avoids building an empty IN list.
    if (_map.isEmpty()) {
      return;
    }
    // At most 999 keys are bound per statement; larger sets are fetched in chunks.
    if (_map.size() > 999) {
      // Copies each key together with its existing list object, not a new list, so filling a chunk
      // also fills the caller's map. With 2500 keys the method calls itself with 999, 999 and then
      // 502 keys, and each of those calls takes the single-query path below.
      LongSparseArray<ArrayList<TicketProfile>> _tmpInnerMap = new LongSparseArray<>(999);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        // A full chunk is fetched at once and then replaced by a new map, so no single statement
        // binds more than 999 keys.
        if (_tmpIndex == 999) {
          __fetchRelationshipticketProfilesAsnoRuterMobileModelRoomTicketProfile(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<>(999);
          _tmpIndex = 0;
        }
      }
      // Sends the remainder. This is skipped when the key count is an exact multiple of 999,
      // because the last full chunk was already sent inside the loop.
      if (_tmpIndex > 0) {
        __fetchRelationshipticketProfilesAsnoRuterMobileModelRoomTicketProfile(_tmpInnerMap);
      }
      // Returns so the oversized map is never bound as one statement.
      return;
    }
    // Builds the IN list with one placeholder per key; three keys give IN (?,?,?).
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `_id`,`ticket_id`,`profile_id`,`count`,`product_id` FROM `ticket_profiles` WHERE `ticket_id` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    // The keys are the only bound arguments, so the argument count equals the key count.
    final int _argCount = 0 + _inputSize;
    RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_stringBuilder.toString(), _argCount);
    // SQLite binding positions start at 1, so the key at map index i goes to position i + 1.
    int _argIndex = 1;
    for (int i = 0; i < _map.size(); i++) {
      long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    // The false flag asks for no copy here: this cursor is read once, front to back.
    final Cursor _cursor = DBUtil.query(__db, _stmt, false);
    try {
      // The key column is looked up by name. If it were absent, no row could be matched to a list,
      // so the method returns and the lists stay empty.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "ticket_id");
      if (_itemKeyIndex == -1) {
        return;
      }
      // Fixed positions 0 to 4 follow the column order of the SELECT above; changing that column
      // list means changing these positions too.
      final int _cursorIndexOfId = 0;
      final int _cursorIndexOfTicketId = 1;
      final int _cursorIndexOfProfileId = 2;
      final int _cursorIndexOfCount = 3;
      final int _cursorIndexOfProductId = 4;
      while(_cursor.moveToNext()) {
        // Rows with a NULL key, or with a key not in the map, are skipped. Otherwise the profile
        // is appended to that id's list, so a ticket with two profile rows gets a list of two.
        if (!_cursor.isNull(_itemKeyIndex)) {
          final long _tmpKey = _cursor.getLong(_itemKeyIndex);
          ArrayList<TicketProfile> _tmpRelation = _map.get(_tmpKey, null);
          if (_tmpRelation != null) {
            final TicketProfile _item_1;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final int _tmpTicketId;
            _tmpTicketId = _cursor.getInt(_cursorIndexOfTicketId);
            final int _tmpProfileId;
            _tmpProfileId = _cursor.getInt(_cursorIndexOfProfileId);
            final int _tmpCount;
            _tmpCount = _cursor.getInt(_cursorIndexOfCount);
            final int _tmpProductId;
            _tmpProductId = _cursor.getInt(_cursorIndexOfProductId);
            _item_1 = new TicketProfile(_tmpId,_tmpTicketId,_tmpProfileId,_tmpCount,_tmpProductId);
            _tmpRelation.add(_item_1);
          }
        }
      }
    } finally {
      // Closed even when a read throws.
      _cursor.close();
    }
  }

  /**
   * Works like the ticket profile fetch but reads pickup_code_profiles by pickup_code_id and fills
   * PickupCodeProfile lists. The empty check, the 999-key chunking, the key binding and the
   * matching rules are the same.
   */
  void __fetchRelationshippickupCodeProfilesAsnoRuterMobileModelRoomPickupCodeProfile(
      final LongSparseArray<ArrayList<PickupCodeProfile>> _map) {
    // An empty map means the result had no pickup-code ids, so no query is run.
    if (_map.isEmpty()) {
      return;
    }
    // At most 999 keys are bound per statement; larger sets are fetched in chunks.
    if (_map.size() > 999) {
      // Chunks share the caller's list objects, so 1000 keys lead to calls with 999 keys and then
      // 1 key, and both calls' rows land in the original lists.
      LongSparseArray<ArrayList<PickupCodeProfile>> _tmpInnerMap = new LongSparseArray<>(999);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == 999) {
          __fetchRelationshippickupCodeProfilesAsnoRuterMobileModelRoomPickupCodeProfile(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<>(999);
          _tmpIndex = 0;
        }
      }
      if (_tmpIndex > 0) {
        __fetchRelationshippickupCodeProfilesAsnoRuterMobileModelRoomPickupCodeProfile(_tmpInnerMap);
      }
      return;
    }
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Selects the same five columns as the ticket profile query, from the pickup-code profile
    // table.
    _stringBuilder.append("SELECT `_id`,`pickup_code_id`,`profile_id`,`count`,`product_id` FROM `pickup_code_profiles` WHERE `pickup_code_id` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final int _argCount = 0 + _inputSize;
    RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_stringBuilder.toString(), _argCount);
    int _argIndex = 1;
    for (int i = 0; i < _map.size(); i++) {
      long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false);
    try {
      // Same guard on the key column as in the ticket profile fetch.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "pickup_code_id");
      if (_itemKeyIndex == -1) {
        return;
      }
      // Positions match the SELECT column order above.
      final int _cursorIndexOfId = 0;
      final int _cursorIndexOfPickupCodeId = 1;
      final int _cursorIndexOfProfileId = 2;
      final int _cursorIndexOfCount = 3;
      final int _cursorIndexOfProductId = 4;
      while(_cursor.moveToNext()) {
        // Only keys collected from the caller's result get profiles; other rows are ignored.
        if (!_cursor.isNull(_itemKeyIndex)) {
          final long _tmpKey = _cursor.getLong(_itemKeyIndex);
          ArrayList<PickupCodeProfile> _tmpRelation = _map.get(_tmpKey, null);
          if (_tmpRelation != null) {
            final PickupCodeProfile _item_1;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final int _tmpPickupCodeId;
            _tmpPickupCodeId = _cursor.getInt(_cursorIndexOfPickupCodeId);
            final int _tmpProfileId;
            _tmpProfileId = _cursor.getInt(_cursorIndexOfProfileId);
            final int _tmpCount;
            _tmpCount = _cursor.getInt(_cursorIndexOfCount);
            final int _tmpProductId;
            _tmpProductId = _cursor.getInt(_cursorIndexOfProductId);
            _item_1 = new PickupCodeProfile(_tmpId,_tmpPickupCodeId,_tmpProfileId,_tmpCount,_tmpProductId);
            _tmpRelation.add(_item_1);
          }
        }
      }
    } finally {
      _cursor.close();
    }
  }
}
