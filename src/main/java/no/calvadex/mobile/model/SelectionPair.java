/*
 * Pairs a journey request with chosen actions data in two mutable public fields, with a getter for
 * the actions data.
 */
package no.calvadex.mobile.model;

import no.calvadex.mobile.model.cache.data.products.ActionsData;

public final class SelectionPair
{
  public JourneyRequest request;
  public ActionsData product;
  
  public SelectionPair(JourneyRequest request, ActionsData product)
  {
    this.request = request;
    this.product = product;
  }

  /** The third-party launcher's name for product. */
  public ActionsData getActionsData()
  {
    return product;
  }
}
