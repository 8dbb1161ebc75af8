/*
 * Wraps one phone number stored as an E.164 string and uses libphonenumber to build, validate and
 * format it. parse turns raw input plus a calling code into that string. Every other method
 * reparses the stored text with "NO" as the default region, which only matters when the text has
 * no leading "+". The number round-trips through a Bundle and is written into request JSON as a
 * calling code plus the remaining digits.
 */
package no.calvadex.mobile.model.phone;

import android.os.Bundle;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import no.calvadex.mobile.error.CodeException;
import no.calvadex.mobile.model.BundleSerializable;
import no.calvadex.mobile.util.Logger;

import org.json.JSONObject;

public final class PhoneNumber implements BundleSerializable {

    private static final String TAG = "PhoneNumber";

    private String numberE164;

	/**
	 * Returns null instead of throwing when parsing fails with NumberParseException, so callers must check the
	 * result.
	 */
	public static PhoneNumber parse(int countryCallingCode, String phoneNumber) {
		final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

		// The calling code picks the region used to read national input, so 47 gives "NO". For a
		// calling code with no region, libphonenumber returns "ZZ", and input without a "+" then
		// fails to parse.
		String defaultRegion = phoneUtil.getRegionCodeForCountryCode(countryCallingCode);

		try {
			final Phonenumber.PhoneNumber numberProto = phoneUtil.parse(phoneNumber, defaultRegion);
			// For example, parse(47, "912 34 567") stores "+4791234567".
			String e164Format = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
			return new PhoneNumber(e164Format);
		} catch (NumberParseException e) {
			return null;
		}
	}

	public PhoneNumber(String numberE164) {
        this.numberE164 = numberE164;
    }

	public PhoneNumber(Bundle bundle) {
		// An absent key leaves numberE164 null.
		this.numberE164 = bundle.getString("phoneNumberE164");
	}

	@Override
	public final Bundle toBundle() {
		final Bundle args = new Bundle();
		args.putString("phoneNumberE164", numberE164);
		return args;
	}

    public final boolean isValid() {
        return isValidNumber(numberE164, "NO");
    }

    private static boolean isValidNumber(final String phoneNumber, final String regionCode)
    {
        final                         PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        try
        {
            final Phonenumber.PhoneNumber numberProto = phoneUtil.parse(phoneNumber, regionCode);

            // Validity is checked against the number's own region rather than the "NO" default, so
            // a valid foreign number can pass.
            final String            regionCodeOfTheNumber = phoneUtil.getRegionCodeForNumber(numberProto);
            final int               countryCode = numberProto.getCountryCode();
            // "001" is the region code of non-geographic numbers
            boolean                 valid = phoneUtil.isValidNumberForRegion(numberProto, regionCodeOfTheNumber);

            if (!valid) {
                return false;
            }

            final String typeRegionCode = phoneUtil.getRegionCodeForNumber(numberProto);
            final PhoneNumberUtil.PhoneNumberType type = phoneUtil.getNumberType(numberProto);

            // Other checks, accepted by default:
            switch (type) {
                // Only these four types are rejected; mobile, fixed-line-or-mobile and any other
                // type fall through and are accepted.
                case UAN:
                case FIXED_LINE:
                case PREMIUM_RATE:
                case TOLL_FREE:
                    return false;
            }

            return true;
        } catch (final NumberParseException phoneUtilException)
        {
            // Unparseable input counts as invalid rather than throwing.
            return false;
        }
    }

	public final String formatInternational() {
		final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		try {
			final Phonenumber.PhoneNumber phone = phoneUtil.parse(numberE164, "NO");
			// For example, "+4791234567" becomes "+47 912 34 567". On a parse failure the method
			// logs and returns the raw stored text instead.
			return phoneUtil.format(phone, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
		} catch (NumberParseException e) {
			Logger.logThrowable(TAG, "Parsing " + numberE164 + " failed", e);
			return numberE164;
		}
	}

	/**
	 * This returns the calling code with a "+", such as "+47", or null when parsing fails;
	 * addToJson relies on that null.
	 */
	public final String getCountryCode() {
		try {
			final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
			final Phonenumber.PhoneNumber phone = phoneUtil.parse(numberE164, "NO");
			return "+" + phone.getCountryCode();
		} catch (NumberParseException e) {
			Logger.logThrowable(TAG, "Parsing " + numberE164 + " failed", e);
			return null;
		}
	}


	/** The settings row's text for the number: the international format. */
	public final String toDisplayString() {
		return formatInternational();
	}

	public final String formatNational() {
		final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		try {
			final Phonenumber.PhoneNumber phone = phoneUtil.parse(numberE164, "NO");
			// The same example number comes out as "912 34 567".
			return phoneUtil.format(phone, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
		} catch (NumberParseException e) {
			Logger.logThrowable(TAG, "Parsing " + numberE164 + " failed", e);
			return numberE164;
		}
	}

    @Override
    public final String toString() {
        return "PhoneNumber{" +
                "numberE164='" + numberE164 + '\'' +
                '}';
    }

    public final void addToJson(JSONObject json) {
		final String countryCode = getCountryCode();

		// A number that cannot be parsed is reported as CodeException 5020 before any JSON is
		// written.
		if (countryCode == null) {
			throw new CodeException(new IllegalStateException("CountryCode cannot be null"), 5020);
		}

        try {
            json.put("MobilePhoneNumberCountryCode", countryCode);
            // Removing the calling-code text splits "+4791234567" into "+47" and "91234567". A
            // JSONException from put also becomes CodeException 5020.
            json.put("MobilePhoneNumber", this.numberE164.replace(countryCode, ""));
        } catch (Exception e) {
            throw new CodeException(e, 5020);
        }
    }

	@Override
	public final boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		if (!(o instanceof PhoneNumber)) {
			return false;
		}

		PhoneNumber that = (PhoneNumber) o;
		// Equality and hashCode both use the stored E.164 string, so inputs typed differently but
		// parsed to the same number are equal.
		return numberE164.equals(that.numberE164);
	}

	@Override
	public final int hashCode() {
		return numberE164.hashCode();
	}
}
