/*
 * Loader callback, id 64, that saves the phone number and consents. It rebuilds ConsentData from
 * the loader bundle, sends it through ProfileApi.updateProfile, drops the ACTIONS and
 * PAYMENT_TYPES caches and then records the registration through onPhoneRegistered.
 */
package no.calvadex.mobile.favorites;

import android.os.Bundle;

import androidx.annotation.NonNull;

import static no.calvadex.mobile.favorites.RegistrationServiceManager.onPhoneRegistered;

import no.calvadex.mobile.api.ProfileApi;
import no.calvadex.mobile.model.ClientInfo;
import no.calvadex.mobile.model.ConsentData;
import no.calvadex.mobile.model.ContextManagerProvider;
import no.calvadex.mobile.model.Holder;
import no.calvadex.mobile.model.cache.CachedData;
import no.calvadex.mobile.loader.AbstractLoaderCallbacks;
import no.calvadex.mobile.request.callback.RequestCallback;

public final class ProfileRegistrationCallback extends AbstractLoaderCallbacks<Void>
{

    public ProfileRegistrationCallback( ContextManagerProvider provider, RequestCallback callback )
    {
        super( provider, 64, callback );
    }

    @Override
    public Holder<Void> loadInBackground( @NonNull Bundle params )
    {
        ConsentData consentData = new ConsentData( params );
        ClientInfo info = ClientInfo.create( context );
        Holder<Void> response = ProfileApi.Companion.updateProfile(info, consentData );

        // These caches are deleted only after the update call has returned.
        CacheServiceManager.deleteCache( context, CachedData.DataType.ACTIONS );
        CacheServiceManager.deleteCache( context, CachedData.DataType.PAYMENT_TYPES );

        // The saved flag comes from consentData.phoneNumber, not from the server response, and is
        // set even when the response holds no value.
        onPhoneRegistered( context, consentData );
        return response;
    }
}
