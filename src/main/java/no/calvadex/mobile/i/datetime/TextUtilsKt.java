/*
 * String helpers: an MD5 hex digest, first-letter capitalization using Locales.NO_LOCALE, and
 * parsing a decimal count of seconds into milliseconds with a fallback value. The functions are
 * independent; parseMillisOrNow only supplies the current clock as the fallback for parseMillis.
 */
package no.calvadex.mobile.i.datetime;

import java.security.MessageDigest;
import java.util.Locale;

import no.calvadex.mobile.util.Locales;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class TextUtilsKt {
    /**
     * Hashes the UTF-8 bytes and returns 32 lowercase hex characters, two per digest byte; any
     * exception yields the string "1" instead.
     */
    public static final String md5(String $this$md5) {
        Intrinsics.checkNotNullParameter($this$md5, "<this>");

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bytes = $this$md5.getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");
            md.update(bytes);
            byte[] digest = md.digest();
            StringBuilder hexString = new StringBuilder();

            for (int i = 0; i < digest.length; ++i) {
                // Masking with 255 turns the signed byte into 0 to 255, so -1 becomes 255 and
                // "ff". toHexString drops leading zeros, so 10 gives "a" and the loop below pads
                // it to "0a".
                String hashHex = Integer.toHexString(digest[i] & 255);

                while (hashHex.length() < 2) {
                    hashHex = Intrinsics.stringPlus("0", hashHex);
                }

                hexString.append(hashHex);
            }

            String result = hexString.toString();
            Intrinsics.checkNotNullExpressionValue(result, "hexString.toString()");
            return result;
        } catch (Exception e) {
            return "1";
        }
    }

    /**
     * Upper-cases the first character and lower-cases the rest with the Norwegian locale, so
     * "oSLO" becomes "Oslo". A one-character string goes through String.toUpperCase and may grow,
     * as "ß" becomes "SS".
     */
    public static final String capitalize(String text) {
        Intrinsics.checkNotNullParameter(text, "<this>");
        if (text.length() == 0) {
            return "";
        } else if (text.length() == 1) {
            Locale locale = Locales.NO_LOCALE;
            Intrinsics.checkNotNullExpressionValue(locale, "NORWEGIAN_LOCALE");
            String upper = text.toUpperCase(locale);
            Intrinsics.checkNotNullExpressionValue(upper, "this as java.lang.String).toUpperCase(locale)");
            return upper;
        } else {
            char first = Character.toUpperCase(text.charAt(0));
            String rest = text.substring(1, text.length());
            Intrinsics.checkNotNullExpressionValue(rest, "this as java.lang.String\u2026ing(startIndex, endIndex)");
            Locale locale = Locales.NO_LOCALE;
            Intrinsics.checkNotNullExpressionValue(locale, "NORWEGIAN_LOCALE");
            String lowerRest = rest.toLowerCase(locale);
            Intrinsics.checkNotNullExpressionValue(lowerRest, "this as java.lang.String).toLowerCase(locale)");
            return first + lowerRest;
        }
    }

    /**
     * Lower-cases only the first character and keeps the rest as is, so "OSLO" becomes "oSLO".
     */
    public static final String decapitalize(String text) {
        Intrinsics.checkNotNullParameter(text, "<this>");
        if (text.length() == 0) {
            return "";
        } else if (text.length() == 1) {
            Locale locale = Locales.NO_LOCALE;
            Intrinsics.checkNotNullExpressionValue(locale, "NORWEGIAN_LOCALE");
            String lower = text.toLowerCase(locale);
            Intrinsics.checkNotNullExpressionValue(lower, "this as java.lang.String).toLowerCase(locale)");
            return lower;
        } else {
            char first = Character.toLowerCase(text.charAt(0));
            String rest = text.substring(1, text.length());
            Intrinsics.checkNotNullExpressionValue(rest, "this as java.lang.String\u2026ing(startIndex, endIndex)");
            return first + rest;
        }
    }

    /**
     * Reads text as a whole number of seconds and returns milliseconds: "90" gives 90000, while
     * null, "abc" or "1.5" give the fallback. Values above Long.MAX_VALUE / 1000 wrap around in
     * the multiplication.
     */
    public static final long parseMillis(String text, long timeStampMillisIfNull) {
        Long seconds = text != null ? StringsKt.toLongOrNull(text) : null;
        return seconds == null ? timeStampMillisIfNull : seconds * (long)1000;
    }

    public static long parseMillisOrNow(String text) {
        return parseMillis(text, System.currentTimeMillis());
    }
}
