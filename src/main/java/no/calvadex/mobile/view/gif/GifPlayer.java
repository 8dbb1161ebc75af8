/*
 * Contract for a view that plays animation bytes given as an in-memory stream.
 */
package no.calvadex.mobile.view.gif;

import java.io.ByteArrayInputStream;

public interface GifPlayer {

    boolean isAvailable();

    void setContent(ByteArrayInputStream content);

    void start();

    void stop();
}
