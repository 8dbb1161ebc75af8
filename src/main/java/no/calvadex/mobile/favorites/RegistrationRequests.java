/*
 * Static entry points for the phone registration flow. Each one starts an Android loader whose
 * callbacks do the cache or network work in loadInBackground and report through the given
 * RequestCallback. Every id passed to the LoaderManager matches the id given to its callbacks: 54
 * country codes, 45 phone registration, 46 SMS code check, 55 confirmation, 64 consent save and 63
 * profile fetch. Only the country code lookup uses initLoader, which reuses a loader already
 * present with that id; the rest use restartLoader, which drops any earlier load and starts over
 * with the new arguments.
 */
package no.calvadex.mobile.favorites;

import android.os.Bundle;

import androidx.annotation.NonNull;

import no.calvadex.mobile.api.ProfileApi;
import no.calvadex.mobile.api.UserService;
import no.calvadex.mobile.model.ClientInfo;
import no.calvadex.mobile.model.ConsentData;
import no.calvadex.mobile.model.ContextManagerProvider;
import no.calvadex.mobile.model.Holder;
import no.calvadex.mobile.model.cache.CacheKey;
import no.calvadex.mobile.model.cache.CachedData;
import no.calvadex.mobile.model.phone.CountryCode;
import no.calvadex.mobile.model.phone.CountryCodes;
import no.calvadex.mobile.model.phone.PhoneNumber;
import no.calvadex.mobile.loader.AbstractLoaderCallbacks;
import no.calvadex.mobile.request.callback.RequestCallback;
import no.calvadex.mobile.util.Logger;

/**
 * Extending RegistrationServiceManager lets the profile loader below call onPhoneRegistered
 * without qualification.
 */
public final class RegistrationRequests extends RegistrationServiceManager
{

    public static void requestCountryCodes( ContextManagerProvider provider, RequestCallback callback )
    {
        provider.getManager().initLoader( 54, null, new AbstractLoaderCallbacks<CountryCode>( provider, 54, callback )
        {
            @Override
            public Holder<CountryCode> loadInBackground( @NonNull Bundle params )
            {
                // Reads country codes through the cache layer with the NORMAL_UPDATED fetch
                // policy; this method makes no direct network call.
                final Holder<? extends CountryCodes> response = CacheServiceManager.<CountryCodes>getCache( context, new CacheKey( CachedData.DataType.REGISTER_PHONE_COUNTRY_CODES, CacheServiceManager.FetchPolicy.NORMAL_UPDATED ), null );

                if ( response.value == null )
                {
                    Logger.logDebug( "RM", "Response is null" );
                    // A missing cache value yields a Holder that wraps the cache response with a
                    // null country code, rather than an exception.
                    return new Holder<>( response, (CountryCode) null );
                }

                final CountryCodes cache = response.value;
                CountryCode value;

                // Prefer the Norwegian dialing code, otherwise fall back to the first entry
                for ( CountryCode countryCode : cache.countryCodes )
                    if ( ( (CountryCode) countryCode ).getDialingCode() == 47 )
                    {
                        value = (CountryCode) countryCode;
                        return new Holder<>( response, value );
                    }

                // Reached when no entry has code 47: for dialing codes [46, 45] the 46 entry is
                // returned. An empty list throws IndexOutOfBoundsException here.
                value = ( cache.countryCodes.get( 0 ) );
                return new Holder<>( response, value );
            }
        } );
    }

    public static void registerPhoneNumber( ContextManagerProvider provider, PhoneNumber phoneNumber, RequestCallback callback )
    {
        // The number travels in the loader bundle and is rebuilt from params below, so a restart
        // with a new number uses the new arguments.
        provider.getManager().restartLoader( 45, phoneNumber.toBundle(), new AbstractLoaderCallbacks<Void>( provider, 45, callback )
        {
            @Override
            public Holder<Void> loadInBackground( @NonNull Bundle params )
            {
                PhoneNumber phoneNumber = new PhoneNumber( params );
                ClientInfo info = ClientInfo.create( context );
                Holder<Void> response = UserService.registerPhoneNumber( info, phoneNumber );
                return response;
            }
        } );

    }

    /**
     * Checks the SMS code sent to the phone number (User/CheckIfPhoneNumberExists) on loader 46;
     * the result is the registration token.
     */
    public static void verifySmsCode( ContextManagerProvider provider, PhoneNumber phoneNumber, int smsCode, RequestCallback callback )
    {
        Bundle params = new Bundle();
        // These keys must match the ones SmsCodeCallback reads: the nested phone bundle under
        // "PhoneNumber" and the code under "smsCode".
        params.putBundle( "PhoneNumber", phoneNumber.toBundle() );
        params.putInt( "smsCode", smsCode );
        provider.getManager().restartLoader( 46, params, new SmsCodeCallback( provider, callback ) );
    }

    /**
     * Confirms the phone number and saves the consents on loader 55. The bundle holds the
     * ConfirmPhoneRequest under ConfirmPhoneRequest.TAG and the ConsentData under ConsentData.TAG.
     */
    public static void confirmPhone( ContextManagerProvider provider, Bundle params, RequestCallback callback )
    {
        // The caller builds the bundle; ProfileUpdateCallback reads the request from it under
        // ConfirmPhoneRequest.KEY.
        provider.getManager().restartLoader( 55, params, new ProfileUpdateCallback( provider, callback ) );
    }

    /**
     * Saves the phone number and consents (profile POST) on loader 64.
     */
    public static void writeDataAndConsent( ContextManagerProvider provider, RequestCallback callback, ConsentData consentData )
    {
        provider.getManager().restartLoader( 64, consentData.toBundle(), new ProfileRegistrationCallback( provider, callback ) );
    }

    public static void updateProfile( ContextManagerProvider provider, boolean reconstruct, RequestCallback callback )
    {
        // No bundle is passed; reconstruct reaches the background call because the anonymous class
        // captures it.
        provider.getManager().restartLoader( 63, null, new AbstractLoaderCallbacks<ConsentData>( provider, 63, callback )
        {
            @Override
            public Holder<ConsentData> loadInBackground( @NonNull Bundle params )
            {
                ClientInfo info = ClientInfo.create( context );
                Holder<ConsentData> response = ProfileApi.Companion.getProfile( info, reconstruct );
                // Registration state is updated only when the fetched profile has a value, so an
                // empty response leaves the saved flag and caches as they were.
                if ( response.value != null )
                {
                    onPhoneRegistered( context, response.value );
                }
                return response;
            }
        } );

    }

}
