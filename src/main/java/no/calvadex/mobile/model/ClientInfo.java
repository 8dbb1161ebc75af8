/*
 * Pairs a Context with a client name. create takes the name from the value field of
 * SecurityServiceManager.getInstanceId(context), cast to String.
 */
package no.calvadex.mobile.model;

import android.content.Context;

import no.calvadex.mobile.favorites.SecurityServiceManager;

public final class ClientInfo {
  public final Context context;

  public String name;

  public ClientInfo(Context context, String name) {
    this.context = context;
    this.name = name;
  }

  public static ClientInfo create(Context context) {
    return new ClientInfo(context, (String) SecurityServiceManager.getInstanceId(context).value);
  }
}
