/*
 * Reads a required confirmation URL and an optional replacement ticket id, which defaults to 0,
 * from a JSON object.
 */
package no.calvadex.mobile.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class TicketConfirmation
{
  public String confirmationUrl;
  private int replaceTicketId;
  
  public TicketConfirmation(JSONObject object)
    throws JSONException
  {
    confirmationUrl = object.getString("ConfirmationUrl");
    replaceTicketId = object.optInt("ReplaceTicketID", 0);
  }
}
