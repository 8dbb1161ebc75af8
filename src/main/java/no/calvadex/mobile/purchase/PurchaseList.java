/*
 * Reads purchases from the local Room database with SQL that TicketQueries builds from a
 * PurchaseQuery, plus ProductCodeLists when the query is filtered. Each Purchase row is then
 * resolved against CatalogData from ProductCache into a PurchaseWrapper. getPurchasesLiveData
 * returns a paged LiveData whose page converter loads the catalog once and reuses it. Errors in
 * that converter go to onException through a temporary default uncaught exception handler.
 * loadPurchases does the same work in one synchronous pass.
 */
package no.calvadex.mobile.purchase;

import android.content.Context;

import androidx.arch.core.util.Function;
import androidx.lifecycle.LiveData;
import androidx.paging.DataSource;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;
import androidx.sqlite.db.SimpleSQLiteQuery;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function1;

import no.calvadex.mobile.db.AppDatabase;
import no.calvadex.mobile.db.dao.TicketQueries;
import no.calvadex.mobile.db.query.PurchaseQuery;
import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.error.AppServerException;
import no.calvadex.mobile.error.ExceptionSentinel;
import no.calvadex.mobile.favorites.CacheServiceManager;
import no.calvadex.mobile.favorites.ProductCache;
import no.calvadex.mobile.model.ProductCodeLists;
import no.calvadex.mobile.model.cache.data.products.CatalogData;
import no.calvadex.mobile.model.room.Purchase;
import no.calvadex.mobile.model.room.PurchaseWrapper;
import no.calvadex.mobile.base.InstanceNamePrefs;
import no.calvadex.mobile.util.Logger;

/**
 * Static methods to query purchases from the local database.
 */
public final class PurchaseList {

  /**
   * Companion object to expose static fields
   */
  public static final Companion Companion = new Companion();

  private static final String TAG = PurchaseList.class.getName();

  private PurchaseList() {
  }

  public static final String tag() {
    return TAG;
  }

  public static final class Companion {

    private Companion() {
    }

    /**
     * Load ticket purchases from database as a paged live list, joined with the details we have
     * of each corresponding product. An error while resolving a page is reported to onException
     * through the default uncaught exception handler.
     */
    public static LiveData<PagedList<PurchaseWrapper>> getPurchasesLiveData(final Context context, final PurchaseQuery query,
        final CacheServiceManager.FetchPolicy cacheMode, final Function1<? super AppException, Unit> onException) {
      ProductCodeLists codes;
      // Code lists are fetched only for filtered queries when an instance name is set; otherwise
      // buildQuery gets null.
      if (query.isFiltered()) {
        if (InstanceNamePrefs.Companion.getInstanceName(context).length() > 0) {
          try {
            codes = (ProductCodeLists) TicketService.Companion.getProductCodeLists(context, cacheMode).value;
          } catch (AppException exception) {
            // An AppException caused by ExceptionSentinel is treated as having no code lists; any
            // other AppException propagates to the caller.
            if (!(exception.getCause() instanceof ExceptionSentinel)) {
              throw exception;
            }
            codes = null;
          }
        } else {
          codes = null;
        }
      } else {
        codes = null;
      }

      AppDatabase database = AppDatabase.Companion.getInstance(context, null);
      // The SQL string is fixed here, so every data source the factory creates reuses the same
      // query and the same converter instance.
      SimpleSQLiteQuery sqlQuery = new SimpleSQLiteQuery(TicketQueries.Companion.buildQuery(query, codes));
      DataSource.Factory<Integer, Purchase> purchases = database.purchaseDao().getPagedPurchases(sqlQuery);
      final Function<List<Purchase>, List<PurchaseWrapper>> converter = new Function<List<Purchase>, List<PurchaseWrapper>>() {
        // Set after the first successful load and reused for all later pages, so product data is
        // not reloaded while this LiveData lives.
        private CatalogData catalogData;

        // Captured when the converter is built and put back by reportUncaught after one error has
        // been forwarded.
        private final Thread.UncaughtExceptionHandler uncaughtHandler = Thread.getDefaultUncaughtExceptionHandler();

        @Override
        public List<PurchaseWrapper> apply(List<Purchase> input) {
          return toPurchaseWrappers(input);
        }

        private List<PurchaseWrapper> toPurchaseWrappers(List<Purchase> input) {
          try {
            // An empty page skips the catalog load entirely and returns an empty list.
            if (!input.isEmpty()) {
              CatalogData catalog = catalogData;
              if (catalog == null) {
                catalog = (CatalogData) ProductCache.loadProductsForQuery(context, query, cacheMode).value;
                if (catalog != null) {
                  catalogData = catalog;
                }
                if (catalog == null) {
                  throw new AppException(new IllegalArgumentException("Missing ActionsAndProducts"));
                }
              }
              List<PurchaseWrapper> wrappers = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(input, 10));
              for (Purchase item : input) {
                wrappers.add(item.resolve(catalog));
              }
              return wrappers;
            }
            return (List) EmptyList.INSTANCE;
          } catch (Exception exception) {
            // Installs a default handler that forwards to onException, then rethrows; if the error
            // goes uncaught on its thread, reportUncaught receives it.
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> reportUncaught(error));
            throw exception;
          }
        }

        // AppServerException is passed as is, and anything else is wrapped in AppException;
        // restoring the earlier handler means only one uncaught error is forwarded per failure.
        private void reportUncaught(Throwable error) {
          if (error instanceof AppServerException) {
            onException.invoke((AppServerException) error);
          } else {
            onException.invoke(new AppException(error));
          }
          Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);
        }
      };
      DataSource.Factory<Integer, PurchaseWrapper> dataSource = purchases.mapByPage(converter);
      // The first load asks for 60 rows and later loads for 20 each.
      PagedList.Config config = new PagedList.Config.Builder()
          .setInitialLoadSizeHint(60)
          .setPageSize(20)
          .build();
      LiveData<PagedList<PurchaseWrapper>> livePagedList = new LivePagedListBuilder<>(dataSource, config).build();
      return livePagedList;
    }

    /**
     * Simpler operation for relatively short query lists.
     */
    public static List<PurchaseWrapper> loadPurchases(Context context, PurchaseQuery query, CacheServiceManager.FetchPolicy cacheMode) {
      ProductCodeLists codes;
      if (query.isFiltered()) {
        // Unlike the paged version, there is no instance-name check and any AppException from the
        // code lists propagates.
        codes = (ProductCodeLists) TicketService.Companion.getProductCodeLists(context, cacheMode).value;
      } else {
        codes = null;
      }

      AppDatabase database = AppDatabase.Companion.getInstance(context, null);
      SimpleSQLiteQuery sqlQuery = new SimpleSQLiteQuery(TicketQueries.Companion.buildQuery(query, codes));
      List<Purchase> items = database.purchaseDao().getPurchases(sqlQuery);
      // The catalog is loaded even when no rows match, so a missing catalog throws for an empty
      // result too.
      CatalogData catalog = (CatalogData) ProductCache.loadProductsForQuery(context, query, cacheMode).value;
      if (catalog == null) {
        throw new AppException(new IllegalArgumentException("Missing ActionsAndProducts"));
      }
      List<PurchaseWrapper> purchases = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(items, 10));
      for (Purchase item : items) {
        purchases.add(item.resolve(catalog));
      }
      Logger.logInfo(tag(), purchases.size() + " purchases with products read from database");
      return purchases;
    }
  }
}
