/*
 * Single-method interface that passes one value of type T to the receiver.
 */
package no.calvadex.mobile.loader;

public interface Callback<T> {
    void callback(T t);
}
