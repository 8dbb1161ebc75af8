/*
 * Names how a ticket's zones are given: unknown, by radius, or zone to zone. The factory resolves
 * either a numeric code or a JSON string, and both paths fall back to UNKNOWN for anything they do
 * not match.
 */
package no.calvadex.mobile.model.ticket2;

import kotlin.jvm.internal.Intrinsics;

public enum ZoneType {
  UNKNOWN(0),
  RADIUS(1),
  ZONE_TO_ZONE(2);

  public final int code;

  public static final ZoneTypeFactory Companion = new ZoneTypeFactory();

  ZoneType(int code) {
    this.code = code;
  }

  public static final class ZoneTypeFactory {
    private ZoneTypeFactory() {
    }

    /**
     * For example, 2 gives ZONE_TO_ZONE and 7 gives UNKNOWN.
     */
    public static ZoneType fromCode(int code) {
      for (int i = 0, count = ZoneType.values().length; i < count; ++i) {
        ZoneType zoneType = ZoneType.values()[i];
        if (code == zoneType.code) {
          return zoneType;
        }
      }
      return UNKNOWN;
    }

    public static ZoneType fromJsonValue(
        String jsonValue) {
      // A null value throws; matching is exact and case-sensitive, so "radius" gives UNKNOWN.
      Intrinsics.checkNotNullParameter(jsonValue, "jsonValue");

      if (Intrinsics.areEqual((Object) jsonValue, (Object) "Radius")) {
        return RADIUS;
      } else if (Intrinsics.areEqual((Object) jsonValue, (Object) "ZoneToZone")) {
        return ZONE_TO_ZONE;
      }

      return UNKNOWN;
    }
  }
}
