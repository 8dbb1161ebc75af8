package no.a.a.util;

/**
 * Decodes a 10-character base 36 code into an index.
 * <p>
 * The code is split into two 5-character base 36 halves, which are run
 * through four rounds of a Feistel network modulo 36^5 using the round
 * function {@link #f(int)}.
 */
public final class ChecksumCodec {

  /**
   * Round function: offset, then four linear congruential steps modulo 36^5.
   */
  private static int f(final int ix) {
    // 36^5, the range of one five-digit base 36 half.
    final int MOD = 60466176;
    int rxx = ix;
    rxx = (ix + 84735) % MOD;
    for (int i = 4; i > 0; i--) {
      // For rxx in 0..MOD-1, the largest value is 13*(MOD-1)+1361423303 = 2147483578, just under
      // Integer.MAX_VALUE.
      rxx = (13 * rxx + 1361423303) % MOD;
    }
    return rxx;
  }

  /**
   * Decode a 10-char code to an int.
   * 
   * @param encoded text whose first 10 characters are base 36 digits
   * @return int value to be used as an index
   */
  public static int decode(final String encoded) {
    final int MOD = 60466176;
    // Fewer than 10 chars throws StringIndexOutOfBoundsException. Non-base-36 chars throw
    // NumberFormatException.
    final int coded1 = Integer.valueOf(encoded.substring(0, 5), 36);
    int coded2 = Integer.valueOf(encoded.substring(5, 10), 36);
    int coded3 = coded1;
    int re = 4;
    for (int i = re; i > 0; i--) {
      // Java % keeps the sign, so the halves may go negative inside the loop.
      coded2 = (coded2 - f(coded3)) % MOD;
      coded3 = (coded3 - f(coded2)) % MOD;
    }
    // Adding MOD before % maps negative halves back into 0..MOD-1.
    return ((coded3 + MOD) % MOD) * MOD + ((coded2 + MOD) % MOD);
  }
}
