/*
 * Parses cached JSON into notification product groups keyed by product type id and keeps each
 * group's stored notification minutes among that group's offered choices. setJson fills a
 * LinkedHashMap that stores a group under each of its PtID values, so one group can sit under
 * several keys, and getGroups drops those repeats in first-seen order. The map is assigned only in
 * setJson, so it must have run before getGroup, getGroups or getEnabledProductTypeIds.
 */
package no.calvadex.mobile.model;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.calvadex.mobile.error.EndpointException;
import no.calvadex.mobile.model.cache.CachedData;
import no.calvadex.mobile.model.cache.JsonCachedData;
import no.calvadex.mobile.cloudbackup.TicketNotificationPreferences;
import no.calvadex.mobile.util.ArrayUtils;
import no.calvadex.mobile.util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProductGroupCache
  extends JsonCachedData
{
  /**
   * A group object is shared by every product type id it lists; a later group listing the same id
   * replaces the earlier mapping.
   */
  private Map<Integer, ProductGroup> groups;
  
  public ProductGroupCache(Context context, CachedData.DataType dataType)
  {
    super(context, dataType);
  }
  
  public ProductGroupCache(Context context, Bundle bundle)
  {
    super(context, bundle);
    // Parses the inherited json field so the groups map is built for this instance.
    setJson(json);
  }
  
  // Resets the stored notification minutes to the group default when they are no longer offered.
  private void syncGroups()
  {
    for (ProductGroup group : getGroups())
    {
      int minutes = TicketNotificationPreferences.getTicketNotificationMinutes(context, group);
      if (!ArrayUtils.containsInt(group.minutes, minutes)) {
        TicketNotificationPreferences.setTicketNotificationMinutes(context, group.defaultNotificationMinutes, group);
      }
    }
  }
  
  public final ProductGroup getGroup(int productTypeId)
  {
    return groups.get(productTypeId);
  }
  
  public final ArrayList<Integer> getEnabledProductTypeIds(Context context)
  {
    ArrayList<Integer> ids = new ArrayList<>();
    for (Map.Entry<Integer, ProductGroup> entry : groups.entrySet())
    {
      // Enabled state is read from notification preferences per group, using the context passed to
      // this method.
      if (TicketNotificationPreferences.isTicketNotificationEnabled(context, entry.getValue()))
      {
        int[] productTypeIds = entry.getValue().offerNumbers;
        for (int id : productTypeIds) {
          ids.add(Integer.valueOf(id));
        }
      }
    }
    return ids;
  }
  
  public final List<ProductGroup> getGroups()
  {
    // A LinkedHashSet drops the repeats left by multi-key storage while keeping first-insertion
    // order.
    Set<ProductGroup> unique = new LinkedHashSet<>();
    for (Map.Entry<Integer, ProductGroup> entry : groups.entrySet()) {
      unique.add(entry.getValue());
    }
    return new ArrayList<>(unique);
  }
  
  @Override
  public final void setJson(String json)
  {
    super.setJson(json);
    try
    {
      // A fresh map is created on each call, so groups from an earlier json do not linger.
      groups = new LinkedHashMap<>();
      JSONArray groupArray = new JSONObject(json).getJSONArray("Groups");
      int length = groupArray.length();
      for (int i = 0; i < length; i++)
      {
        JSONObject groupObject = groupArray.getJSONObject(i);
        int[] productTypeIds = JsonUtils.toIntArray(groupObject.getJSONArray("PtID"));
        int defaultMinutes = groupObject.getInt("Default");
        int[] minutes = JsonUtils.toIntArray(groupObject.getJSONArray("Minutes"));
        String name = groupObject.getString("Name");
        boolean defaultEnabled = groupObject.getBoolean("DefaultEnabled");
        ProductGroup group = new ProductGroup(name, productTypeIds, minutes, defaultMinutes, defaultEnabled);
        for (int productTypeId : productTypeIds) {
          groups.put(productTypeId, group);
        }
      }
    }
    catch (Exception e)
    {
      // Any parse failure, such as a missing key or wrong type, becomes an EndpointException for
      // the ticket-notification endpoint, and syncGroups is then not reached.
      throw new EndpointException(e, 5013, CachedData.DataType.TICKET_NOTIFICATION_ALTERNATIVES.endpoint);
    }
    // Runs after parsing so stored minutes are checked against the new groups.
    syncGroups();
  }
}
