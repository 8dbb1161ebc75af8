package no.calvadex.mobile.service;

import static no.calvadex.mobile.util.Logger.logThrowable;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.concurrent.ConcurrentHashMap;

public final class ServiceServerMessenger {
    /**
     * Holds at most one message. A newer undeliverable message replaces the older one.
     */
    private TargetedMessage pending;

    public Messenger messenger;
    /**
     * Keyed by client class name, so re-registering the same class replaces its earlier messenger.
     */
    public ConcurrentHashMap<String, ClientRegistration> clients;

    /**
     * Create a server messenger for the given service messenger.
     */
    public ServiceServerMessenger(Messenger serviceMessenger) {
        this.messenger = serviceMessenger;
        clients = new ConcurrentHashMap<>();
    }

    /**
     * Flush the pending message if its destination can receive it now.
     */
    public void flushPending() {
        if (pending != null) {
            ClientRegistration client = clients.get(pending.targetClassName);
            // Deliverable when the client is registered and either visible or visibility is not
            // required. Otherwise pending is kept for the next flush.
            if (client != null && (pending.requireVisible && client.visible
                    || !pending.requireVisible)) {
                deliver(pending);
            }
        }
    }

    public boolean send(Message message, String destinationClassName) {
        // Plain sends also fall back to pending when the client is not registered.
        return deliver(new TargetedMessage(destinationClassName, message, false));
    }

    /**
     * Sends a message that is only delivered while the destination client is visible.
     * @param message the message to send
     * @param destinationClassName the class name of the client to deliver to.
     * @return true if it was sent immediately. False if it is kept pending.
     */
    public boolean sendVisible(Message message, String destinationClassName) {
        return deliver(new TargetedMessage(destinationClassName, message, true));
    }

    private boolean deliver(TargetedMessage message) {
        ClientRegistration client = clients.get(message.targetClassName);
        if (client != null &&
                (message.requireVisible && client.visible || !message.requireVisible)) {
            try {
                client.messenger.send(message.message);
                // A successful delivery clears pending only when the message delivered was the
                // pending one.
                if (pending == message) {
                    pending = null;
                }
                return true;
            } catch (RemoteException e) {
                // Remove the client from the possible destinations; it may have exited.
                logThrowable("ServiceServerMessenger", "Sending message failed", e);
                // The client is dropped on failure, so the message becomes pending until the class
                // registers again.
                clients.remove(message.targetClassName);
            }
        }

        // Store for delivering at a later point
        pending = message;
        return false;
    }

    public final class ClientRegistration {
        Messenger messenger;
        public boolean visible;

        public ClientRegistration(Messenger messenger, boolean visible) {
            this.messenger = messenger;
            this.visible = visible;
        }
    }
}
