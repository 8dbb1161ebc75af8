/*
 * Holds one purchasable ticket action parsed from a server JSON object, and can save itself to an
 * Android Bundle and load itself back. JSON comes in through the JSON constructor; toBundle and
 * the Bundle constructor use numbered string keys, so the two must stay in the same order. The
 * parsed fields drive the zone and picker choices, the distance URL built by buildUrl, and the PDF
 * icon drawn by renderIcon. Two instances are equal when they share an actionId, whatever their
 * other fields hold.
 */
package no.calvadex.mobile.model.cache.data.products;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Objects;

import no.calvadex.mobile.model.BundleSerializable;
import no.calvadex.mobile.model.LocationFix;
import no.calvadex.mobile.model.zone.PickedZoneStop;
import no.calvadex.mobile.model.zone.StopZone;
import no.calvadex.mobile.model.zone.StopsNearbyZone;
import no.calvadex.mobile.model.zone.ZoneSource;
import no.calvadex.mobile.model.ticket2.TicketOrderType;
import no.calvadex.mobile.model.ticket2.ZoneType;
import no.calvadex.mobile.util.Locales;
import no.calvadex.mobile.util.Logger;
import no.calvadex.mobile.i.datetime.JsonUtilsKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class ActionDef implements BundleSerializable
{
    public final int actionId;
    public final boolean purchasable;
    final boolean prePurchasable;
    /**
     * Read within the package by ActionFilter, together with prePurchasable and level.
     */
    final boolean purchaseExt;
    final ActionDef.Level level;

    public final ZoneType zoneType;

    /**
     * Read from JSON and kept through Bundles, but no method shown here reads it.
     */
    private final int maxCount;
    public final int maxTotalPassengers;

    public final String name;
    public final String description;

    public final int icon;
    public final int minZones;
    public final int maxZones;

    public final boolean childFreeWeekend;

    public final boolean fromToPicker;
    public final boolean zonePicker;

    private final boolean zoneStepper;

    /**
     * Template with {placeholder} tokens that buildUrl fills in. It is private, so callers get it
     * only through buildUrl.
     */
    private final String urlGetDistance;
    public final String urlGetAssociatedTickets;

    public final ModulesDef modules;

    /**
     * Each key is read with a throwing getter, so a missing key or one of the wrong type throws
     * JSONException. The one exception is UrlGetAssociatedTickets, which may be absent and then
     * becomes null.
     */
    public ActionDef(JSONObject obj) throws JSONException
    {
        actionId = obj.getInt("Id");
        purchasable = obj.getBoolean("Purchase");
        prePurchasable = obj.getBoolean("PrePurchase");
        purchaseExt = obj.getBoolean("PurchaseExt");
        level = ActionDef.Level.fromValue(obj.getInt("Level"));
        zoneType = ZoneType.Companion.fromJsonValue(obj.getString("ZoneType"));
        maxCount = obj.getInt("MaxCount");
        maxTotalPassengers = obj.getInt("MaxTotalNrPassengers");
        name = obj.getString("Name");
        description = obj.getString("Desc");
        icon = obj.getInt("Icon");
        minZones = obj.getInt("MinNrOfZones");
        maxZones = obj.getInt("MaxNrOfZones");
        childFreeWeekend = obj.getBoolean("ChildFreeWeekend");
        fromToPicker = obj.getBoolean("FromToPicker");
        zonePicker = obj.getBoolean("ZonePicker");
        zoneStepper = obj.getBoolean("ZoneStepper");
        urlGetDistance = obj.getString("UrlGetDistance");
        urlGetAssociatedTickets = JsonUtilsKt.getStringOrNull(obj, "UrlGetAssociatedTickets");
        modules = new ModulesDef(obj.getJSONArray("Modules"));
    }

    /**
     * Keys "1" to "19" must match toBundle one for one. Level goes through its int value, so a
     * stored 0 (a null level) comes back as null. Key 19 is restored as null when it is absent.
     */
    public ActionDef(Bundle bundle)
    {
        actionId = bundle.getInt("1");
        purchasable = bundle.getBoolean("2");
        prePurchasable = bundle.getBoolean("3");
        purchaseExt = bundle.getBoolean("4");
        level = ActionDef.Level.fromValue(bundle.getInt("5"));
        zoneType = ZoneType.Companion.fromCode(bundle.getInt("6"));
        maxCount = bundle.getInt("7");
        maxTotalPassengers = bundle.getInt("8");
        name = bundle.getString("9");
        description = bundle.getString("10");
        icon = bundle.getInt("11");
        minZones = bundle.getInt("12");
        maxZones = bundle.getInt("13");
        childFreeWeekend = bundle.getBoolean("14");
        fromToPicker = bundle.getBoolean("15");
        zonePicker = bundle.getBoolean("16");
        zoneStepper = bundle.getBoolean("17");
        urlGetDistance = bundle.getString("18");
        urlGetAssociatedTickets = bundle.containsKey("19") ? bundle.getString("19") : null;
        modules = new ModulesDef(bundle.getBundle(ModulesDef.className));
    }

    /**
     * Turns an icon id into a file name; id 12 gives "product_type_12.pdf". The fixed locale keeps
     * the digits ASCII whatever the device locale.
     */
    public static String getIconFileName(int id)
    {
        return String.format(Locales.NO_LOCALE, "product_type_%1$d.pdf", id);
    }

    /**
     * Returns null when the action has no icon (0), when the file is missing, or when rendering
     * fails. Only the first PDF page is drawn.
     */
    public final Bitmap renderIcon(int width, Context context)
    {
        if (icon == 0) return null;

        File file = new File(context.getFilesDir() + "/product_icons/" + getIconFileName(icon));

        if (!file.exists()) return null;

        ParcelFileDescriptor fd = null;
        PdfRenderer renderer = null;
        PdfRenderer.Page page = null;

        try {
            fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(fd);
            page = renderer.openPage(0);
            // The height keeps the page's aspect ratio: width 100 on a 200×300 page gives
            // 100·300/200 = 150. The int cast drops any fraction.
            Bitmap bitmap = Bitmap.createBitmap(width, (int)((double)width * page.getHeight() / page.getWidth()), Bitmap.Config.ARGB_8888);
            // Mode 1 is PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY.
            page.render(bitmap, null, null, 1);
            page.close();
            page = null;
            renderer.close();
            renderer = null;
            // The descriptor is cleared without closing it because PdfRenderer takes it over and
            // closes it in renderer.close().
            fd = null;

            int[] pixels = new int[bitmap.getHeight() * bitmap.getWidth()];

            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

            int mat = Color.rgb(117, 117, 117);

            // white becomes transparent, the gray icon color becomes black
            for (int i = 0; i < pixels.length; i++)
            {
                // Only exact opaque white and exact opaque gray match. Anti-aliased edge pixels
                // between the two keep their rendered color.
                if (pixels[i] == 0xFFFFFFFF) pixels[i] = 0;
                else if (pixels[i] == mat) pixels[i] = 0xFF000000;
            }

            bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

            return bitmap;
        }
        catch (Exception e) {
            Logger.logThrowable("ActionDef", "Reading PDF-icon failed", e);
            // Closes whatever is still open. fd is closed directly only when no renderer was
            // built, since a renderer would already close it.
            try {
                if (page != null) page.close();
                if (renderer != null) renderer.close();
                else if (fd != null) fd.close();
            }
            catch (Exception ignored) {
            }
            return null;
        }
    }

    /**
     * True when the zone count cannot vary, for example min 2 and max 2.
     */
    public final boolean hasFixedZones()
    {
        return minZones == maxZones;
    }

    /**
     * Fills every placeholder in urlGetDistance. A stop id is taken only from a StopZone, or from
     * a ZoneSource whose source is a StopZone; in any other case it stays empty. Coordinates come
     * from the from side only, and only from a StopsNearbyZone that has coordinates. orderType
     * must not be null, because its code is read.
     */
    public final String buildUrl(PickedZoneStop from, PickedZoneStop to, boolean validAllZones, TicketOrderType orderType)
    {
        String fromStopId = "";
        String toStopId = "";

        if (from instanceof StopZone) fromStopId = ((StopZone) from).stopId;
        else if (from instanceof ZoneSource && ((ZoneSource) from).source instanceof StopZone) fromStopId = ((StopZone) ((ZoneSource) from).source).stopId;

        if (to instanceof StopZone) toStopId = ((StopZone) to).stopId;
        else if (to instanceof ZoneSource && ((ZoneSource) to).source instanceof StopZone) toStopId = ((StopZone) ((ZoneSource) to).source).stopId;

        String fromZone = from != null ? from.getDisplayName() : "";
        String toZone = to != null ? to.getDisplayName() : "";

        String longitude = "";
        String latitude = "";
        String accuracy = "";

        if (from instanceof StopsNearbyZone && ((StopsNearbyZone) from).coordinates != null) {
            LocationFix coordinates = ((StopsNearbyZone) from).coordinates;

            longitude = String.valueOf(coordinates.getLongitude());
            latitude = String.valueOf(coordinates.getLatitude());
            accuracy = String.valueOf(coordinates.accuracy);
        }

        // urlencode name fields
        try {
            // URLEncoder turns spaces into '+', so "Zone A" becomes "Zone+A". If encoding fails,
            // the names go into the URL unencoded.
            fromZone = URLEncoder.encode(fromZone, "UTF-8");
            toZone = URLEncoder.encode(toZone, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            Logger.logThrowable("ActionDef", "Encoding zones failed", e);
        }

        // String.replace changes every occurrence, and a placeholder missing from the template is
        // simply skipped.
        return urlGetDistance.replace("{stopIDFrom}", fromStopId).replace("{stopIDTo}", toStopId)
                .replace("{zoneFrom}", fromZone).replace("{zoneTo}", toZone)
                .replace("{validAllZones}", String.valueOf(validAllZones))
                .replace("{longitude}", longitude).replace("{latitude}", latitude).replace("{accuracy}", accuracy)
                .replace("{orderType}", String.valueOf(orderType.code));
    }

    /**
     * Zone-based when the server turned on the zone stepper or the zone type is RADIUS.
     */
    public final boolean isZoneBased()
    {
        return zoneStepper || zoneType == ZoneType.RADIUS;
    }

    @Override
    public final Bundle toBundle()
    {
        Bundle bundle = new Bundle();

        bundle.putInt("1", actionId);
        bundle.putBoolean("2", purchasable);
        bundle.putBoolean("3", prePurchasable);
        bundle.putBoolean("4", purchaseExt);
        // Stores 0 for a null level; fromValue maps 0 back to null.
        bundle.putInt("5", level != null ? level.value : 0);
        bundle.putInt("6", zoneType.code);
        bundle.putInt("7", maxCount);
        bundle.putInt("8", maxTotalPassengers);
        bundle.putString("9", name);
        bundle.putString("10", description);
        bundle.putInt("11", icon);
        bundle.putInt("12", minZones);
        bundle.putInt("13", maxZones);
        bundle.putBoolean("14", childFreeWeekend);
        bundle.putBoolean("15", fromToPicker);
        bundle.putBoolean("16", zonePicker);
        bundle.putBoolean("17", zoneStepper);
        bundle.putString("18", urlGetDistance);
        if (urlGetAssociatedTickets != null) bundle.putString("19", urlGetAssociatedTickets);
        // The nested module Bundle is stored under ModulesDef.className, the key the Bundle
        // constructor reads.
        bundle.putBundle(ModulesDef.className, modules.toBundle());

        return bundle;
    }

    public enum Level
    {
        MAIN(1), SECONDARY(2);

        int value;

        Level(int value)
        {
            this.value = value;
        }

        /**
         * Linear search over the constants. Any value other than 1 or 2 gives null, not an
         * exception.
         */
        public static Level fromValue(int value)
        {
            for (Level type : Level.values()) {
                if (type.value == value) return type;
            }

            return null;
        }
    }

    @Override
    public final boolean equals(Object obj)
    {
        if(this == obj) return true;
        // Uses getClass rather than instanceof, although the class is final.
        if(obj == null || getClass() != obj.getClass()) return false;
        final ActionDef that = (ActionDef)obj;
        return (this.actionId == that.actionId);
    }

    @Override
    public final int hashCode()
    {
        // Hashes only actionId, which keeps it consistent with equals.
        return Objects.hash(actionId);
    }

}
