/*
 * Holds a title and message for an alert and copies them to and from an Android Bundle under the
 * keys "title" and "message".
 */
package no.calvadex.mobile.util;

import android.os.Bundle;

import no.calvadex.mobile.model.BundleSerializable;

public class AlertInfo implements BundleSerializable {
    public CharSequence title;
    public CharSequence message;

    public AlertInfo(AlertInfo i) {
        this.title = i.title;
        this.message = i.message;
    }

    public AlertInfo(CharSequence title, CharSequence message) {
        this.title = title;
        this.message = message;
    }

    /**
     * Reads the keys written by toBundle; a key that is absent leaves its field null.
     */
    public AlertInfo(Bundle bundle) {
        this.title = bundle.getCharSequence("title");
        this.message = bundle.getCharSequence("message");
    }

    public AlertInfo() {

    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putCharSequence("title", this.title);
        bundle.putCharSequence("message", this.message);
        return bundle;
    }

    /**
     * Only null fields take the other alert's values, so an empty but non-null text is kept; other
     * must not be null.
     */
    public void fillMissingFrom(AlertInfo other) {
        if (this.title == null) title = other.title;
        if (this.message == null) message = other.message;
    }

    public AlertInfo setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    public AlertInfo setMessage(CharSequence message) {
        this.message = message;
        return this;
    }

    public final boolean containsHtmlLink() {
        // A plain substring test on the message text, not an HTML parse; a null message gives
        // false.
        return message != null && message.toString().contains("<a href");
    }

    @Override
    public String toString() {
        return "TextAndMessage{" +
                "mTitle=" + title +
                ", message=" + message +
                '}';
    }

}
