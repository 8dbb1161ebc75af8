package no.calvadex.mobile.model;

/**
 * Simple int first and second pair
 */
public final class IntPair {

    public final int first;

    public final int second;

    /**
     * The first value is taken from the parameter named start.
     */
    public IntPair(int start, int second) {
        this.first = start;
        this.second = second;
    }
}
