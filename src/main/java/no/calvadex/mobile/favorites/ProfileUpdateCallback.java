/*
 * Loader callback, id 55, that confirms a phone number and then saves consents. The loader bundle
 * carries two nested bundles: the ConfirmPhoneRequest under ConfirmPhoneRequest.KEY and the
 * ConsentData under ConsentData.TAG. The confirm call runs first, then the profile update, then
 * onPhoneRegistered, and only the update's Holder reaches the caller.
 */
package no.calvadex.mobile.favorites;

import android.os.Bundle;

import androidx.annotation.NonNull;

import static no.calvadex.mobile.favorites.RegistrationServiceManager.onPhoneRegistered;

import no.calvadex.mobile.api.ProfileApi;
import no.calvadex.mobile.api.UserService;
import no.calvadex.mobile.model.ClientInfo;
import no.calvadex.mobile.model.ConsentData;
import no.calvadex.mobile.model.ContextManagerProvider;
import no.calvadex.mobile.model.Holder;
import no.calvadex.mobile.loader.AbstractLoaderCallbacks;
import no.calvadex.mobile.request.callback.RequestCallback;
import no.calvadex.mobile.service.ticket.request.ConfirmPhoneRequest;
import no.calvadex.mobile.service.ticket.request.TicketRequest;

public final class ProfileUpdateCallback extends AbstractLoaderCallbacks<Void>
{


    public ProfileUpdateCallback( ContextManagerProvider provider, RequestCallback fragment )
    {
        super( provider, 55, fragment );
    }

    @Override
    public Holder<Void> loadInBackground( @NonNull Bundle params )
    {
        // The cast assumes TicketRequest.fromBundle rebuilt a ConfirmPhoneRequest; any other
        // subtype throws ClassCastException here.
        ConfirmPhoneRequest request = (ConfirmPhoneRequest) TicketRequest.fromBundle( params.getBundle( ConfirmPhoneRequest.KEY ) );
        ConsentData consentData = new ConsentData( params.getBundle( ConsentData.TAG ) );
        ClientInfo info = ClientInfo.create(context);
        UserService.confirmRegisterPhone(info, request);
        Holder<Void> response = ProfileApi.Companion.updateProfile( info, consentData );

        onPhoneRegistered( context, consentData );
        return response;
    }
}
