/*
 * Contract for consuming an InputStream, which ProductIconWriter implements to write icon files.
 */
package no.calvadex.mobile.model.cache.products;

import java.io.InputStream;

public interface StreamParser
{
    void parseStream(InputStream in);
}
