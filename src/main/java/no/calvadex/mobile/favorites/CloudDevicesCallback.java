/*
 * Loader callback, id 27, that fetches cloud devices in the background by calling
 * TicketApi.checkReconstruction with fresh client info and the map given at construction.
 */
package no.calvadex.mobile.favorites;

import android.os.Bundle;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Map;

import no.calvadex.mobile.api.TicketApi;
import no.calvadex.mobile.model.CloudDevice;
import no.calvadex.mobile.model.ClientInfo;
import no.calvadex.mobile.model.ContextManagerProvider;
import no.calvadex.mobile.model.Holder;
import no.calvadex.mobile.loader.AbstractLoaderCallbacks;
import no.calvadex.mobile.request.callback.RequestCallback;

public final class CloudDevicesCallback extends AbstractLoaderCallbacks<List<CloudDevice>>
{


    /**
     * Request parameters kept from the constructor; loadInBackground sends these, not its own
     * Bundle argument.
     */
    final Map params;

    public CloudDevicesCallback( ContextManagerProvider provider, RequestCallback fragment, Map params )
    {
        super( provider, 27, fragment );
        this.params = params;
    }

    @Override
    public Holder<List<CloudDevice>> loadInBackground( @NonNull Bundle params )
    {
        return TicketApi.checkReconstruction( ClientInfo.create( context ), this.params );
    }
}
