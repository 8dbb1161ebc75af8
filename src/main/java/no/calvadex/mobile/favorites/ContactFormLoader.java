/*
 * Posts a contact form to the server as loader number 17. The form arrives as a JSON string in the
 * constructor, and loadInBackground parses it, refuses an empty object and sends it as the body of
 * a POST to ContactForm/AddNewRequest. The Holder it returns has no value, only the endpoint path.
 */
package no.calvadex.mobile.favorites;

import android.os.Bundle;

import no.calvadex.mobile.api.RestClient;
import no.calvadex.mobile.api.AddNewRequestClient;
import no.calvadex.mobile.model.ClientInfo;
import no.calvadex.mobile.model.ContextManagerProvider;
import no.calvadex.mobile.model.Holder;
import no.calvadex.mobile.loader.AbstractLoaderCallbacks;
import no.calvadex.mobile.request.callback.RequestCallback;

import org.json.JSONException;
import org.json.JSONObject;

public final class ContactFormLoader extends AbstractLoaderCallbacks<Void> {
    final String json;

    public ContactFormLoader(ContextManagerProvider loaderProvider, RequestCallback callback, String json) {
        super(loaderProvider, 17, callback);
        this.json = json;
    }

    @Override public final Holder<Void> loadInBackground(Bundle args) {
        ClientInfo ci = ClientInfo.create(context);
        JSONObject jo = null;
        try {
            // Invalid JSON becomes an unchecked RuntimeException with the parse error as its
            // cause.
            jo = new JSONObject(json);
        } catch (JSONException e) {
            RuntimeException re = new RuntimeException("Could not parse json-string", e);
            throw re;
        }
        // An object with no keys, such as the string {}, is refused before any network call is
        // made.
        if (jo.length() == 0) {
            throw new IllegalArgumentException("Cannot post empty contact form");
        }

        RestClient restClient = new AddNewRequestClient(ci, "ContactForm/AddNewRequest");
        restClient.setBody(jo);
        restClient.sendToServer(RestClient.HttpMethod.POST);

        Thread.yield();
        return new Holder<Void>(null, "ContactForm/AddNewRequest");
    }
}
