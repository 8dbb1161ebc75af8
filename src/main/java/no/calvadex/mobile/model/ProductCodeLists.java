/*
 * Joins integer ids from two lists into character sequences with JoinKt.joinInts, each in list
 * order: product type ids from the products and action ids from the action definitions.
 */
package no.calvadex.mobile.model;

import java.util.List;

import no.calvadex.mobile.model.cache.data.products.ActionDef;
import no.calvadex.mobile.model.cache.data.products.Product;
import no.calvadex.mobile.util.JoinKt;

public final class ProductCodeLists
{
  private final List<Product> products;
  private final List<ActionDef> productRefs;
  
  public ProductCodeLists(List<Product> products, List<ActionDef> productRefs)
  {
    this.products = products;
    this.productRefs = productRefs;
  }
  
  public final CharSequence getProductCodes()
  {
    // An empty list gives a zero-length int array, which is passed to joinInts as is.
    int size = products.size();
    int[] codes = new int[size];
    for (int i = 0; i < size; i++) {
      codes[i] = products.get(i).productTypeId;
    }
    return JoinKt.joinInts(codes);
  }
  
  public final CharSequence getProductIds()
  {
    int size = productRefs.size();
    int[] ids = new int[size];
    for (int i = 0; i < size; i++) {
      ids[i] = productRefs.get(i).actionId;
    }
    return JoinKt.joinInts(ids);
  }
}
