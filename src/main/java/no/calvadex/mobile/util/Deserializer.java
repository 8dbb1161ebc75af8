/*
 * Turns a letter-encoded string back into a Java object by mapping character pairs to bytes and
 * reading those bytes with ObjectInputStream.
 */
package no.calvadex.mobile.util;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;

public final class Deserializer {
    public static Object deserialize(String string) throws Exception {
        // Null or empty input yields null rather than an exception.
        if (string == null || string.length() == 0) {
            return null;
        }
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(hexToBytes(string));
            ObjectInputStream ois = new ObjectInputStream(bais);
            return ois.readObject();
        } catch (Exception e) {
            // Any failure, including an odd-length input that makes hexToBytes read past the end,
            // is rethrown as a plain Exception with the cause attached.
            throw new Exception("Deserialization error: " + e.getMessage(), e);
        }
    }

    // Each byte is encoded as two characters, each holding a nibble offset from 'a'.
    private static byte[] hexToBytes(String str) {
        byte[] retbuf = new byte[str.length() / 2];

        for (int i = 0; i < str.length(); i = i + 2) {
            // Example: "bc" gives (1 << 4) + 2 = 18.
            retbuf[i / 2] = (byte) ((str.charAt(i) - 'a') << 4);
            retbuf[i / 2] += ((str.charAt(i + 1) - 'a'));
        }
        return retbuf;
    }
}
