/*
 * Maps one page of purchase rows at a time for paged lists, using the same row rules as the DAO's
 * list query. LimitOffsetDataSource runs the factory's query with a limit and an offset and hands
 * each page cursor to convertRows. convertRows collects the page's ticket and pickup-code ids,
 * calls the DAO's two relation fetch methods to fill the profile lists, rewinds and builds one
 * Purchase per row. Type conversions go through the DAO's converters instance reached via the
 * factory. The base class is given the four table names, so a change to any of those tables
 * invalidates the data source and the paged list reloads.
 */
package no.calvadex.mobile.db.ticket;

import android.database.Cursor;

import androidx.collection.LongSparseArray;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.room.paging.LimitOffsetDataSource;
import androidx.room.util.CursorUtil;
import androidx.room.RoomDatabase;

import java.util.ArrayList;
import java.util.List;

import no.calvadex.mobile.model.room.PickupCode;
import no.calvadex.mobile.model.room.PickupCodeProfile;
import no.calvadex.mobile.model.room.Purchase;
import no.calvadex.mobile.model.room.Ticket;
import no.calvadex.mobile.model.room.TicketProfile;
import no.calvadex.mobile.model.ticket2.TicketOrderType;
import no.calvadex.mobile.model.ticket2.ZoneType;

/**
 * One instance per create() call. It keeps only a reference to its factory, through which it
 * reaches the DAO, its converters and its relation fetch methods.
 */
final class TicketPickupDataSource extends LimitOffsetDataSource<Purchase> {
  /**
   * Gives access to factory.dao; the page mapping below depends on the DAO for both profile
   * loading and value conversion.
   */
  final TicketPickupDataSourceFactory factory;

  /**
   * The strings are the table names the base class watches for changes. The false flag means the
   * count and page reads are not wrapped in one transaction.
   */
  TicketPickupDataSource(TicketPickupDataSourceFactory factory, RoomDatabase database,
      SupportSQLiteQuery sqLiteQuery, String... strings) {
    super(database, sqLiteQuery, false, strings);
    this.factory = factory;
  }

  /**
   * Receives the cursor for one page and returns one Purchase per row, in cursor order. It does
   * not close the cursor. Profiles are fetched only for the ids on this page, so each page costs
   * one profile query per table for every 999 distinct ids, and none for a table when the page has
   * no such ids.
   */
  @Override
  protected final List<Purchase> convertRows(Cursor _internalCursor) {
    // Column positions are looked up again for each page. A value of -1 marks a column the query
    // does not return, and every read below checks for it before touching the cursor.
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
    // The pickup-code columns carry the pickup_code_ prefix, and pickup_code__id also keys the
    // pickup-code profile lookup.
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
    // Each map holds one list per distinct id on the page. The lists are created empty here and
    // filled in place by the DAO's fetch methods.
    LongSparseArray<ArrayList<TicketProfile>> _collectionTicketProfiles = new LongSparseArray<>();
    LongSparseArray<ArrayList<PickupCodeProfile>> _collectionProfiles = new LongSparseArray<>();
    // Key-collecting pass. Rows with a NULL id are left out, and a repeated id keeps its first
    // list, so every row on the page with that id later receives the same list object.
    while(_internalCursor.moveToNext()) {
      if (!_internalCursor.isNull(_cursorIndexOfTicketId)) {
        final long _tmpKey = _internalCursor.getLong(_cursorIndexOfTicketId);
        ArrayList<TicketProfile> _tmpRelation = _collectionTicketProfiles.get(_tmpKey, null);
        if (_tmpRelation == null) {
          _tmpRelation = new ArrayList<>();
          _collectionTicketProfiles.put(_tmpKey, _tmpRelation);
        }
      }
      if (!_internalCursor.isNull(_cursorIndexOfPickupCodeId)) {
        final long _tmpKey_1 = _internalCursor.getLong(_cursorIndexOfPickupCodeId);
        ArrayList<PickupCodeProfile> _tmpRelation_1 = _collectionProfiles.get(_tmpKey_1, null);
        if (_tmpRelation_1 == null) {
          _tmpRelation_1 = new ArrayList<>();
          _collectionProfiles.put(_tmpKey_1, _tmpRelation_1);
        }
      }
    }
    // Rewinds before the building pass, since the first pass left the cursor after the page's last
    // row.
    _internalCursor.moveToPosition(-1);
    // Delegates to the DAO so paged and unpaged results load profiles with the same SQL and the
    // same chunking. Both calls must finish before the loop below reads the lists, or rows would
    // get empty lists.
    factory.dao.__fetchRelationshipticketProfilesAsnoRuterMobileModelRoomTicketProfile(_collectionTicketProfiles);
    factory.dao.__fetchRelationshippickupCodeProfilesAsnoRuterMobileModelRoomPickupCodeProfile(_collectionProfiles);
    // Capacity set to the number of rows in this page.
    final List<Purchase> _result = new ArrayList<Purchase>(_internalCursor.getCount());
    while(_internalCursor.moveToNext()) {
      final Ticket _tmpTicket;
      // The embedded row counts as absent when each of its columns is missing or null.
      if (! ((_cursorIndexOfTicketId == -1 || _internalCursor.isNull(_cursorIndexOfTicketId)) && (_cursorIndexOfTicketOrderId == -1 || _internalCursor.isNull(_cursorIndexOfTicketOrderId)) && (_cursorIndexOfTicketAssociatedOrderId == -1 || _internalCursor.isNull(_cursorIndexOfTicketAssociatedOrderId)) && (_cursorIndexOfTicketOrderType == -1 || _internalCursor.isNull(_cursorIndexOfTicketOrderType)) && (_cursorIndexOfTicketName == -1 || _internalCursor.isNull(_cursorIndexOfTicketName)) && (_cursorIndexOfTicketProductId == -1 || _internalCursor.isNull(_cursorIndexOfTicketProductId)) && (_cursorIndexOfTicketProductTemplateId == -1 || _internalCursor.isNull(_cursorIndexOfTicketProductTemplateId)) && (_cursorIndexOfTicketActionId == -1 || _internalCursor.isNull(_cursorIndexOfTicketActionId)) && (_cursorIndexOfTicketExcludeSuggestion == -1 || _internalCursor.isNull(_cursorIndexOfTicketExcludeSuggestion)) && (_cursorIndexOfTicketValidStart == -1 || _internalCursor.isNull(_cursorIndexOfTicketValidStart)) && (_cursorIndexOfTicketValidEnd == -1 || _internalCursor.isNull(_cursorIndexOfTicketValidEnd)) && (_cursorIndexOfTicketPurchased == -1 || _internalCursor.isNull(_cursorIndexOfTicketPurchased)) && (_cursorIndexOfTicketCancelled == -1 || _internalCursor.isNull(_cursorIndexOfTicketCancelled)) && (_cursorIndexOfTicketReconstructed == -1 || _internalCursor.isNull(_cursorIndexOfTicketReconstructed)) && (_cursorIndexOfTicketQrCodeStart == -1 || _internalCursor.isNull(_cursorIndexOfTicketQrCodeStart)) && (_cursorIndexOfTicketQrCodeEnd == -1 || _internalCursor.isNull(_cursorIndexOfTicketQrCodeEnd)) && (_cursorIndexOfTicketAnimationStart == -1 || _internalCursor.isNull(_cursorIndexOfTicketAnimationStart)) && (_cursorIndexOfTicketAnimationEnd == -1 || _internalCursor.isNull(_cursorIndexOfTicketAnimationEnd)) && (_cursorIndexOfTicketLatestStartDate == -1 || _internalCursor.isNull(_cursorIndexOfTicketLatestStartDate)) && (_cursorIndexOfTicketRefreshDate == -1 || _internalCursor.isNull(_cursorIndexOfTicketRefreshDate)) && (_cursorIndexOfTicketZoneType == -1 || _internalCursor.isNull(_cursorIndexOfTicketZoneType)) && (_cursorIndexOfTicketFromZone == -1 || _internalCursor.isNull(_cursorIndexOfTicketFromZone)) && (_cursorIndexOfTicketViaZone == -1 || _internalCursor.isNull(_cursorIndexOfTicketViaZone)) && (_cursorIndexOfTicketToZone == -1 || _internalCursor.isNull(_cursorIndexOfTicketToZone)) && (_cursorIndexOfTicketAdjacentZones == -1 || _internalCursor.isNull(_cursorIndexOfTicketAdjacentZones)) && (_cursorIndexOfTicketNumberOfZones == -1 || _internalCursor.isNull(_cursorIndexOfTicketNumberOfZones)) && (_cursorIndexOfTicketValidAllZones == -1 || _internalCursor.isNull(_cursorIndexOfTicketValidAllZones)) && (_cursorIndexOfTicketZones == -1 || _internalCursor.isNull(_cursorIndexOfTicketZones)) && (_cursorIndexOfTicketNeededAssociatedZones == -1 || _internalCursor.isNull(_cursorIndexOfTicketNeededAssociatedZones)) && (_cursorIndexOfTicketValidArea == -1 || _internalCursor.isNull(_cursorIndexOfTicketValidArea)) && (_cursorIndexOfTicketPriceText == -1 || _internalCursor.isNull(_cursorIndexOfTicketPriceText)) && (_cursorIndexOfTicketPaymentText == -1 || _internalCursor.isNull(_cursorIndexOfTicketPaymentText)) && (_cursorIndexOfTicketValidRestrictions == -1 || _internalCursor.isNull(_cursorIndexOfTicketValidRestrictions)) && (_cursorIndexOfTicketOwnerName == -1 || _internalCursor.isNull(_cursorIndexOfTicketOwnerName)) && (_cursorIndexOfTicketBirthDate == -1 || _internalCursor.isNull(_cursorIndexOfTicketBirthDate)) && (_cursorIndexOfTicketAllowCancel == -1 || _internalCursor.isNull(_cursorIndexOfTicketAllowCancel)) && (_cursorIndexOfTicketAllowChangeStartDate == -1 || _internalCursor.isNull(_cursorIndexOfTicketAllowChangeStartDate)) && (_cursorIndexOfTicketAllowPurchaseSimilar == -1 || _internalCursor.isNull(_cursorIndexOfTicketAllowPurchaseSimilar)) && (_cursorIndexOfTicketLastDateToStopRenewal == -1 || _internalCursor.isNull(_cursorIndexOfTicketLastDateToStopRenewal)))) {
        // Ticket fields are built only when some ticket column holds a value. A missing column
        // yields 0 for ints, 0L for longs, false for booleans and null for objects; a present
        // column is read directly.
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
        // Converted with the DAO's converters. Only a missing column skips the converter and gives
        // null.
        final TicketOrderType _tmpOrderType;
        if (_cursorIndexOfTicketOrderType == -1) {
          _tmpOrderType = null;
        } else {
          final int _tmp;
          _tmp = _internalCursor.getInt(_cursorIndexOfTicketOrderType);
          _tmpOrderType = factory.dao.converters.toOrderType(_tmp);
        }
        // Strings test both the -1 index and isNull, so a missing column and a SQL NULL each give
        // null.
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
        // The stored int becomes a boolean by testing for non-zero: 1 or 5 give true, and 0 or a
        // missing column give false.
        final boolean _tmpExcludeSuggestion;
        final int _tmp_1;
        if (_cursorIndexOfTicketExcludeSuggestion == -1) {
          _tmp_1 = 0;
        } else {
          _tmp_1 = _internalCursor.getInt(_cursorIndexOfTicketExcludeSuggestion);
        }
        _tmpExcludeSuggestion = _tmp_1 != 0;
        // The timing fields are read as plain longs and default to 0L when their column is
        // missing.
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
        // The zone type goes through the DAO's toZoneType converter, like the order type above.
        final ZoneType _tmpZoneType;
        if (_cursorIndexOfTicketZoneType == -1) {
          _tmpZoneType = null;
        } else {
          final int _tmp_2;
          _tmp_2 = _internalCursor.getInt(_cursorIndexOfTicketZoneType);
          _tmpZoneType = factory.dao.converters.toZoneType(_tmp_2);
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
        // The stored string, or null for SQL NULL, is passed to splitPipeList; only a missing
        // column skips the split and leaves the list null.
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
          _tmpZones = factory.dao.converters.splitPipeList(_tmp_5);
        }
        // Read and split by the same rule as the zones list.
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
          _tmpNeededAssociatedZones = factory.dao.converters.splitPipeList(_tmp_6);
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
        // Boxed Long so that a NULL birth date reaches Ticket as null rather than 0.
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
        // Boxed for the same reason as the birth date.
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
        // The argument order must match the Ticket constructor and the DAO's list mapping; a new
        // ticket column needs the same additions in both files.
        _tmpTicket = new Ticket(_tmpId,_tmpOrderId,_tmpAssociatedOrderId,_tmpOrderType,_tmpName,_tmpProductId,_tmpProductTemplateId,_tmpActionId,_tmpExcludeSuggestion,_tmpValidStart,_tmpValidEnd,_tmpPurchased,_tmpCancelled,_tmpReconstructed,_tmpQrCodeStart,_tmpQrCodeEnd,_tmpAnimationStart,_tmpAnimationEnd,_tmpLatestStartDate,_tmpRefreshDate,_tmpZoneType,_tmpFromZone,_tmpViaZone,_tmpToZone,_tmpAdjacentZones,_tmpNumberOfZones,_tmpValidAllZones,_tmpZones,_tmpNeededAssociatedZones,_tmpValidArea,_tmpPriceText,_tmpPaymentText,_tmpValidRestrictions,_tmpOwnerName,_tmpBirthDate,_tmpAllowCancel,_tmpAllowChangeStartDate,_tmpAllowPurchaseSimilar,_tmpLastDateToStopRenewal);
      } else  {
        // No ticket column has a value, so this Purchase carries no ticket; a pickup-code-only row
        // ends up here.
        _tmpTicket = null;
      }
      final PickupCode _tmpPickupCode;
      // The PickupCode is built only when at least one pickup_code_ column is present and
      // non-null; otherwise the Purchase gets null.
      if (! ((_cursorIndexOfPickupCodeId == -1 || _internalCursor.isNull(_cursorIndexOfPickupCodeId)) && (_cursorIndexOfPickupCodePickupCode == -1 || _internalCursor.isNull(_cursorIndexOfPickupCodePickupCode)) && (_cursorIndexOfPickupCodePickedUp == -1 || _internalCursor.isNull(_cursorIndexOfPickupCodePickedUp)) && (_cursorIndexOfPickupCodePickupUrl == -1 || _internalCursor.isNull(_cursorIndexOfPickupCodePickupUrl)) && (_cursorIndexOfPickupCodeOrderId == -1 || _internalCursor.isNull(_cursorIndexOfPickupCodeOrderId)) && (_cursorIndexOfPickupCodeOrderType == -1 || _internalCursor.isNull(_cursorIndexOfPickupCodeOrderType)) && (_cursorIndexOfPickupCodeName == -1 || _internalCursor.isNull(_cursorIndexOfPickupCodeName)) && (_cursorIndexOfPickupCodeProductId == -1 || _internalCursor.isNull(_cursorIndexOfPickupCodeProductId)) && (_cursorIndexOfPickupCodeProductTemplateId == -1 || _internalCursor.isNull(_cursorIndexOfPickupCodeProductTemplateId)) && (_cursorIndexOfPickupCodeActionId == -1 || _internalCursor.isNull(_cursorIndexOfPickupCodeActionId)) && (_cursorIndexOfPickupCodeExcludeSuggestion == -1 || _internalCursor.isNull(_cursorIndexOfPickupCodeExcludeSuggestion)) && (_cursorIndexOfPickupCodePurchased == -1 || _internalCursor.isNull(_cursorIndexOfPickupCodePurchased)) && (_cursorIndexOfPickupCodeCancelled == -1 || _internalCursor.isNull(_cursorIndexOfPickupCodeCancelled)) && (_cursorIndexOfPickupCodeZoneType == -1 || _internalCursor.isNull(_cursorIndexOfPickupCodeZoneType)) && (_cursorIndexOfPickupCodeFromZone == -1 || _internalCursor.isNull(_cursorIndexOfPickupCodeFromZone)) && (_cursorIndexOfPickupCodeViaZone == -1 || _internalCursor.isNull(_cursorIndexOfPickupCodeViaZone)) && (_cursorIndexOfPickupCodeToZone == -1 || _internalCursor.isNull(_cursorIndexOfPickupCodeToZone)) && (_cursorIndexOfPickupCodeAdjacentZones == -1 || _internalCursor.isNull(_cursorIndexOfPickupCodeAdjacentZones)) && (_cursorIndexOfPickupCodeNumberOfZones == -1 || _internalCursor.isNull(_cursorIndexOfPickupCodeNumberOfZones)) && (_cursorIndexOfPickupCodeValidAllZones == -1 || _internalCursor.isNull(_cursorIndexOfPickupCodeValidAllZones)) && (_cursorIndexOfPickupCodeZones == -1 || _internalCursor.isNull(_cursorIndexOfPickupCodeZones)) && (_cursorIndexOfPickupCodeValidArea == -1 || _internalCursor.isNull(_cursorIndexOfPickupCodeValidArea)) && (_cursorIndexOfPickupCodePriceText == -1 || _internalCursor.isNull(_cursorIndexOfPickupCodePriceText)) && (_cursorIndexOfPickupCodePaymentText == -1 || _internalCursor.isNull(_cursorIndexOfPickupCodePaymentText)))) {
        final int _tmpId_1;
        if (_cursorIndexOfPickupCodeId == -1) {
          _tmpId_1 = 0;
        } else {
          _tmpId_1 = _internalCursor.getInt(_cursorIndexOfPickupCodeId);
        }
        // Missing column or SQL NULL gives a null pickup code text.
        final String _tmpPickupCode_1;
        if (_cursorIndexOfPickupCodePickupCode == -1) {
          _tmpPickupCode_1 = null;
        } else {
          if (_internalCursor.isNull(_cursorIndexOfPickupCodePickupCode)) {
            _tmpPickupCode_1= null;
          } else {
            _tmpPickupCode_1 = _internalCursor.getString(_cursorIndexOfPickupCodePickupCode);
          }
        }
        // The picked-up time is a plain long, 0L when its column is missing.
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
        // Mapped through the DAO's toOrderType, the same converter the ticket branch uses.
        final TicketOrderType _tmpOrderType_1;
        if (_cursorIndexOfPickupCodeOrderType == -1) {
          _tmpOrderType_1 = null;
        } else {
          final int _tmp_10;
          _tmp_10 = _internalCursor.getInt(_cursorIndexOfPickupCodeOrderType);
          _tmpOrderType_1 = factory.dao.converters.toOrderType(_tmp_10);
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
        // Mapped through the DAO's toZoneType from the pickup_code_ column.
        final ZoneType _tmpZoneType_1;
        if (_cursorIndexOfPickupCodeZoneType == -1) {
          _tmpZoneType_1 = null;
        } else {
          final int _tmp_12;
          _tmp_12 = _internalCursor.getInt(_cursorIndexOfPickupCodeZoneType);
          _tmpZoneType_1 = factory.dao.converters.toZoneType(_tmp_12);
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
        // As with the ticket zones, the possibly null stored string goes to splitPipeList, and a
        // missing column gives a null list.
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
          _tmpZones_1 = factory.dao.converters.splitPipeList(_tmp_15);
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
        // The argument order must match the PickupCode constructor and the DAO's list mapping.
        _tmpPickupCode = new PickupCode(_tmpId_1,_tmpPickupCode_1,_tmpPickedUp,_tmpPickupUrl,_tmpOrderId_1,_tmpOrderType_1,_tmpName_1,_tmpProductId_1,_tmpProductTemplateId_1,_tmpActionId_1,_tmpExcludeSuggestion_1,_tmpPurchased_1,_tmpCancelled_1,_tmpZoneType_1,_tmpFromZone_1,_tmpViaZone_1,_tmpToZone_1,_tmpAdjacentZones_1,_tmpNumberOfZones_1,_tmpValidAllZones_1,_tmpZones_1,_tmpValidArea_1,_tmpPriceText_1,_tmpPaymentText_1);
      } else  {
        // No pickup_code_ column has a value, so the Purchase carries no pickup code.
        _tmpPickupCode = null;
      }
      // Profiles are attached by ticket id, independent of whether a Ticket was built. Rows on
      // this page that share a ticket id share one list object, filled by the DAO's ticket profile
      // fetch.
      ArrayList<TicketProfile> _tmpTicketProfilesCollection = null;
      if (!_internalCursor.isNull(_cursorIndexOfTicketId)) {
        final long _tmpKey_2 = _internalCursor.getLong(_cursorIndexOfTicketId);
        _tmpTicketProfilesCollection = _collectionTicketProfiles.get(_tmpKey_2, null);
      }
      // A fresh empty list when the id is NULL or missing from the map, so ticket profiles are
      // never null.
      if (_tmpTicketProfilesCollection == null) {
        _tmpTicketProfilesCollection = new ArrayList<>();
      }
      // Pickup-code profiles are looked up the same way, keyed on pickup_code__id.
      ArrayList<PickupCodeProfile> _tmpProfilesCollection = null;
      if (!_internalCursor.isNull(_cursorIndexOfPickupCodeId)) {
        final long _tmpKey_3 = _internalCursor.getLong(_cursorIndexOfPickupCodeId);
        _tmpProfilesCollection = _collectionProfiles.get(_tmpKey_3, null);
      }
      if (_tmpProfilesCollection == null) {
        _tmpProfilesCollection = new ArrayList<>();
      }
      final Purchase _item;
      // Created with the no-arg constructor and filled through its fields and setters, matching
      // the DAO's list path.
      _item = new Purchase();
      // Set only when the query returns group_sort_key, using the DAO's toProductType converter;
      // otherwise Purchase keeps its own default.
      if (_cursorIndexOfGroupSortKey != -1) {
        final int _tmp_16;
        _tmp_16 = _internalCursor.getInt(_cursorIndexOfGroupSortKey);
        _item.setGroupSortKey(factory.dao.converters.toProductType(_tmp_16));
      }
      // Either field may be null when the row's columns for that object were all missing or NULL.
      _item.ticket = _tmpTicket;
      _item.pickupCode = _tmpPickupCode;
      _item.setTicketProfiles(_tmpTicketProfilesCollection);
      _item.setProfiles(_tmpProfilesCollection);
      _result.add(_item);
    }
    // The cursor is left open; it belongs to the base class that passed it in.
    return _result;
  }
}
