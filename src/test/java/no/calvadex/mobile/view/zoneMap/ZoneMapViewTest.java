package no.calvadex.mobile.view.zoneMap;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import no.akt.aktbillett.R;
import no.calvadex.mobile.controller.fragment.ControllerTestHost;
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper;
import no.calvadex.mobile.controller.fragment.OfflinePageController;
import no.calvadex.mobile.data.callback.AbstractCallback;
import no.calvadex.mobile.error2.ErrorMessageController;
import no.calvadex.mobile.model.Holder;
import no.calvadex.mobile.model.zonemap.ZoneMap;

/** The confirm screen's zone map. */
@RunWith(RobolectricTestRunner.class)
public class ZoneMapViewTest {

    @Test
    public void noMapForTheOwnerHidesTheView() {
        ControllerTestHost host = ControllerTestHost.start();
        ZoneMapView view = new ZoneMapView(host.requireContext(), null);
        // handed to the loader as the view does: a callback of a zone map holder
        @SuppressWarnings("unchecked")
        AbstractCallback<Holder<ZoneMap>> callback = (AbstractCallback<Holder<ZoneMap>>) (AbstractCallback<?>) view.new ZoneMapFetchCallback(host.requireContext(), host,
                new ExceptionDialogHelper(host, new ErrorMessageController(host.requireContext(), "test")),
                new OfflinePageController(host, R.id.zone_map_view_root));

        // the zone map loader's answer when it has no map for the ticket's owner
        callback.onData(new Holder<>((ZoneMap) null, ""));
        assertEquals(View.GONE, view.getVisibility());
    }
}
