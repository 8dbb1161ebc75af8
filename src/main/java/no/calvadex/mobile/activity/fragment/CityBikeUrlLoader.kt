/*
 * Builds the CityBike url from a PushRegistration result and loads it into the fragment's web
 * view. The url carries the instance id, the default locale language, the enabled flag as
 * paymentAdded, the dark-mode flag and the channel as ownerId.
 */
package no.calvadex.mobile.activity.fragment

import android.content.Context
import java.util.Locale
import no.calvadex.mobile.data.callback.SilentLoadingCallback
import no.calvadex.mobile.environment.Environment
import no.calvadex.mobile.model.PushRegistration
import no.calvadex.mobile.util.Locales
import no.calvadex.mobile.util.logInfo

class CityBikeUrlLoader(private val context: Context, private val fragment: CityBikeFragment) : SilentLoadingCallback<PushRegistration>(context) {

    override fun onData(data: PushRegistration) {
        // Clearing the flag first lets the next onPageFinished show the page.
        fragment.hasError = false
        val url = Environment.current.citybikeUrl + "?instanceId=" + data.instanceId + "&language=" + Locale.getDefault().language +  "&paymentAdded=" + data.enabled + "&darkMode=" + Locales.isDarkMode(context) + "&ownerId=" + data.channel

        logInfo(CityBikeFragment.TAG, "CityBike url: $url")
        url?.let { fragment.webView.loadUrl(url) }
    }
}
