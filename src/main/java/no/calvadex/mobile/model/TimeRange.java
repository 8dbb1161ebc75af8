/*
 * Describes a daily span from fromHour:fromMin to toHour:toMin with value equality over the four
 * numbers; the purchase-window timepoint code reads both ends as inclusive. Companion.parse builds
 * one from two strings, and the key constants and their getters expose the short names "fh", "fm",
 * "th" and "tm" for the four fields.
 */
package no.calvadex.mobile.model;

import kotlin.text.StringsKt;

import java.util.List;

public final class TimeRange
{
  public static final Companion companion = new Companion((byte)0);
  public static final String TAG = TimeRange.class.getName();
  static final String keyFromHour = "fh";
  static final String keyFromMin = "fm";
  static final String keyToHour = "th";
  static final String keyToMin = "tm";
  /**
   * Read directly by same-package code; for a span 08:45–10:10 the values are 8, 45, 10 and 10.
   */
  final int fromHour;
  final int fromMin;
  final int toHour;
  final int toMin;
  
  public TimeRange(int fromHour, int fromMin, int toHour, int toMin)
  {
    this.fromHour = fromHour;
    this.fromMin = fromMin;
    this.toHour = toHour;
    this.toMin = toMin;
  }
  
  public static final String getKeyFromHour()
  {
    return keyFromHour;
  }
  
  public static final String getKeyFromMin()
  {
    return keyFromMin;
  }
  
  public static final String getKeyToHour()
  {
    return keyToHour;
  }
  
  public static final String getKeyToMin()
  {
    return keyToMin;
  }
  
  @Override
  public final boolean equals(Object o)
  {
    if (this == o) {
      return true;
    }
    if (!(o instanceof TimeRange)) {
      return false;
    }
    TimeRange other = (TimeRange)o;
    if (fromHour != other.fromHour) {
      return false;
    }
    if (fromMin != other.fromMin) {
      return false;
    }
    if (toHour != other.toHour) {
      return false;
    }
    return toMin == other.toMin;
  }
  
  @Override
  public final int hashCode()
  {
    // Uses the same 31-multiplier scheme over all four fields that equals compares, so equal
    // ranges hash alike.
    return ((fromHour * 31 + fromMin) * 31 + toHour) * 31 + toMin;
  }
  
  @Override
  public final String toString()
  {
    return "TimeRange(fromHour=" + fromHour + ", fromMin=" + fromMin + ", toHour=" + toHour + ", toMin=" + toMin + ")";
  }
  
  public static final class Companion
  {
    private Companion() {}
    
    // Parses "HH:mm" start and end strings.
    public static TimeRange parse(String from, String to)
    {
      // Splits on colons and uses the first two parts, e.g. "08:45" and "10:10" give TimeRange(8,
      // 45, 10, 10); a missing colon makes get(1) throw, and non-digits make parseInt throw
      // NumberFormatException.
      List fromParts = StringsKt.split((CharSequence)from, new String[] { ":" }, false, 0);
      List toParts = StringsKt.split((CharSequence)to, new String[] { ":" }, false, 0);
      return new TimeRange(Integer.parseInt((String)fromParts.get(0)), Integer.parseInt((String)fromParts.get(1)), Integer.parseInt((String)toParts.get(0)), Integer.parseInt((String)toParts.get(1)));
    }
    
    public Companion(byte marker)
    {
      this();
    }
  }
}
