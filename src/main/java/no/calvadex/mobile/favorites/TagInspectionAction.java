/*
 * Takes a Context and inspects the NFC tag given at construction. It first requires a network
 * connection, then picks the media type from the tag's tech list, runs the matching
 * FragmentSnackbar inspection and wraps the Inspection in a Holder with an empty message.
 */
package no.calvadex.mobile.favorites;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareUltralight;

import no.calvadex.inspection.model.Inspection;
import no.calvadex.inspection.model.media.MediaType;
import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.error.CodeException;
import no.calvadex.mobile.error.ExceptionSentinel;
import no.calvadex.mobile.model.Holder;
import no.calvadex.mobile.util.ArrayUtils;
import no.calvadex.mobile.util.Locales;

public final class TagInspectionAction extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {

    public TagInspectionAction(Tag tag) {
        // Arity 1: the function takes exactly one argument, the Context.
        super(1);
        this.tag = tag;
    }

    final Tag tag;

    @Override
    public final Object invoke(Object o) {
        Context context = (Context) o;
        Intrinsics.checkNotNullParameter(context, "context");
        // No network throws AppException wrapping an ExceptionSentinel before the tag is touched.
        if (!Locales.isNetworkConnected(context)) {
            throw new AppException((Throwable) new ExceptionSentinel());
        }
        FragmentSnackbar.InspectorHelper inspectorHelper = FragmentSnackbar.companion;
        String[] techList = tag.getTechList();
        MediaType desiredType;
        // IsoDep is checked first, so a tag listing both IsoDep and MifareUltralight is inspected
        // as DESFire. A tag listing neither fails with CodeException 5027.
        if (ArrayUtils.containsObject(techList, IsoDep.class.getName())) {
            desiredType = MediaType.DESFIRE;
        } else {
            if (!ArrayUtils.containsObject(techList, MifareUltralight.class.getName())) {
                throw new CodeException((Throwable) null, 5027);
            }
            desiredType = MediaType.ULTRALIGHT;
        }
        Inspection inspectedMedium;
        switch (desiredType) {
            case ULTRALIGHT:
                FragmentSnackbar.InspectorHelper inspectorHelper2 = FragmentSnackbar.companion;
                inspectedMedium = FragmentSnackbar.InspectorHelper.inspectUltralight(context, tag);
                break;
            case DESFIRE:
                FragmentSnackbar.InspectorHelper inspectorHelper3 = FragmentSnackbar.companion;
                inspectedMedium = FragmentSnackbar.InspectorHelper.inspectDesfire(context, tag);
                break;
            // Unreachable for the two types assigned above; it only covers other MediaType values.
            default:
                throw new CodeException((Throwable) null, 5027);
        }
        Holder holder = new Holder(inspectedMedium, "");
        return holder;
    }
}
