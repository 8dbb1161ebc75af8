package no.calvadex.mobile.service;

import android.os.Message;

/**
 * Represents a message and the client class it is destined for.
 */
public final class TargetedMessage {
    /**
     * The name of the class to send the message to.
     */
    final String targetClassName;

    /**
     * The actual message to be sent.
     */
    final Message message;

    /**
     * Whether the class must be visible at sending time of the message.
     */
    final boolean requireVisible;

    /**
     * Immutable once built. When requireVisible is false, the message goes as soon as the target
     * is registered, visible or not.
     */
    public TargetedMessage(String targetClassName, Message message, boolean requireVisible) {
        this.targetClassName = targetClassName;
        this.message = message;
        this.requireVisible = requireVisible;
    }
}
