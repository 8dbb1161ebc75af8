package no.calvadex.inspection.model;

import android.os.Bundle;

import no.calvadex.mobile.model.BundleSerializable;

/**
 * Inspection result with code and message. Rudimentary inclusion of code
 * classification - {@link ResultCode}.
 */
public final class InspectionResult implements Comparable, BundleSerializable {

    public int code;
    public String message;

    @Override
    public int compareTo(final Object another) {
        // Only other InspectionResult instances can be compared; anything else throws
        // ClassCastException from the cast.
        return compareSeverity((InspectionResult) another);
    }

    /**
     * Compares this inspection result to another to compute result severity. The idea
     * is to, in a collection of inspection results, find the one representing the most
     * severe outcome of the inspection. Thus, these rules should be used:
     *
     * <ul>
     *     <li>A success is the most soothing result and more severe than unknown result.</li>
     *     <li>Unknown is a worse result than success.</li>
     *     <li>Results of the same category are equal.</li>
     * </ul>
     *
     * @param another Other inspection result to compare to.
     * @return Comparison severity, {@code -1} when {@code another} is more
     * severe than this, {@code 0} for equal severity and {@code 1} for this
     * being more severe.
     */
    public int compareSeverity(final InspectionResult another) {
        // A success against any other category gives 1, and every other category mismatch gives
        // -1.
        if (this.category() == another.category()) {
            // Equal categories are estimated equal severe
            return 0;
        } else if (this.category() == ResultCode.SUCCESS) {
            return 1;
        } else if (this.category() == ResultCode.UNKNOWN && another.category() == ResultCode.SUCCESS) {
            return -1;
        }
        return -1;
    }

    /**
     * Gets inspection result category.
     *
     * @return Category for {@link #code}
     */
    public int category() {
        // XXX: Rudimentarily categorized..
        // Failure codes are categorized as error
        if (code >= 200 && code < 300) {
            return ResultCode.SUCCESS;
        } else if (code == 410) {
            return ResultCode.GONE;
        } else if (code >= 400 && code < 600) {
            return ResultCode.ERROR;
        }
        return ResultCode.UNKNOWN;
    }

    @Override
    public Bundle toBundle() {
        Bundle b = new Bundle();
        b.putInt("code", code);
        b.putString("message", message);
        return b;
    }

    /**
     * Inspection status code.
     */
    public static final class ResultCode {

        protected ResultCode() {}

        public static final int SUCCESS = 1;
        public static final int UNKNOWN = 2;
        public static final int ERROR = 3;
        public static final int GONE = 4;

        private static final int[] codes = new int[]{SUCCESS, UNKNOWN, ERROR, GONE};

        public static int[] values() {
            // This returns a copy so callers cannot change the shared constant array.
            return codes.clone();
        }
    }
}
