/*
 * Holds one dialing-code entry (a dialing prefix, a country name and an ISO region code) and
 * round-trips it through an Android Bundle under three short keys. The ISO code is uppercased only
 * by the field constructor; the Bundle constructor stores whatever was saved and defaults each
 * missing key to an empty string.
 */
package no.calvadex.mobile.model.phone;

import android.os.Bundle;

import no.calvadex.mobile.model.BundleSerializable;
import no.calvadex.mobile.util.Locales;

public final class CountryCode implements BundleSerializable {

	/**
	 * These keys are shared by toBundle and the Bundle constructor, so renaming one stops
	 * previously saved bundles from being read back.
	 */
	static final String K_CC = "cc";
	static final String K_CN = "cn";
	static final String K_IC = "ic";

    /**
     * Note that this should be a positive number prefix by a +.
     */
    public final String countryCode;

    public final String countryName;

	final String isoCode;

	public CountryCode(String countryCode, String countryName, String isoCode) {
		this.countryCode = countryCode;
		this.countryName = countryName;
		// Uppercasing lets CountryCodes.filter compare this field directly with its uppercased
		// query code; a null isoCode throws NullPointerException here.
		this.isoCode = isoCode.toUpperCase(Locales.NO_LOCALE);
	}

	public CountryCode(Bundle bundle) {
		countryCode = bundle.getString(K_CC, "");
		countryName = bundle.getString(K_CN, "");
		isoCode = bundle.getString(K_IC, "");
	}

	public final int getDialingCode() {
		// Every "+" is removed before parsing, so "+47" gives 47; an empty or non-numeric code
		// makes Integer.parseInt throw NumberFormatException.
		String noPlus = countryCode.replace("+", "");
		return Integer.parseInt(noPlus);
	}

	@Override
	public final String toString() {
		return countryCode + " (" + countryName + ")";
	}

	@Override
	public final Bundle toBundle() {
        Bundle args = new Bundle();

        args.putString(K_CC, countryCode);
        args.putString(K_CN, countryName);
        args.putString(K_IC, isoCode);

        return args;
	}
}
