/*
 * Encrypts and decrypts strings with AES in CBC mode under one key kept in the Android Keystore
 * under the alias "sam", which getOrCreateKey creates on first use. encrypt cuts the text into
 * chunks of SPLIT_LENGTH chars, encrypts each chunk with its own IV and joins the base64 pieces
 * with "]". decrypt splits on "]", takes the pieces as IV and ciphertext pairs and concatenates
 * the plaintexts. Both return an empty string for null or empty input, wrap any failure in a
 * CodeException with code 5016, and log the elapsed time in a finally block.
 */
package no.calvadex.mobile.util;

import android.os.Build;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;

import no.calvadex.mobile.error.CodeException;

public final class AesCipher {
    private static final java.lang.String TRANSFORMATION;
    private static final int SPLIT_LENGTH;
    public static final no.calvadex.mobile.util.AesCipher.Companion Companion = new Companion();
    private static final java.lang.String TAG = AesCipher.class.getName();

    public static final int getSplitLength() {
        return SPLIT_LENGTH;
    }

    public static final java.lang.String getTransformation() {
        return TRANSFORMATION;
    }

    public static final java.lang.String getTag() {
        return TAG;
    }

    static {
        // Measured in UTF-16 chars, not bytes; splitIndex may shorten a chunk by one.
        SPLIT_LENGTH = 4096;
        TRANSFORMATION = TextUtils.join("/", Arrays.asList("AES", "CBC", "PKCS7Padding"));
    }

    /** Kotlin callers reach the companion's decrypt through the class. */
    public static java.lang.String decrypt(java.lang.String value) {
        return Companion.decrypt(value);
    }

    public static final class Companion {
        // Input is split into chunks of SPLIT_LENGTH; each chunk is stored as
        // base64(iv) + "]" + base64(ciphertext), with chunks joined by "]".
        public static java.lang.String encrypt(java.lang.String value) {
            if (value == null || value.length() == 0) {
                return "";
            }
            long startTime = SystemClock.elapsedRealtime();
            try {
                StringBuilder result = new StringBuilder();
                // Example: length 10000 gives lastChunk 2 and chunks [0,4096), [4096,8192),
                // [8192,10000). An exact multiple such as 8192 also gives 2, and its last chunk is
                // empty, which still encrypts to one padded block and decrypts to nothing.
                int lastChunk = (int) Math.floor((double) value.length() / AesCipher.getSplitLength());
                for (int chunk = 0; chunk <= lastChunk; chunk++) {
                    Cipher cipher = Cipher.getInstance(AesCipher.getTransformation());
                    // A new cipher per chunk, initialised without an IV, lets the provider pick a
                    // fresh IV, which is read back with getIV.
                    cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
                    byte[] iv = cipher.getIV();
                    // This start and the previous chunk's end come from the same offset through
                    // splitIndex, so both move together and no char is lost or repeated.
                    int start = splitIndex(value, AesCipher.getSplitLength() * chunk);
                    int end = AesCipher.getSplitLength() * (chunk + 1);
                    // The last chunk is clamped to the text length, and splitIndex leaves an index
                    // equal to the length unchanged.
                    if (end > value.length()) {
                        end = value.length();
                    }
                    end = splitIndex(value, end);
                    byte[] encrypted = cipher.doFinal(value.substring(start, end).getBytes(StandardCharsets.UTF_8));
                    // NO_WRAP keeps line breaks out, and "]" never appears in base64 output, so
                    // the separator is unambiguous.
                    result.append(Base64.encodeToString(iv, Base64.NO_WRAP) + "]"
                            + Base64.encodeToString(encrypted, Base64.NO_WRAP));
                    if (chunk != lastChunk) {
                        result.append("]");
                    }
                }
                return result.toString();
            } catch (Exception e) {
                Logger.logDebug(AesCipher.getTag(), "Encryption failed. Manufacturer: " + Build.MANUFACTURER
                        + ". SPLIT_LENGTH: " + AesCipher.getSplitLength());
                throw new CodeException((Throwable) e, 5016);
            } finally {
                Logger.logDebug(AesCipher.getTag(), "Enc. done in " + (SystemClock.elapsedRealtime() - startTime)
                        + " ms (length " + value.length() + ")");
            }
        }

        public static java.lang.String decrypt(java.lang.String value) {
            if (value == null || value.length() == 0) {
                return "";
            }
            long startTime = SystemClock.elapsedRealtime();
            try {
                // Limit -1 keeps trailing empty strings, so the count reflects every separator; a
                // value built by encrypt always has an even number of pieces.
                List<java.lang.String> parts = Arrays.asList(Pattern.compile("]").split(value, -1));
                if (parts.size() % 2 != 0) {
                    // This exception, like any base64 or cipher failure below, is caught and
                    // rethrown as CodeException 5016.
                    throw new IllegalArgumentException("Failed requirement.");
                }
                StringBuilder result = new StringBuilder();
                for (int index = 0; index < parts.size(); index += 2) {
                    byte[] iv = decodeBase64(parts.get(index));
                    byte[] encrypted = decodeBase64(parts.get(index + 1));
                    Cipher cipher = Cipher.getInstance(AesCipher.getTransformation());
                    // CBC decryption needs the stored IV passed back explicitly.
                    cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new IvParameterSpec(iv));
                    byte[] decrypted = cipher.doFinal(encrypted);
                    result.append(new java.lang.String(decrypted, StandardCharsets.UTF_8));
                }
                return result.toString();
            } catch (Exception e) {
                Logger.logDebug(AesCipher.getTag(), "Decryption failed. Manufacturer: " + Build.MANUFACTURER
                        + ". SPLIT_LENGTH: " + AesCipher.getSplitLength() + " value: '" + value + "'");
                throw new CodeException((Throwable) e, 5016);
            } finally {
                Logger.logDebug(AesCipher.getTag(), "Dec. done in " + (SystemClock.elapsedRealtime() - startTime)
                        + " ms (length " + value.length() + ")");
            }
        }

        private static java.security.Key getOrCreateKey() throws IOException, InvalidAlgorithmParameterException,
                KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
                CertificateException {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android Keystore is loaded with no stream or password before any lookup.
            keyStore.load(null);
            Key key = keyStore.getKey("sam", null);
            // When the alias is missing a new key is generated, and ciphertext made under an
            // earlier key then fails to decrypt and ends in CodeException 5016.
            if (key == null) {
                KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
                // The key is limited to encrypt and decrypt with CBC and PKCS7 padding and needs
                // no user authentication, matching TRANSFORMATION.
                KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder("sam",
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes("CBC")
                        .setEncryptionPaddings("PKCS7Padding")
                        .setUserAuthenticationRequired(false)
                        .build();
                keyGenerator.init(spec);
                key = keyGenerator.generateKey();
            }
            return key;
        }

        // Moves a chunk boundary back by one so a surrogate pair is never split across chunks.
        private static int splitIndex(java.lang.String value, int index) {
            // Example: if the index falls between a high surrogate at index-1 and its low
            // surrogate, the boundary moves to index-1 so the pair stays whole in the next chunk.
            if (index > 0 && index < value.length() && Character.isHighSurrogate(value.charAt(index - 1))
                    && Character.isLowSurrogate(value.charAt(index))) {
                return index - 1;
            }
            return index;
        }

        private static byte[] decodeBase64(java.lang.String value) {
            return Base64.decode(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        }

        private Companion() {
            super();
        }
    }
}
