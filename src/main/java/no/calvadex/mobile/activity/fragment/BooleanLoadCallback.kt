package no.calvadex.mobile.activity.fragment

import android.content.Context
import no.calvadex.mobile.data.callback.SilentLoadingCallback
import no.calvadex.mobile.model.Holder

/**
 * Callback for a request whose result is a boolean held in a holder.
 */
internal class BooleanLoadCallback(
    context: Context
) : SilentLoadingCallback<Holder<Boolean>>(context)
