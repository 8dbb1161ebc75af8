/*
 * Receives a load's outcome: success without a value, or an AppException.
 */
package no.calvadex.mobile.loader;

import no.calvadex.mobile.error.AppException;

@Deprecated
public interface ResultHandler {
    <T> void onSuccess();

    void onError(AppException appException);
}
