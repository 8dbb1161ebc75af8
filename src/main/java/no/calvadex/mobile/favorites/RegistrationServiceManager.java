/*
 * Shared step run after a profile is saved or fetched: it records whether a phone number is saved
 * and drops the cached actions and payment types.
 */
package no.calvadex.mobile.favorites;

import android.content.Context;

import no.calvadex.mobile.model.ConsentData;
import no.calvadex.mobile.model.cache.CachedData;
import no.calvadex.mobile.base.RegistrationPrefs;
import no.calvadex.mobile.util.Logger;

public class RegistrationServiceManager
{

    public static void onPhoneRegistered( Context context, ConsentData consentData )
    {
        // A consent without a phone number sets the flag to false rather than leaving it
        // unchanged.
        RegistrationPrefs.Companion.setPhoneNumberSaved( consentData.phoneNumber != null, context );
        CacheServiceManager.deleteCache( context, CachedData.DataType.ACTIONS );
        CacheServiceManager.deleteCache( context, CachedData.DataType.PAYMENT_TYPES );
        Logger.logInfo( "RegistrationServiceManager", "Phone number registered" );
    }
}
