/*
 * Parses a cached JSON payload into CountryCode entries sorted by name, then answers search
 * filters and exact lookups over them. setJson must run before filter or findByCode, because both
 * iterate countryCodes, which is null until then. filter ranks matching entries into three groups
 * and returns them in one ItemList, together with the size of the leading priority group.
 */
package no.calvadex.mobile.model.phone;

import android.content.Context;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import no.calvadex.mobile.error.EndpointException;
import no.calvadex.mobile.model.ItemList;
import no.calvadex.mobile.model.cache.CachedData;
import no.calvadex.mobile.model.cache.JsonCachedData;
import no.calvadex.mobile.util.Locales;
import no.calvadex.mobile.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CountryCodes extends JsonCachedData {

	public List<CountryCode> countryCodes;

	public CountryCodes(final Context context, CachedData.DataType dataType) {
		super(context, dataType);
	}

	/**
	 * Each entry in "Codes" needs Code, Name and Iso. Any parse failure becomes an
	 * EndpointException 5013 that names the REGISTER_PHONE_COUNTRY_CODES endpoint.
	 */
	@Override
	public final void setJson(String json) {
		super.setJson(json);
		try {
			final JSONObject data = new JSONObject(json);
			final JSONArray codes = data.getJSONArray("Codes");

			// A new list replaces any earlier one and is sized to the JSON array.
			countryCodes = new ArrayList<>(codes.length());
			for (int i = 0; i < codes.length(); ++i) {
				final JSONObject code = codes.getJSONObject(i);
				String cc = code.getString("Code");
				String name = code.getString("Name");
				String iso = code.getString("Iso");
				countryCodes.add(new CountryCode(cc, name, iso));
			}

			// The case-insensitive name order set here is also the order within each filter group,
			// because filter keeps iteration order when it appends.
			Collections.sort(countryCodes, (t1, t2) -> compareByName(t1, t2));
		} catch (Exception e) {
			throw new EndpointException(e, 5013, CachedData.DataType.REGISTER_PHONE_COUNTRY_CODES.endpoint);
		}
	}

	private static int compareByName(CountryCode t1, CountryCode t2) {
		return t1.countryName.compareToIgnoreCase(t2.countryName);
	}

	public final ItemList filter(CharSequence countries, String countryCode) {
		final long start = SystemClock.elapsedRealtime();
		// A null query becomes "", which every name contains. A null ISO code never equals any
		// entry's isoCode, so no entry gets the ISO priority.
		final String uCountries = countries == null ? "" : countries.toString().toUpperCase(Locales.NO_LOCALE);
		final String uCountryCode = countryCode == null ? null : countryCode.toUpperCase(Locales.NO_LOCALE);

		List<CountryCode> precedentCountries = new ArrayList<>();
		List<CountryCode> startsWithCountries = new ArrayList<>();
		List<CountryCode> containsCountries = new ArrayList<>();
		// This counts the dialing-code-47 matches so far and serves as the insert index that keeps
		// them in sorted order at the front.
		int dialing47Count = 0;

		for (CountryCode cc : this.countryCodes) {
			final String uCountryName = cc.countryName.toUpperCase(Locales.NO_LOCALE);
			final int cn = cc.getDialingCode();

			// Each entry lands in at most one group, checked in this order. For example, with
			// query "" and code "SE", Norway (47) goes first, Sweden goes second, every other name
			// goes to startsWith, and contains stays empty. getDialingCode is parsed for every
			// entry, so a non-numeric code throws here.
			if (uCountryName.contains(uCountries) && cn == 47) {
				// Inserting after earlier 47 matches puts it ahead of any ISO match added earlier.
				precedentCountries.add(dialing47Count++, cc);
			} else if (uCountryName.contains(uCountries) && cc.isoCode.equals(uCountryCode)) {
				precedentCountries.add(cc);
			} else if (uCountryName.startsWith(uCountries)) {
				startsWithCountries.add(cc);
			} else if (uCountryName.contains(uCountries)) {
				containsCountries.add(cc);
			}
		}

		// The concatenation order gives the ranking: priority entries first, then prefix matches,
		// then matches that only contain the query.
		final List<CountryCode> filteredCountries = new ArrayList<>();
		filteredCountries.addAll(precedentCountries);
		filteredCountries.addAll(startsWithCountries);
		filteredCountries.addAll(containsCountries);

		Logger.logInfo("RegPhone", "Filtered country codes in " + (SystemClock.elapsedRealtime() - start) + "ms");
		// The second argument tells the ItemList how many leading entries are priority matches.
		return new ItemList(filteredCountries, precedentCountries.size());
	}

	/**
	 * This matches the exact stored text including the "+", so "47" does not find "+47". It
	 * returns the first match, or null when nothing matches.
	 */
	public final CountryCode findByCode(String countryCode) {
		for (CountryCode countryCodeEntry : countryCodes) {
			if (countryCodeEntry.countryCode.equals(countryCode)) {
				return countryCodeEntry;
			}
		}

		return null;
	}
}
