/*
 * Holds a zone selection that ZoneLabels turns into text: the zone type, the from, via and to
 * zones, optional zone names, the join style, the zone count, an all-zones flag and a custom
 * label. It round-trips through an Android Bundle under the keys "1" to "9". appendWhere turns its
 * set fields into SQL conditions with bound parameters. numberOfZones and showCount are the only
 * mutable fields, and updateZones changes them together.
 */
package no.calvadex.mobile.model.validity;

import android.os.Bundle;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import no.calvadex.mobile.model.BundleSerializable;
import no.calvadex.mobile.model.ticket2.ZoneType;

public final class ZoneSelection implements BundleSerializable {
  final ZoneType zoneType;
  public final String fromZone;

  public final String viaZone;

  public final String toZone;
  final String[] zoneNames;
  // Whether two zones are joined with "and" instead of "-"
  final boolean useAnd;
  // The number of zones selected
  public int numberOfZones;
  // Whether this selection stands for all of the product's zones
  public boolean showCount;
  // A custom label that replaces the generated zone text when set
  final String customLabel;

  public ZoneSelection(ZoneType zoneType, String fromZone, String viaZone, String toZone,
      String[] zoneNames, boolean useAnd, int numberOfZones, boolean showCustom, String customLabel) {
    this.zoneType = zoneType;
    this.fromZone = fromZone;
    this.viaZone = viaZone;
    this.toZone = toZone;
    this.zoneNames = zoneNames;
    this.useAnd = useAnd;
    this.numberOfZones = numberOfZones;
    // The showCustom argument is stored as showCount, the flag that ZoneLabels reads when showAll
    // is false.
    this.showCount = showCustom;
    this.customLabel = customLabel;
  }

  public ZoneSelection(Bundle bundle) {
    ZoneType.ZoneTypeFactory zoneTypeFactory = ZoneType.Companion;
    ZoneType zoneType = ZoneType.ZoneTypeFactory.fromCode(bundle.getInt("1"));
    // A Bundle whose type code resolves to UNKNOWN is rejected, so every instance has a concrete
    // zone type.
    if (zoneType == ZoneType.UNKNOWN) {
      throw new IllegalArgumentException("Missing zone type");
    }
    this.zoneType = zoneType;
    // Absent strings default to empty, which appendWhere and ZoneLabels treat as unset. zoneNames
    // stays null when its key is absent.
    this.fromZone = bundle.getString("2", "");
    this.viaZone = bundle.getString("3", "");
    this.toZone = bundle.getString("4", "");
    this.useAnd = bundle.getBoolean("5");
    this.numberOfZones = bundle.getInt("6");
    this.showCount = bundle.getBoolean("7");
    this.zoneNames = bundle.getStringArray("8");
    this.customLabel = bundle.getString("9", "");
  }

  @Override
  public final Bundle toBundle() {
    Bundle bundle = new Bundle();
    // These keys must stay in step with the Bundle constructor, or a round trip will mix up the
    // fields.
    bundle.putInt("1", this.zoneType.code);
    bundle.putString("2", this.fromZone);
    bundle.putString("3", this.viaZone);
    bundle.putString("4", this.toZone);
    bundle.putBoolean("5", this.useAnd);
    bundle.putInt("6", this.numberOfZones);
    bundle.putBoolean("7", this.showCount);
    bundle.putStringArray("8", this.zoneNames);
    bundle.putString("9", this.customLabel);
    return bundle;
  }

  public final void updateZones(int numberOfZones, boolean showCount) {
    this.numberOfZones = numberOfZones;
    this.showCount = showCount;
  }

  /**
   * Appends an " AND column = ?" condition to the given query for each set field of this
   * selection, and adds the according values to the parameter list.
   */
  public final void appendWhere(StringBuilder builder, List<String> listOfParams) {
    // fromZone, viaZone and toZone must be non-null here, and an empty one adds no condition. For
    // example, from "A", to "C" and 3 zones append " AND from_zone = ? AND to_zone = ? AND
    // number_of_zones = ?" and add the params [A, C, 3].
    if (!fromZone.isEmpty()) {
      builder.append(" AND from_zone = ?");
      listOfParams.add(fromZone);
    }

    if (!viaZone.isEmpty()) {
      builder.append(" AND via_zone = ?");
      listOfParams.add(viaZone);
    }

    if (!toZone.isEmpty()) {
      builder.append(" AND to_zone = ?");
      listOfParams.add(toZone);
    }

    // A count of zero or less counts as unset and adds no condition.
    if (numberOfZones > 0) {
      builder.append(" AND number_of_zones = ?");
      listOfParams.add(String.valueOf(numberOfZones));
    }
  }

  @Override
  public final boolean equals(Object other) {
    if (this == other) {
      return true;
    } else {
      if (other != null && getClass() == other.getClass()) {
        ZoneSelection o = (ZoneSelection)other;
        // customLabel is not compared, so two selections that differ only in their custom label
        // are equal, and hashCode leaves it out to match.
        return this.useAnd == o.useAnd && this.numberOfZones == o.numberOfZones &&
            this.showCount == o.showCount && zoneType == o.zoneType &&
            Objects.equals(fromZone, o.fromZone) && Objects.equals(viaZone, o.viaZone) &&
            Objects.equals(toZone, o.toZone) && Arrays.equals(zoneNames, o.zoneNames);
      } else {
        return false;
      }
    }
  }

  @Override
  public final int hashCode() {
    // The scalar fields are hashed together, and then the array's content hash is mixed in, so
    // arrays that are equal under Arrays.equals hash alike.
    return Objects.hash(new Object[]{zoneType, fromZone, viaZone, toZone, useAnd,
        numberOfZones, showCount}) * 31 + Arrays.hashCode(zoneNames);
  }

}
