/*
 * Cached fare limit data. setJson parses the minimum, maximum and interval from the cached JSON,
 * and a Bundle constructor restores them. stepCount gives the number of whole intervals between
 * the two limits.
 */
package no.calvadex.mobile.model;

import android.content.Context;
import android.os.Bundle;

import no.calvadex.mobile.error.EndpointException;
import no.calvadex.mobile.model.cache.CachedData;
import no.calvadex.mobile.model.cache.JsonCachedData;

import org.json.JSONObject;

public final class FareLimit extends JsonCachedData {

  public int minLimit;

  public int maxLimit;

  public int interval;

  public FareLimit(Context context, CachedData.DataType fareLimit) {
    super(context, fareLimit);
  }

  @Override
  public final void setJson(String json) {
    // The parent's setJson runs before parsing, so it has already handled the JSON even when
    // parsing below fails.
    super.setJson(json);
    try {
      JSONObject j = new JSONObject(json);

      minLimit = j.getInt("MinLimit");
      maxLimit = j.getInt("MaxLimit");
      interval = j.getInt("Interval");
    } catch (Exception e) {
      // Any failure, including a missing key or malformed JSON, becomes an EndpointException with
      // code 5013 and the FARE_LIMIT endpoint.
      throw new EndpointException((Throwable) e, 5013, CachedData.DataType.FARE_LIMIT.endpoint);
    }
  }

  public FareLimit(Context context, Bundle inst) {
    super(context, inst);
    // Bundle getInt gives 0 for a missing key.
    interval = inst.getInt("interval");
    maxLimit = inst.getInt("max");
    minLimit = inst.getInt("min");
  }

  public final int stepCount() {
    try {
      // Uses integer division, so min 100, max 500 and interval 30 give 13. An interval of 0
      // throws ArithmeticException, and the method returns 1.
      return (maxLimit - minLimit) / interval;
    } catch (ArithmeticException e) {
      return 1;
    }
  }

  @Override
  public final Bundle toBundle() {
    Bundle bundle = super.toBundle();
    bundle.putInt("interval", interval);
    bundle.putInt("max", maxLimit);
    bundle.putInt("min", minLimit);

    return bundle;
  }
}
