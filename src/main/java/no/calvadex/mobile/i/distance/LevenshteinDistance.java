/*
 * Computes a Levenshtein edit distance capped by a threshold, using two rolling rows of the
 * dynamic-programming table instead of the full matrix. For each character of the longer input it
 * fills only the band of cells within threshold of the diagonal. Cells outside the band hold
 * Integer.MAX_VALUE and act as unreachable.
 */
package no.calvadex.mobile.i.distance;

import java.util.Arrays;

final public class LevenshteinDistance {

    private final static LevenshteinDistance instance = new LevenshteinDistance();
    private final Integer nullValue;

    public LevenshteinDistance() {
        this.nullValue = null;
    }

    /**
     * Returns the edit distance between the two sequences, or -1 when it exceeds the threshold.
     */
    public static int distance(CharSequence left, CharSequence right, int threshold) {
        if (left != null && right != null) {
            if (threshold < 0) {
                throw new IllegalArgumentException("Threshold must not be negative");
            } else {
                int n = left.length();
                int m = right.length();
                if (n == 0) {
                    // With one side empty, the distance is the other side's length: an empty input
                    // against "abc" with threshold 2 gives 3, which is over, so -1.
                    return m <= threshold ? m : -1;
                } else if (m == 0) {
                    return n <= threshold ? n : -1;
                } else {
                    // Keep the shorter sequence in the inner loop
                    CharSequence swap;
                    if (n > m) {
                        swap = left;
                        left = right;
                        right = swap;
                        n = m;
                        m = swap.length();
                    }

                    int k = n + 1;
                    int[] t_j = new int[k];
                    int[] d0 = new int[k];

                    // Row 0 holds i for the first threshold+1 cells only; with n = 5 and threshold
                    // 2 it is [0, 1, 2, MAX, MAX, MAX].
                    int p = Math.min(n, threshold) + 1;

                    int i;
                    for (i = 0; i < p; ++i) {
                        t_j[i] = i;
                    }

                    Arrays.fill(t_j, p, k, Integer.MAX_VALUE);

                    Arrays.fill(d0, Integer.MAX_VALUE);

                    for (int j = 1; j <= m; j++) {
                        char rightJ = right.charAt(j - 1);
                        d0[0] = j;

                        // Only cells inside the threshold stripe are computed
                        int min = Math.max(1, j - threshold);
                        // The first test avoids overflowing j + threshold when threshold is near
                        // Integer.MAX_VALUE.
                        int max = j > Integer.MAX_VALUE - threshold ? n : Math.min(n, j + threshold);
                        // An empty band means the longer input already exceeds the shorter by more
                        // than threshold; for example, n = 2, threshold 1 and j = 4 give min 3 >
                        // max 2.
                        if (min > max) {
                            return -1;
                        }

                        if (min > 1) {
                            // The reused array still holds an older row, so the cell left of the
                            // band is reset to unreachable.
                            d0[min - 1] = Integer.MAX_VALUE;
                        }

                        for (i = min; i <= max; i++) {
                            if (left.charAt(i - 1) == rightJ) {
                                d0[i] = t_j[i - 1];
                            } else {
                                // Takes the cheapest of insertion (d0[i-1]), deletion (t_j[i]) or
                                // substitution (t_j[i-1]), plus one.
                                d0[i] = Math.min(Math.min(d0[i - 1], t_j[i]), t_j[i - 1]) + 1;
                            }
                        }

                        int[] tempRow = t_j;
                        t_j = d0;
                        d0 = tempRow;
                    }

                    if (t_j[n] <= threshold) {
                        return t_j[n];
                    }

                    return -1;
                }
            }
        } else {
            throw new IllegalArgumentException("Strings must not be null");
        }
    }


}
