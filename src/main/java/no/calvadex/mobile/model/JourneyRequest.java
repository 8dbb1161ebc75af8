/*
 * Holds a journey query of origin and destination zones, an optional via string and an optional
 * start time, and round-trips it through an Android Bundle. toBundle writes keys "f", "to", "v"
 * and "ti", leaving out the last two when null, and the Bundle constructor reads them back with
 * absent keys restored as null.
 */
package no.calvadex.mobile.model;

import android.os.Bundle;

import no.calvadex.mobile.model.zone.StopZone;

public final class JourneyRequest implements BundleSerializable
{
  public final StopZone from;
  public final String via;
  public final StopZone to;
  public Long time;
  
  public JourneyRequest(StopZone from, StopZone to, String via)
  {
    this.from = from;
    this.to = to;
    this.via = via;
  }
  
  public JourneyRequest(Bundle bundle)
  {
    from = new StopZone(bundle.getBundle("f"));
    to = new StopZone(bundle.getBundle("to"));
    via = bundle.containsKey("v") ? bundle.getString("v") : null;
    // Checking containsKey keeps an unset time null, where getLong alone would give 0.
    time = bundle.containsKey("ti") ? Long.valueOf(bundle.getLong("ti")) : null;
  }
  
  @Override
  public final Bundle toBundle()
  {
    Bundle localBundle = new Bundle();
    localBundle.putBundle("f", from.toBundle());
    localBundle.putBundle("to", to.toBundle());
    if (via != null) {
      localBundle.putString("v", via);
    }
    if (time != null) {
      localBundle.putLong("ti", time.longValue());
    }
    return localBundle;
  }

  /** The third-party launcher's name for time (start time in ms). */
  public Long getTimeMs()
  {
    return time;
  }

  public void setTimeMs(Long timeMs)
  {
    time = timeMs;
  }
}
