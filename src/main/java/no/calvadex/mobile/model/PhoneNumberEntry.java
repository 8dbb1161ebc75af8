/*
 * Mutable holder for a country code and a number as plain strings.
 */
package no.calvadex.mobile.model;

public final class PhoneNumberEntry {
  public String countryCode;
  public String number;
}
