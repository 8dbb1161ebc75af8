/*
 * Cached JSON data for the action list. setJson hands the raw text to the base class, then parses
 * the "Actions" array into ActionDef objects. getActions and findById read that parsed list, so
 * setJson must run first or they meet a null list. measureMaxWidth is a separate static helper
 * that sizes a button to fit its widest action name.
 */
package no.calvadex.mobile.model.cache.data.products;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import no.akt.aktbillett.R;
import no.calvadex.mobile.error.EndpointException;
import no.calvadex.mobile.model.cache.CachedData;
import no.calvadex.mobile.model.cache.JsonCachedData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ActionsData extends JsonCachedData
{
    private List<ActionDef> actions;

    public ActionsData(Context context, CachedData.DataType dataType)
    {
        super(context, dataType);
    }

    @Override
    public final void setJson(String json)
    {
        super.setJson(json);

        try {
            // Any failure, whether JSON or ActionDef parsing, is rethrown as an EndpointException
            // with code 5013 for the ACTIONS endpoint.
            parseActions(new JSONObject(json).getJSONArray("Actions"));
        }
        catch (Exception e) {
            throw new EndpointException(e, 5013, CachedData.DataType.ACTIONS.endpoint);
        }
    }

    private void parseActions(JSONArray jActions) throws JSONException
    {
        actions = new ArrayList<>(jActions.length());

        for (int i = 0; i < jActions.length(); i++)
            actions.add(new ActionDef(jActions.getJSONObject(i)));
    }

    public final List<ActionDef> getActions(ActionFilter filter)
    {
        // With no filter it returns the cached list itself, so a caller that changes it changes
        // the cache.
        if (filter == null) return actions;
        else return filter.apply(actions);
    }

    /**
     * Returns the first action with the id, or null when none matches.
     */
    public final ActionDef findById(int actionId)
    {
        for (ActionDef action : actions) {
            if (action.actionId == actionId) return action;
        }

        return null;
    }

    /**
     * Measures each name with the button's own text paint, puts the widest name into the button,
     * measures the whole button, then puts the old text back so the view looks unchanged.
     */
    public static int measureMaxWidth(Activity activity, List<ActionDef> actions, ViewGroup btnAction)
    {
        int max = 0;
        String cWidest = "";

        TextView txtText = btnAction.findViewById(R.id.text_txt);
        CharSequence cOld = txtText.getText();

        // The bound drops an odd last element: with 5 actions only indexes 0 to 3 are measured,
        // and with 4 all four are.
        for (int i=0; i < actions.size() - actions.size() % 2; i++) {
            ActionDef action = actions.get(i);

            Rect bounds = new Rect();

            txtText.getPaint().getTextBounds(action.name, 0, action.name.length(), bounds);

            int width = bounds.width();

            if (width > max) {
                max = width;
                cWidest = action.name;
            }
        }

        txtText.setText(cWidest);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        btnAction.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);

        // The result is the whole button's width with the widest text, not the raw text width in
        // max.
        max = btnAction.getMeasuredWidth();

        txtText.setText(cOld);
        return max;
    }

}
