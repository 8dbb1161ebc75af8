/*
 * Contract for models that can write themselves to a JSONObject.
 */
package no.calvadex.mobile.model;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonSerializable {

  JSONObject toJson() throws JSONException;
}
