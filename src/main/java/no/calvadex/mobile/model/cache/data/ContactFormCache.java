/*
 * Parses a contact-form API response into FormSection objects, each holding one FormItem per
 * field, and carries them across an Android Bundle. setJson walks the ContactForms array and
 * builds a section from each form's ContactFormID and Name. It hands every entry of that form's
 * Fields to parseField, which picks a FormItem subclass from the field's Value.Type. toBundle and
 * the Bundle constructor mirror each other: a "size" count plus one sub-bundle per section, keyed
 * by the section's index as a string.
 */
package no.calvadex.mobile.model.cache.data;

import android.content.Context;
import android.os.Bundle;

import java.util.LinkedHashMap;

import no.calvadex.mobile.error.EndpointException;
import no.calvadex.mobile.model.cache.CachedData.DataType;
import no.calvadex.mobile.model.cache.JsonCachedData;
import no.calvadex.mobile.model.receipt.CachedTextItem;
import no.calvadex.mobile.model.receipt.CheckboxGroupItem;
import no.calvadex.mobile.model.receipt.DateTimeItem;
import no.calvadex.mobile.model.receipt.EmailItem;
import no.calvadex.mobile.model.receipt.FormItem;
import no.calvadex.mobile.model.receipt.FormSection;
import no.calvadex.mobile.model.receipt.PlainTextItem;
import no.calvadex.mobile.model.receipt.RadioGroupItem;
import no.calvadex.mobile.model.receipt.TicketReceiptField;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A cached API result for ContactForms
 */
public final class ContactFormCache extends JsonCachedData
{
    /**
     * Null until setJson or the Bundle constructor fills it; the order follows the ContactForms
     * array.
     */
    public FormSection[] forms;

    public ContactFormCache(Context ctx, DataType type)
    {
        super(ctx, type);
    }

    @Override
    public void setJson(String json)
    {
        // The parent call runs before parsing, so the parent receives the text even when parsing
        // below throws.
        super.setJson(json);
        try{
            JSONObject data = new JSONObject(json);
            JSONArray contactForms = data.getJSONArray("ContactForms");
            // The array is replaced before the loop, so a failure part way through leaves the
            // remaining slots null.
            forms = new FormSection[contactForms.length()];
            for(int i=0;i<contactForms.length();i++){
                JSONObject form = contactForms.getJSONObject(i);
                FormSection section = new FormSection(
                    form.getInt("ContactFormID"),
                    form.getString("Name")
                );
                JSONArray fields = form.getJSONArray("Fields");
                FormItem[] fieldArray = new FormItem[fields.length()];
                for(int j=0;j<fields.length();j++){
                    // The field's position j is passed on, and Date and Tickets items receive it
                    // as their field index.
                    fieldArray[j] = parseField(fields.getJSONObject(j), j, context);
                }
                section.items = fieldArray;
                forms[i] = section;
            }
        } catch(Exception e) {
            // Every failure, including the IllegalArgumentException that parseField throws for an
            // unknown type, surfaces as an EndpointException tagged with the contact-form
            // endpoint.
            throw new EndpointException(e, 5013, DataType.CONTACT_FORM.endpoint);
        }
    }

    /**
     * Each field JSON has a Key at its root and its type-specific settings under Value; any
     * missing required key throws JSONException from the org.json getters.
     */
    private static FormItem parseField(
        JSONObject root, int fieldIndex, Context context
    ) throws JSONException
    {
        JSONObject item = root.getJSONObject("Value");
        String type = item.getString("Type");
        if(type == null || type.length() == 0) {
            throw new IllegalArgumentException(
                "Field type is missing/empty"
            );
        }

        String title = item.getString("Title");
        String key = root.getString("Key");
        // Type strings are matched exactly and case-sensitively: "TextBox" with MaxLength 200
        // yields a PlainTextItem limited to 200, while "textbox" reaches the final else and
        // throws.
        if(type.equals("TextBox")) {
            int maxLength = item.getInt("MaxLength");
            return new PlainTextItem(key, title, maxLength);
        } else if(type.equals("TextLine")) {
            int maxLength = item.getInt("MaxLength");
            String cacheID = item.getString("CacheID");
            return new CachedTextItem(
                key, title, maxLength, cacheID, context
            );
        } else if(type.equals("TexLineEmail")) {
            int maxLength = item.getInt("MaxLength");
            return new EmailItem(key, title, maxLength, context);
        } else if(type.equals("RadioButton")) {
            JSONArray optionsJson = item.getJSONArray("Options");
            // LinkedHashMap keeps the options in JSON order; a repeated ID keeps its first
            // position but takes the later Title.
            LinkedHashMap<String, String> options =
                new LinkedHashMap<String, String>();
            for(int j=0;j<optionsJson.length();j++){
                JSONObject subItem = optionsJson.getJSONObject(j);
                options.put(subItem.getString("ID"), subItem.getString("Title"));
            }
            return new RadioGroupItem(key, title, options);
        } else if(type.equals("Date")) {
            return new DateTimeItem(key, title, fieldIndex);
        } else if(type.equals("CheckBox")) {
            JSONArray optionsJson = item.getJSONArray("Options");
            LinkedHashMap<String, String> options =
                new LinkedHashMap<String, String>();
            for(int j=0;j<optionsJson.length();j++){
                JSONObject subItem = optionsJson.getJSONObject(j);
                options.put(subItem.getString("ID"), subItem.getString("Title"));
            }
            return new CheckboxGroupItem(key, title, options);
        } else if(type.equals("Tickets")) {
            int minTickets = item.getInt("MinTickets");
            int maxTickets = item.getInt("MaxTickets");
            return new TicketReceiptField(key, title, minTickets, maxTickets,
                fieldIndex, context
            );
        } else {
            // Rejecting an unknown type aborts the whole response rather than skipping that one
            // field.
            throw new IllegalArgumentException(
                "Field type "+ type + " is not supported"
            );
        }
    }

    public ContactFormCache(Context ctx, Bundle bundle)
    {
        super(ctx, bundle);
        // The key is absent when toBundle ran with forms null, so forms stays null here too.
        if(!bundle.containsKey("size")) return;
        forms = new FormSection[bundle.getInt("size")];
        for(int i=0; i<forms.length; i++){
            forms[i] = new FormSection(bundle.getBundle(String.valueOf(i)));
        }
    }

    @Override
    public Bundle toBundle()
    {
        Bundle bundle = super.toBundle();
        if(forms == null) return bundle;
        // Example: two sections give "size"=2 plus sub-bundles under "0" and "1", which the Bundle
        // constructor reads back in the same order.
        bundle.putInt("size", forms.length);
        for(int i=0;i<forms.length;i++){
            bundle.putBundle(String.valueOf(i), forms[i].toBundle());
        }
        return bundle;
    }
}
