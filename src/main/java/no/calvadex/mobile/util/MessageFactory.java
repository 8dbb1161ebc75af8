/*
 * Builds pooled android.os.Message objects that are told apart by their what code: 34 carries a
 * className string, and 35 adds a visible flag.
 */
package no.calvadex.mobile.util;

import android.os.Bundle;
import android.os.Message;

public final class MessageFactory {
    public static Message createClassNameMessage(String className) {
        // Message.obtain reuses a pooled instance instead of allocating a new one.
        Message message = Message.obtain();
        message.what = 34;
        Bundle data = new Bundle();
        data.putString("className", className);
        message.setData(data);
        return message;
    }

    /** The ticket view's name for createVisibilityMessage. */
    public static Message clientState(String className, boolean visible) {
        return createVisibilityMessage(className, visible);
    }

    public static Message createVisibilityMessage(String className, boolean visible) {
        Message message = Message.obtain();
        message.what = 35;
        Bundle data = new Bundle();
        data.putString("className", className);
        data.putBoolean("visible", visible);
        message.setData(data);
        return message;
    }
}
