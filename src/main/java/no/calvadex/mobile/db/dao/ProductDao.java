/*
 * Builds a filtered query over product_templates. For each template row, it attaches that row's
 * owner and fills its prices from the products and prices tables. Each owner is fetched once per
 * owner id and shared among templates through a SparseArray. All reads for one call run under the
 * BaseDao.class lock, and any exception surfaces as a CodeException with code 5014. The nested
 * loaders reuse the already opened database handle and close every cursor they open.
 */
package no.calvadex.mobile.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import no.calvadex.mobile.db.AppDatabase;
import no.calvadex.mobile.db.SqlUtils;
import no.calvadex.mobile.error.CodeException;
import no.calvadex.mobile.model.cache.data.products.PriceDef;
import no.calvadex.mobile.model.cache.data.products.Product;
import no.calvadex.mobile.model.cache.data.products.ProductFilter;
import no.calvadex.mobile.model.cache.data.products.ProductOwner;
import no.calvadex.mobile.model.cache.data.products.ProductPrices;
import no.calvadex.mobile.util.Logger;

/**
 * Reads the product templates written by ProductCacheLoader (tables product_templates,
 * product_owners, products and prices) back into Product objects, in catalog order.
 */
public final class ProductDao
{
    private static final String TAG = "ProductDao";

    private ProductDao()
    {
    }

    /**
     * The templates matching the filter, each with its owner and its products' prices (keyed by
     * product id, then by zone count). Filter fields left null are not applied: productIds limits
     * the template ids; firstFlag is "purchase", secondFlag "allow_pickup_code", thirdFlag
     * "quick_purchase" and fourthFlag "auto_renew".
     */
    public static List<Product> loadProducts(final Context context, final ProductFilter filter)
    {
        // Held for the whole read, including the owner and price sub-queries, so writers taking
        // the same lock can't change the tables between the template query and its sub-queries.
        synchronized (BaseDao.class)
        {
            try
            {
                long start = SystemClock.elapsedRealtime();
                final androidx.sqlite.db.SupportSQLiteDatabase db = AppDatabase.Companion.getReadableDatabase(context);
                // WHERE 1=1 lets every filter clause start with AND, whether or not an earlier
                // clause was added.
                final StringBuilder sql = new StringBuilder("SELECT * FROM product_templates WHERE 1=1");
                final List<String> args = new ArrayList<>();
                if (filter != null)
                {
                    if (filter.productIds != null)
                    {
                        // One placeholder per id: for ids 3 and 7 this appends "pt_id IN (?,?)"
                        // with args "3" and "7".
                        sql.append(" AND pt_id IN (");
                        String separator = "";
                        for (Integer id : filter.productIds)
                        {
                            sql.append(separator).append('?');
                            args.add(String.valueOf(id));
                            separator = ",";
                        }
                        sql.append(')');
                    }
                    addFlag(sql, args, "purchase", filter.firstFlag);
                    addFlag(sql, args, "allow_pickup_code", filter.secondFlag);
                    addFlag(sql, args, "quick_purchase", filter.thirdFlag);
                    addFlag(sql, args, "auto_renew", filter.fourthFlag);
                }
                // Sorting by _id gives the catalog order the method returns.
                sql.append(" ORDER BY _id");

                // Owners seen so far, keyed by owner id, so templates sharing an owner share one
                // ProductOwner and cause one lookup.
                final SparseArray<ProductOwner> owners = new SparseArray<>();
                final List<Product> products = new ArrayList<>();
                final Cursor c = SqlUtils.Companion.rawQuery(db, sql.toString(), args.toArray(new String[0]));
                try
                {
                    while (c.moveToNext())
                    {
                        int ownerId = c.getInt(c.getColumnIndex("product_owner_id"));
                        // indexOfKey, not get, tells an owner stored as null (no row) apart from
                        // one not yet loaded, so a missing owner is queried only once.
                        if (owners.indexOfKey(ownerId) < 0)
                        {
                            owners.put(ownerId, loadOwner(db, ownerId));
                        }
                        Product product = new Product(c, owners.get(ownerId));
                        // Issues its own queries on the same database while the template cursor is
                        // still open.
                        loadPrices(db, product);
                        products.add(product);
                    }
                }
                finally
                {
                    c.close();
                }
                Logger.logInfo(TAG, products.size() + " products read from db in " + (SystemClock.elapsedRealtime() - start) + "ms");
                return products;
            }
            catch (Exception e)
            {
                // Wraps any failure, including errors building Product or price objects, in code
                // 5014, the code CacheDao and PaymentDao also use.
                throw new CodeException(e, 5014);
            }
        }
    }

    private static void addFlag(StringBuilder sql, List<String> args, String column, Boolean value)
    {
        if (value != null)
        {
            sql.append(" AND ").append(column).append(" = ?");
            // Flags are stored as integers, so true becomes "1" and false "0". For example,
            // firstFlag true adds "AND purchase = ?" with arg "1".
            args.add(value ? "1" : "0");
        }
    }

    /** The owner with the id, or null when it is not stored. */
    private static ProductOwner loadOwner(androidx.sqlite.db.SupportSQLiteDatabase db, int ownerId)
    {
        final Cursor c = SqlUtils.Companion.rawQuery(db, "SELECT * FROM product_owners WHERE owner_id = ?", String.valueOf(ownerId));
        try
        {
            return c.moveToFirst() ? new ProductOwner(c) : null;
        }
        finally
        {
            c.close();
        }
    }

    private static void loadPrices(androidx.sqlite.db.SupportSQLiteDatabase db, Product product)
    {
        // Each products row for the template becomes one ProductPrices, read in _id order.
        final Cursor c = SqlUtils.Companion.rawQuery(db, "SELECT * FROM products WHERE pt_id = ? ORDER BY _id", String.valueOf(product.productTypeId));
        try
        {
            while (c.moveToNext())
            {
                ProductPrices productPrices = new ProductPrices(c);
                final Cursor p = SqlUtils.Companion.rawQuery(db, "SELECT * FROM prices WHERE product_id = ? ORDER BY nr_zones", String.valueOf(productPrices.productId));
                try
                {
                    while (p.moveToNext())
                    {
                        // Prices are keyed by nr_zones and read in ascending zone count.
                        productPrices.prices.put(p.getInt(p.getColumnIndex("nr_zones")), new PriceDef(p));
                    }
                }
                finally
                {
                    // Each inner cursor is closed before the next product row is read, so at most
                    // three cursors are open at once.
                    p.close();
                }
                product.prices.put(productPrices.productId, productPrices);
            }
        }
        finally
        {
            c.close();
        }
    }
}
