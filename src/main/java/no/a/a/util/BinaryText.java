package no.a.a.util;

import no.a.a.service.NodException;

/**
 * Hex text codec for byte arrays carried in NOD XML (APDU frames and responses, byteArray
 * property values).
 * <p>
 * Bytes are written as two uppercase hex digits each, with no separators, the same form
 * NodContext.toXml uses for its byteArray values. Reading accepts either case.
 */
public final class BinaryText {

  private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

  /**
   * Bytes to hex text. For example, {0x90, (byte) 0xAF} gives "90AF".
   */
  public static String convert(final byte[] bytes) {
    final StringBuilder s = new StringBuilder(bytes.length * 2);
    for (final byte b : bytes) {
      s.append(DIGITS[(b >> 4) & 0x0f]).append(DIGITS[b & 0x0f]);
    }
    return s.toString();
  }

  /**
   * Hex text to bytes. Surrounding whitespace is ignored, so "90af" and " 90AF\n" both give
   * {0x90, (byte) 0xAF}.
   *
   * @throws NodException with status 400 on an odd number of digits or a non-hex character.
   */
  public static byte[] convert(final String text) {
    final String hex = text.trim();
    if (hex.length() % 2 != 0) {
      throw new NodException(400, "Illegal hex text " + text, null);
    }
    final byte[] bytes = new byte[hex.length() / 2];
    for (int i = 0; i < bytes.length; i++) {
      final int high = Character.digit(hex.charAt(2 * i), 16);
      final int low = Character.digit(hex.charAt(2 * i + 1), 16);
      if (high < 0 || low < 0) {
        throw new NodException(400, "Illegal hex text " + text, null);
      }
      bytes[i] = (byte) ((high << 4) | low);
    }
    return bytes;
  }

  /**
   * Same as {@link #convert(String)}.
   */
  public static byte[] decode(final String text) {
    return convert(text);
  }

  /**
   * Bytes as readable hex for messages: uppercase pairs separated by a space, e.g. "D1 D2 91 00".
   */
  public static String format(final byte[] bytes) {
    final StringBuilder s = new StringBuilder(bytes.length * 3);
    for (int i = 0; i < bytes.length; i++) {
      if (i > 0) {
        s.append(' ');
      }
      s.append(DIGITS[(bytes[i] >> 4) & 0x0f]).append(DIGITS[bytes[i] & 0x0f]);
    }
    return s.toString();
  }
}
