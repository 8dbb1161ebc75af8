/*
 * Saves the route and passenger profile counts of a purchase that has an associated ticket, and
 * rebuilds them later against a product catalog. They are kept as one JSON object under "details"
 * in the separate preferences file "AssociatePurchasePref". storeAssociatedDetails writes the
 * route under "route" and the output of buildProfilesJson under "profileData".
 * restoreAssociatedDetails reads both back, using parseProfilesJson to turn the stored ids into
 * DistanceProfile objects. getAssociatedProductTemplateId reads only the template id and needs no
 * catalog. The public methods log a JSONException instead of throwing it.
 */
package no.calvadex.mobile.base;

import android.content.Context;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import no.calvadex.mobile.model.action.ProfileCounter;
import no.calvadex.mobile.model.action.distance.DistanceProfile;
import no.calvadex.mobile.model.action.distance.ProductOffer;
import no.calvadex.mobile.model.action.distance.TicketMachineAction;
import no.calvadex.mobile.model.action.distance.TicketSelection;
import no.calvadex.mobile.model.cache.data.products.ActionDef;
import no.calvadex.mobile.model.cache.data.products.Product;
import no.calvadex.mobile.model.cache.data.products.ProductCatalog;
import no.calvadex.mobile.model.zone.PickedZoneStop;
import no.calvadex.mobile.purchase.NewPurchaseDetails;
import no.calvadex.mobile.util.Logger;
import no.calvadex.mobile.view.module.ticketMachine.TicketMachineTab;

public class AssociatePurchasePrefs extends PreferencesBase {
    private static final String TAG = AssociatePurchasePrefs.class.getName();

    /**
     * Without an associated ticket nothing is written, and any earlier saved state stays.
     * Otherwise the new object replaces the earlier one completely. If there is neither a
     * TicketSelection route nor profile data, the saved value is "{}".
     */
    public static void storeAssociatedDetails(Context context, NewPurchaseDetails details) {
        if (details.associatedTicket == null) {
            return;
        }

        try {
            JSONObject out = new JSONObject();
            if (details.route instanceof TicketSelection) {
                // Works on a new TicketSelection built from the route's bundle, so setting its tab
                // does not change details.route itself.
                TicketSelection route = new TicketSelection(details.route.toBundle());
                route.tab = TicketMachineTab.FROM_TO;
                JSONObject json = new JSONObject();
                if (route.tab == TicketMachineTab.FROM_TO) {
                    if (route.fromStop != null) {
                        // Missing stops and a missing via are left out of the object. On restore,
                        // a missing "from" means no route is rebuilt.
                        json.put("from", route.fromStop.toJson());
                    }
                    if (route.toStop != null) {
                        json.put("to", route.toStop.toJson());
                    }
                    if (route.getVia() != null) {
                        json.put("via", route.getVia());
                    }
                }
                json.put("tab", route.tab.name());
                if (json.length() > 0) {
                    out.put("route", json);
                }
            }
            // Null when either the profiles or the template is missing, and then no "profileData"
            // key is written.
            JSONObject json = buildProfilesJson(details.profiles, details.productTemplate);
            if (json != null) {
                out.put("profileData", json);
            }

            // Mode 0 is private. apply() updates the in-memory values at once and writes to disk
            // in the background.
            context.getSharedPreferences("AssociatePurchasePref", 0).edit().putString("details", out.toString()).apply();
            Logger.logInfo(TAG, "Associated details written to pref");
        } catch (JSONException e) {
            Logger.logThrowable(TAG, "Writing associated state to pref failed", e);
        }
    }

    /**
     * Builds {"profiles":[...],"productTemplateId":n}, where each entry holds the offer's
     * productId, the profile's id, its owner id, its text id and its count. A profile with no
     * offer for the template's productTypeId is skipped, so the array can be empty. For example,
     * two profiles of which one lacks the offer give one entry.
     */
    private static JSONObject buildProfilesJson(ProfileCounter profiles, Product productTemplate) throws JSONException {
        if (profiles == null || productTemplate == null) {
            return null;
        }

        JSONArray array = new JSONArray();
        for (Map.Entry<DistanceProfile, Integer> entry : profiles.profileCounts.entrySet()) {
            ProductOffer productOffer = entry.getKey().findProductById(productTemplate.productTypeId);
            if (productOffer == null) {
                continue;
            }

            JSONObject profile = new JSONObject();
            profile.put("productId", productOffer.productId);
            profile.put("profileId", entry.getKey().profile.id);
            profile.put("ownerId", entry.getKey().profile.getOid());
            profile.put("profileTextId", entry.getKey().profileText.id);
            profile.put("profileCount", entry.getValue());
            array.put(profile);
        }

        JSONObject profileData = new JSONObject();
        profileData.put("profiles", array);
        profileData.put("productTemplateId", productTemplate.productTypeId);
        return profileData;
    }

    /**
     * Leaves details untouched when nothing is stored. Otherwise details.route is replaced once
     * the route part reads without error. details.profiles is replaced only when "profileData"
     * exists.
     */
    public static void restoreAssociatedDetails(Context context, NewPurchaseDetails details,
                                                ProductCatalog catalog) {
        try {
            String state = context.getSharedPreferences("AssociatePurchasePref", 0).getString("details", null);
            if (state == null) {
                return;
            }

            JSONObject json = new JSONObject(state);

            JSONObject route = json.optJSONObject("route");
            ActionDef action = details.action;
            TicketMachineTab tab = route != null ? TicketMachineTab.valueOf(route.getString("tab")) : null;
            TicketMachineAction ticketMachineAction = null;
            if (tab == TicketMachineTab.FROM_TO) {
                PickedZoneStop fromStop = null, toStop = null;
                if (route.has("from")) {
                    fromStop = PickedZoneStop.fromJson(route.getJSONObject("from"));
                }
                // A route is rebuilt only when a from stop was parsed. The to stop and via may be
                // absent, and are then passed as null.
                if (fromStop != null) {
                    if (route.has("to")) {
                        toStop = PickedZoneStop.fromJson(route.getJSONObject("to"));
                    }
                    String via = route.has("via") ? route.getString("via") : null;
                    ticketMachineAction = new TicketMachineAction(tab, action, fromStop, toStop, via, false,
                            details.getPurchaseType());
                }
            }
            // Assigned even when no route could be rebuilt. So saved state without the FROM_TO
            // tab, or without a from stop, clears the current route.
            details.route = ticketMachineAction;
            // Runs after the route is assigned. A malformed "profileData" therefore throws after
            // details.route has already changed, and details.profiles keeps its old value.
            if (json.has("profileData")) {
                details.profiles = parseProfilesJson(catalog, json);
            }
            Logger.logInfo(TAG, "Associated details read from pref");
        } catch (JSONException e) {
            Logger.logThrowable(TAG, "Reading associated state from pref failed", e);
        }
    }

    /**
     * Looks up the template by the stored id. If the catalog lacks it, an empty counter is
     * returned and replaces the caller's profiles. Otherwise each array entry becomes a
     * DistanceProfile built from its four stored ids, the catalog's profile texts and the
     * template, and is added with its count. A missing field throws, and the partly built counter
     * is dropped.
     */
    private static ProfileCounter parseProfilesJson(ProductCatalog catalog, JSONObject json) throws JSONException {
        ProfileCounter profiles = new ProfileCounter();
        final JSONObject profileData = json.getJSONObject("profileData");
        Product productTmpl = catalog.getProduct(profileData.getInt("productTemplateId"));
        JSONArray array = profileData.getJSONArray("profiles");
        if (productTmpl != null) {
            for (int i = 0; i < array.length(); ++i) {
                JSONObject jp = array.getJSONObject(i);

                int ownerId = jp.getInt("ownerId");
                int profileId = jp.getInt("profileId");
                int profileTextId = jp.getInt("profileTextId");
                int productId = jp.getInt("productId");
                int profileCount = jp.getInt("profileCount");
                DistanceProfile profile = new DistanceProfile(catalog.profileTexts, ownerId, profileId, profileTextId, productId, productTmpl);
                profiles.addProfile(profile, profileCount);
            }
        }

        return profiles;
    }

    /**
     * Returns null when nothing is stored, when the state has no "profileData", or when the JSON
     * cannot be read.
     */
    public static Integer getAssociatedProductTemplateId(Context context) {
        String state = context.getSharedPreferences("AssociatePurchasePref", 0).getString("details", null);
        if (state == null) {
            return null;
        }

        try {
            JSONObject json = new JSONObject(state);
            if (json.has("profileData") == false) {
                return null;
            }
            return json.getJSONObject("profileData").getInt("productTemplateId");
        } catch (JSONException e) {
            Logger.logThrowable(TAG, "Reading associated state from pref failed", e);
        }

        return null;
    }
}
