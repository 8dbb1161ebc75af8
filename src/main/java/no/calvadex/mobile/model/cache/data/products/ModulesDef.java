/*
 * Keeps an ordered list of integer module ids for an action. It is built from a JSON array or
 * restored from a Bundle, and written back with toBundle under the key "m". className is the key
 * ActionDef uses to nest this Bundle inside its own.
 */
package no.calvadex.mobile.model.cache.data.products;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import no.calvadex.mobile.model.BundleSerializable;

import org.json.JSONArray;
import org.json.JSONException;

public final class ModulesDef implements BundleSerializable
{
    public final static Companion companion = new Companion();

    public final static String className = ModulesDef.class.getName();

    public final ArrayList<Integer> moduleIds;

    public ModulesDef(Bundle bundle) {
        Intrinsics.checkNotNullParameter(bundle, "bundle");

        ArrayList<Integer> list = bundle.getIntegerArrayList("m");

        // A Bundle without an "m" list is rejected instead of giving an empty list.
        if (list == null) throw new IllegalStateException();

        moduleIds = list;
    }

    private ModulesDef(ArrayList<Integer> arrayList) {
        Intrinsics.checkNotNullParameter(arrayList, "list");

        moduleIds = arrayList;
    }

    @Override
    public final Bundle toBundle()
    {
        Bundle bundle = new Bundle();
        bundle.putIntegerArrayList("m", moduleIds);
        return bundle;
    }

    /**
     * True only when the list is not empty and its final id equals moduleId: for [4, 7], 7 gives
     * true and 4 gives false.
     */
    public final boolean containsLast(int moduleId)
    {
        ArrayList<Integer> list = moduleIds;
        Intrinsics.checkNotNullParameter((List<?>) list, "<this>");

        Integer last = list.isEmpty() ? null : list.get(list.size() - 1);
        return last != null && last == moduleId;
    }

    public ModulesDef(JSONArray array) throws JSONException
    {
        Intrinsics.checkNotNullParameter(array, "array");

        ArrayList<Integer> list = new ArrayList<>();

        // Keeps the JSON order, so the last element stays the one that containsLast checks. A
        // non-number entry throws JSONException.
        for (int i = 0, length = array.length(); i < length; i++) {
            list.add(array.getInt(i));
        }

        moduleIds = list;
    }

    public final static class Companion
    {
        private Companion() {}
    }

}
