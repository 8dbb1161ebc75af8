/*
 * Starts three background loaders on the provider's LoaderManager, each one an anonymous
 * AbstractLoaderCallbacks that reports to the given RequestCallback. loadNearbyStops (id 1) sends
 * a location fix to the closest-stops endpoint. loadAdjacentZones (id 18) loads the zone cache and
 * opens a cursor over the given zones. loadDistanceInfo (id 6) asks the server for a distance
 * question, fills its profiles from the product catalog and selects the alternative for the via
 * value. The location and the distance request travel through the loader's argument bundle, while
 * the zone list is captured by the callbacks.
 */
package no.calvadex.mobile.favorites;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.List;

import no.calvadex.mobile.api.ClosestStopsRequest;
import no.calvadex.mobile.api.QuestionRequest;
import no.calvadex.mobile.api.RestClient;
import no.calvadex.mobile.db.AppDatabase;
import no.calvadex.mobile.db.SqlUtils;
import no.calvadex.mobile.db.dao.StopSearchDao;
import no.calvadex.mobile.error.AppServerException;
import no.calvadex.mobile.error.CodeException;
import no.calvadex.mobile.model.ClientInfo;
import no.calvadex.mobile.model.ContextManagerProvider;
import no.calvadex.mobile.model.LocationFix;
import no.calvadex.mobile.model.Holder;
import no.calvadex.mobile.model.action.distance.DistanceProfile;
import no.calvadex.mobile.model.action.distance.Question;
import no.calvadex.mobile.model.action.distance.TicketMachineAction;
import no.calvadex.mobile.model.cache.CachedData;
import no.calvadex.mobile.model.cache.data.products.ProductCatalog;
import no.calvadex.mobile.model.cache.data.products.ProductFilter;
import no.calvadex.mobile.model.zone.StopsNearbyZone;
import no.calvadex.mobile.model.zone.ZoneOnly;
import no.calvadex.mobile.loader.AbstractLoaderCallbacks;
import no.calvadex.mobile.request.callback.RequestCallback;
import no.calvadex.mobile.request.result.CursorResult;
import no.calvadex.mobile.util.JoinKt;
import no.calvadex.mobile.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TransitRequests extends CacheLoaders {
    public static void loadNearbyStops(final ContextManagerProvider loaderProvider, LocationFix location, RequestCallback callback) {
        Bundle args = new Bundle();
        // The fix is put into the args so that loadInBackground can rebuild it from the bundle.
        args.putBundle("AutodetectedUserCoordinates", location.toBundle());
        // initLoader reuses a loader that already exists with id 1, so the args of a later call
        // are ignored while that loader exists.
        loaderProvider.getManager().initLoader(1, args, new AbstractLoaderCallbacks<StopsNearbyZone>(loaderProvider, 1, callback) {
            @Override public final Holder<StopsNearbyZone> loadInBackground(Bundle args) {
                LocationFix location = new LocationFix(args.getBundle("AutodetectedUserCoordinates"));
                final ClientInfo ci = ClientInfo.create(context);
                final long start = SystemClock.elapsedRealtime();

                final StopsNearbyZone stopsNearby = new StopsNearbyZone(location);
                stopsNearby.timeOfFix = location.timeOfFix;

                // The request receives stopsNearby, the same object returned below, so whatever it
                // sets there, such as the zone name and stop ids logged afterwards, reaches the
                // callback.
                RestClient restClient = new ClosestStopsRequest(ci, "Places/GetClosestStopsByCoordinates/109", location, stopsNearby);
                restClient.addQueryParam("longitude", location.getLongitude());
                restClient.addQueryParam("latitude", location.getLatitude());
                restClient.sendToServer(RestClient.HttpMethod.GET);

                Thread.yield();
                if (Logger.debuggable) {
                    Logger.logInfo("GeoClient", "Examplebus stops nearby fetched from AppServer and written to database in " + (SystemClock.elapsedRealtime() - start) +  "ms. Resolved to zone " +  stopsNearby.zoneName + ", all stops nearby: " + JoinKt.joinStrings(stopsNearby.stopIds));
                }
                return new Holder<StopsNearbyZone>(stopsNearby, "Places/GetClosestStopsByCoordinates/109");
            }
        });
    }
    public static void loadAdjacentZones(final ContextManagerProvider loaderProvider, final List<ZoneOnly> zones, RequestCallback callback) {
        // restartLoader discards any earlier loader with id 18, so the zone list captured by the
        // newest call is the one searched; the args are null because the list is captured.
        loaderProvider.getManager().restartLoader(18, null, new AbstractLoaderCallbacks<CursorResult<CachedData>>(loaderProvider, 18, callback) {
            @Override public final Holder<CursorResult<CachedData>> loadInBackground(Bundle args) {
                // getZones may rewrite ruter_zones through ZonesLoader before the search runs, so
                // the cursor reads the table as that step left it.
                Holder<CachedData> allZones = CacheLoaders.getZones(loaderProvider.getContext());
                Cursor zoneCursor = StopSearchDao.searchZones(loaderProvider.getContext(), 0L, null, zones);
                return new Holder<CursorResult<CachedData>>(allZones, new CursorResult(zoneCursor, allZones.value));
            }
        });
    }

    public static void loadDistanceInfo(final ContextManagerProvider loaderProvider, TicketMachineAction distanceInfoReq, RequestCallback callback) {
        Bundle args = new Bundle();
        args.putBundle("DistanceInfoReq", distanceInfoReq.toBundle());
        loaderProvider.getManager().initLoader(6, args, new AbstractLoaderCallbacks<Question>(loaderProvider, 6, callback) {
            @Override public final Holder<Question> loadInBackground(Bundle args) {
                TicketMachineAction distanceInfoReq = new TicketMachineAction(args.getBundle("DistanceInfoReq"));
                ClientInfo ci = ClientInfo.create(context);

                String url;
                Question answerQuestion;
                try {
                    // A one-element array lets the request hand back its Question; array[0] stays
                    // null if the request sets nothing.
                    Question[] array = new Question[1];
                    // The product definition builds the URL from the from and to values, the
                    // direct azimuth and the time spec, and the same URL is stored in the Holder.
                    url = distanceInfoReq.productDef.buildUrl(distanceInfoReq.from, distanceInfoReq.to, distanceInfoReq.directAzimuth, distanceInfoReq.timeSpec);
                    new QuestionRequest(ci, url, array, distanceInfoReq).sendToServer(RestClient.HttpMethod.GET);
                    Holder<Question> answer = new Holder<Question>(array[0], url);

                    answerQuestion = answer.value;
                    // With no question there is nothing to fill in, so the Holder with its null
                    // value is returned as it is.
                    if (answerQuestion == null) {
                        return answer;
                    }

                    ProductFilter productFilter = new ProductFilter();
                    productFilter.productIds = answerQuestion.getProductIds();

                    // The first lookup accepts the cached catalog under the normal policy.
                    Holder<ProductCatalog> products = ProductCache.loadProducts(context, productFilter, CacheServiceManager.FetchPolicy.NORMAL_UPDATED);
                    // Refetch when the cached catalog lacks some of the answer's products
                    if ((products.value != null) && (productFilter.productIds != null) && !products.value.getProductIds().containsAll(productFilter.productIds)) {
                        products = ProductCache.loadProducts(context, productFilter, CacheServiceManager.FetchPolicy.FORCE_UPDATE);
                    }

                    // When no catalog could be loaded, the question is returned without profiles
                    // and without a selected alternative.
                    if (products.value != null) {
                        ProductCatalog productCatalog = products.value;
                        try {
                            JSONObject jsonObject = new JSONObject(answerQuestion.json);
                            // Each entry of the Profiles array in the question's JSON becomes a
                            // DistanceProfile built against the catalog, appended in array order.
                            // A missing Profiles key throws JSONException, which is rethrown with
                            // code 5013.
                            JSONArray jsonArray = jsonObject.getJSONArray("Profiles");

                            for (int profileIndex = 0; profileIndex < jsonArray.length(); ++profileIndex) {
                                answerQuestion.profiles.add(new DistanceProfile(productCatalog, jsonArray.getJSONObject(profileIndex)));
                            }
                        } catch (JSONException e) {
                            throw new CodeException(e, 5013);
                        }

                        // The alternative is selected only after every profile has been added.
                        answerQuestion.selectAlternative(distanceInfoReq.via);
                    }

                    return answer;
                } catch (AppServerException e) {
                    // Codes 200, 201 and 221 trigger the cleanup below before the server error is
                    // rethrown. Any other code is rethrown untouched.
                    switch (e.code) {
                        case 200:
                        case 201:
                        case 221:
                            // Stop data is outdated: drop the cache and the stored stops
                            CacheServiceManager.deleteCache(context, CachedData.DataType.STOPS);
                            Context dbContext = context;
                            try {
                                SupportSQLiteDatabase db = AppDatabase.companion.getWritableDatabase(dbContext);
                                SqlUtils.Companion sqlUtils = SqlUtils.companion;
                                SqlUtils.Companion.execSql(db, "DELETE FROM ruter_stops");
                                // break leaves the switch after a successful delete so the
                                // original error is rethrown. A failed delete replaces that error
                                // with a CodeException carrying code 5014.
                                break;
                            } catch (Exception e1) {
                                throw new CodeException(e1, 5014);
                            }
                    }
                    // After any cleanup, the callback still receives the same AppServerException.
                    throw e;
                }
            }
        });
    }
}
