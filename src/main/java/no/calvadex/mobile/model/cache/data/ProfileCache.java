/*
 * Parses a profiles API response into per-owner lists of ProfileDef and a flat list of
 * ProfileText, then answers lookups by ID. setJson must run before getProfile or getProfileText,
 * since both lookups read the collections it builds. Both lookups scan lists linearly and return
 * the first match or null.
 */
package no.calvadex.mobile.model.cache.data;

import android.content.Context;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import no.calvadex.mobile.error.EndpointException;
import no.calvadex.mobile.model.cache.CachedData.DataType;
import no.calvadex.mobile.model.cache.JsonCachedData;
import no.calvadex.mobile.model.cache.data.products.ProfileDef;
import no.calvadex.mobile.model.cache.data.products.ProfileText;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A cached result with profiles by owner and profile texts
 */
public final class ProfileCache extends JsonCachedData
{
    /**
     * Keyed by ProductOwnerID; each list keeps the JSON order of that owner's Profiles.
     */
    private SparseArray<List<ProfileDef>> profilesByOwner;
    private List<ProfileText> profileTexts;

    public ProfileCache(Context ctx, DataType type)
    {
        super(ctx, type);
    }

    @Override
    public void setJson(String json)
    {
        super.setJson(json);
        try{
            JSONObject root = new JSONObject(json);
            // Both arrays are required, and owners are parsed first. A missing ProfileText
            // therefore throws after the owners have already been replaced, and the failure is
            // wrapped as an EndpointException for the profiles endpoint.
            parseProfileOwners(root.getJSONArray("ProfileOwners"));
            parseProfileText(root.getJSONArray("ProfileText"));
        } catch(Exception e) {
            throw new EndpointException(e, 5013, DataType.PROFILES.endpoint);
        }
    }

    private void parseProfileOwners(JSONArray ownersArray) throws JSONException
    {
        // A fresh map is built on each call, so a reparse drops owners that the new response
        // lacks.
        profilesByOwner = new SparseArray<List<ProfileDef>>();
        for(int i=0; i<ownersArray.length(); i++){
            JSONObject ownerData = ownersArray.getJSONObject(i);
            int ownerID = ownerData.getInt("ProductOwnerID");

            List<ProfileDef> ownerProfiles = new ArrayList<ProfileDef>();
            JSONArray profiles = ownerData.getJSONArray("Profiles");
            for(int j=0; j<profiles.length(); j++){
                // The owner ID is passed alongside each profile object, so every ProfileDef is
                // built with the owner it was listed under.
                ownerProfiles.add(
                    ProfileDef.Companion.fromJson(
                        ownerID,
                        profiles.getJSONObject(j)
                    )
                );
            }
            // A ProductOwnerID that appears twice replaces the earlier list rather than merging
            // with it.
            profilesByOwner.put(ownerID, ownerProfiles);
        }
    }

    private void parseProfileText(JSONArray profileTextArray)
            throws JSONException
        {
            profileTexts = new ArrayList<ProfileText>();
            for(int i=0; i<profileTextArray.length(); i++){
                profileTexts.add(
                        new ProfileText(profileTextArray.getJSONObject(i))
                );
            }
        }

    /**
     * Tries to find a profile by ownerID and profileID
     *
     * @param ownerID
     *          The profile's owner ID
     * @param profileID
     *          The profile's own ID
     *
     * @return
     *          The matching profile definition, or null if it was not found
     */
    public ProfileDef getProfile(int ownerID, int profileID)
    {
        // Example: getProfile(3, 7) returns null at once when owner 3 is absent; otherwise it
        // returns the first profile in owner 3's list whose id is 7.
        List<ProfileDef> ownerProfiles = profilesByOwner.get(ownerID);
        if(ownerProfiles == null) return null;
        for(ProfileDef profile: ownerProfiles){
            if(profile.id == profileID) return profile;
        }
        return null;
    }

    public ProfileText getProfileText(int id)
    {
        // With duplicate ids, the one earliest in the response wins.
        for(ProfileText txt: profileTexts) {
            if(txt.id == id) return txt;
        }
        return null;
    }
}
