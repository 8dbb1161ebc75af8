package no.calvadex.mobile.model;

/**
 * Generic holder data type that wraps any object
 *
 * @param <T> type of holder
 */
public final class Holder<T> {
    public T value;
    public String label;

    public Holder(T value, String label) {
        this.value = value;
        this.label = label;
    }

    /**
     * Create a new holder with the label of the given holder and a new value
     *
     * @param holder source holder to copy the label from
     */
    public Holder(Holder holder, T value) {
        // Only the label is copied from the source holder. Its value is replaced and never read.
        this((T) value, holder.label);
    }
}
