/*
 * Holds the action, the launcher's JourneyRequest and the entry point for a purchase started by a
 * third-party launch. The constructor throws if any of the three is null.
 */
package no.calvadex.mobile.purchase;

import kotlin.jvm.internal.Intrinsics;
import no.calvadex.mobile.model.JourneyRequest;
import no.calvadex.mobile.model.cache.data.products.ActionDef;

public final class ThirdPartyLaunchSource extends PurchaseSourceBase {

    final ActionDef action;
    final JourneyRequest launcherRequest;

    public ThirdPartyLaunchSource(
            ActionDef action, JourneyRequest thirdPartyLauncherRequest, NPDSource source
    ) {
        super(source);

        Intrinsics.checkParameterIsNotNull(action, "action");
        Intrinsics.checkParameterIsNotNull(thirdPartyLauncherRequest, "thirdPartyLauncherRequest");
        Intrinsics.checkParameterIsNotNull(source, "source");

        this.action = action;
        this.launcherRequest = thirdPartyLauncherRequest;
    }
}
