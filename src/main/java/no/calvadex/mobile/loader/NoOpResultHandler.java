/*
 * ResultHandler whose success and error callbacks both do nothing, for callers that ignore a
 * load's outcome.
 */
package no.calvadex.mobile.loader;

import no.calvadex.mobile.error.AppException;

@Deprecated
public final class NoOpResultHandler implements ResultHandler {
    @Override // no.calvadex.mobile.loader.ResultHandler
    public final <T> void onSuccess() {
    }

    @Override // no.calvadex.mobile.loader.ResultHandler
    public final void onError(AppException appException) {
    }
}
