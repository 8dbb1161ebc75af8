/*
 * Fetches the zones next to a picked zone or stop from the server, as loader number 19. The picked
 * value is rebuilt from the loader's argument bundle and its label is sent as the name query
 * parameter of a GET request. The list given to the request is returned together with the endpoint
 * path.
 */
package no.calvadex.mobile.favorites;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import no.calvadex.mobile.api.AdjacentZonesRequest;
import no.calvadex.mobile.api.RestClient;
import no.calvadex.mobile.model.ClientInfo;
import no.calvadex.mobile.model.ContextManagerProvider;
import no.calvadex.mobile.model.Holder;
import no.calvadex.mobile.model.zone.PickedZoneStop;
import no.calvadex.mobile.model.zone.ZoneOnly;
import no.calvadex.mobile.loader.AbstractLoaderCallbacks;
import no.calvadex.mobile.request.callback.RequestCallback;

public final class AdjacentZonesLoaderCallbacks extends AbstractLoaderCallbacks<List<ZoneOnly>> {
    public AdjacentZonesLoaderCallbacks(ContextManagerProvider loaderProvider, RequestCallback callback) {
        super(loaderProvider, 19, callback);
    }

    @Override
    public final Holder<List<ZoneOnly>> loadInBackground(Bundle args) {
        PickedZoneStop zone = PickedZoneStop.fromBundle(args);
        ClientInfo ci = ClientInfo.create(context);
        List<ZoneOnly> result = new ArrayList<>();

        // The request gets the same list object that is returned below, so any zones it adds to
        // the list are what the caller receives.
        RestClient restClient = new AdjacentZonesRequest(ci, "Common/GetAdjacentZones/", result);
        restClient.addQueryParam("name", zone.getLabel());
        restClient.sendToServer(RestClient.HttpMethod.GET);

        return new Holder<>(result, "Common/GetAdjacentZones/");
    }
}
