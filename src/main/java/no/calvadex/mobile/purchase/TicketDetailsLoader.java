/*
 * Loads ticket details for a from/to stop pair through the provider's loader manager under loader
 * id 51, with the stop ids and zones carried in a Bundle. In the background it gets the cached
 * product actions, asks the server for the ticket details HTML and reads both stops from the local
 * stop table. It combines these into a SelectionPair of a JourneyRequest and ActionsData, wrapped
 * in a Holder built from the actions cache result.
 */
package no.calvadex.mobile.purchase;

import android.database.Cursor;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import no.calvadex.mobile.api.RestClient;
import no.calvadex.mobile.api.TicketDetailsRestClient;
import no.calvadex.mobile.db.dao.StopSearchDao;
import no.calvadex.mobile.error.CodeException;
import no.calvadex.mobile.favorites.CacheLoaders;
import no.calvadex.mobile.favorites.CacheServiceManager;
import no.calvadex.mobile.model.ClientInfo;
import no.calvadex.mobile.model.ContextManagerProvider;
import no.calvadex.mobile.model.Holder;
import no.calvadex.mobile.model.JourneyRequest;
import no.calvadex.mobile.model.SelectionPair;
import no.calvadex.mobile.model.cache.CacheKey;
import no.calvadex.mobile.model.cache.CachedData;
import no.calvadex.mobile.model.cache.data.products.ActionsData;
import no.calvadex.mobile.model.zone.StopZone;
import no.calvadex.mobile.loader.AbstractLoaderCallbacks;
import no.calvadex.mobile.request.callback.RequestCallback;
import no.calvadex.mobile.util.JoinKt;

/**
 * Loads ticket details for a pair of stops.
 */
public class TicketDetailsLoader {

  /**
   * Throws so that the class is used only through its static method.
   */
  TicketDetailsLoader() {
    throw new UnsupportedOperationException();
  }

  /**
   * Request ticket details for a stop selection, together with the product actions.
   *
   * @param provider provider of the loader manager
   * @param fromStopId the start stop id
   * @param toStopId the destination stop id
   * @param zones the zones these stop selections cover
   * @param callback loader will notify this callback when receiving data
   */
  public static void loadTicketDetails(final ContextManagerProvider provider,
                                       final String fromStopId,
                                       final String toStopId,
                                       final String[] zones,
                                       final RequestCallback callback) {
    // Because initLoader is used, an existing loader with id 51 is kept along with its first
    // Bundle, so new stop ids take effect only after that loader is destroyed or restarted.
    final int loaderId = 51;
    final Bundle args = new Bundle();
    args.putString("fromStopId", fromStopId);
    args.putString("toStopId", toStopId);
    args.putStringArray("zones", zones);
    provider.getManager().initLoader(loaderId, args, new AbstractLoaderCallbacks<SelectionPair>(
        provider, loaderId, callback) {

      @Override
      public final Holder<SelectionPair> loadInBackground(final Bundle args) {
        final ClientInfo request = ClientInfo.create(context);
        final String fromStopId = args.getString("fromStopId");
        final String toStopId = args.getString("toStopId");
        final String[] zones = args.getStringArray("zones");
        assert zones != null;
        CacheLoaders.getStops(context);
        // The actions Holder also becomes the source of the returned Holder, so the result carries
        // that cache result's details.
        final Holder productResult = CacheServiceManager.getCache(context, new CacheKey(
            CachedData.DataType.ACTIONS, CacheServiceManager.FetchPolicy.NORMAL_UPDATED), null);
        final StringBuilder html = new StringBuilder();
        final RestClient client = new TicketDetailsRestClient(
            request, "Product/GetTicketDetails/", html);
        client.addQueryParam("stopIDfrom", fromStopId);
        client.addQueryParam("stopIDto", toStopId);
        // Zones are sent as one comma-joined value, e.g. {"1","2"} becomes "1,2".
        client.addQueryParam("zones", JoinKt.joinWithSeparator(zones, ",").toString());
        client.sendToServer(RestClient.HttpMethod.GET);
        Thread.yield();
        // An empty response body is turned into null, so JourneyRequest receives null rather than
        // "".
        final String htmlString = (html.length() != 0) ? html.toString() : null;
        final Holder<String> htmlResult = new Holder<>(
            htmlString, "Product/GetTicketDetails/");
        final String ticketDetailsHtml = htmlResult.value;
        // Both ids must be keys in the map; loadStops throws before this point unless exactly two
        // rows were found.
        final Map<String, StopZone> stops = loadStops(fromStopId, toStopId);
        final JourneyRequest ticketInfo = new JourneyRequest(stops.get(fromStopId), stops.get(toStopId), ticketDetailsHtml);
        return new Holder<>(productResult, new SelectionPair(ticketInfo, (ActionsData) productResult.value));
      }

      private Map<String, StopZone> loadStops(String fromStopId, String toStopId) {
        final Cursor cursor = StopSearchDao.searchStops(context, 0L, null, new String[] {fromStopId, toStopId});
        // Exactly two stop rows are required; the cursor is closed before CodeException 200 is
        // thrown.
        if (cursor.getCount() != 2) {
          cursor.close();
          throw new CodeException(null, 200);
        }
        final Map<String, StopZone> stops = new HashMap<>();
        if (cursor.moveToFirst()) {
          do {
            final StopZone stopZone = (StopZone) StopZone.fromCursor(cursor);
            // Keyed by stopId, so the lookups in loadInBackground find each stop only if the row's
            // stopId equals the id that was passed in.
            stops.put(stopZone.stopId, stopZone);
          } while (cursor.moveToNext());
          cursor.close();
        }
        return stops;
      }

    });
  }

}
