package no.calvadex.mobile.service;

import static no.calvadex.mobile.util.Logger.logDebug;
import static no.calvadex.mobile.util.Logger.logException;
import static no.calvadex.mobile.util.Logger.logInfo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.core.content.ContextCompat;

import no.calvadex.mobile.util.MessageFactory;

public final class ServiceClientMessenger {

    static String TAG = "SynchronizerClientMessenger";

    private ServiceConnection mConnection;

    private Messenger serviceMessenger;

    private Messenger clientMessenger;

    Context context;

    String clientClassName;

    /**
     * Private; instances come only from bind, which also sets mConnection.
     */
    private ServiceClientMessenger(final Context context, final Messenger clientMessenger,
                                   final String clientClassName) {
        this.clientMessenger = clientMessenger;
        this.context = context;
        this.clientClassName = clientClassName;
        logInfo(TAG, "Created new ServiceClientMessenger with client class name " + clientClassName);
    }

    /**
     * Combine creating a Client messenger and bind to a service via the messenger and start the
     * given intent upon connection.
     * @param clientHandler handler for the client messenger to send.
     */
    public static ServiceClientMessenger bind(Handler clientHandler, Context context, String clientClassName,
                                              Class<?> serviceClass, final Intent activityIntent) {
        Messenger clientMessenger = new Messenger(clientHandler);
        final ServiceClientMessenger client = new ServiceClientMessenger(context, clientMessenger, clientClassName);

        // Binding is explicit to serviceClass. BIND_AUTO_CREATE below creates the service if it is
        // not running.
        Intent serviceIntent = new Intent(client.context, serviceClass);
        client.mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // This is called when the connection with the service has been
                // established, giving us the object we can use to
                // interact with the service.
                client.serviceMessenger = new Messenger(service);
                try {
                    // Register this client with the service, marked as visible
                    Message registrationMsg = Message.obtain();
                    // 33 is the registration code the service must recognise. replyTo gives it the
                    // messenger for sending back to this client.
                    registrationMsg.what = 33;
                    Bundle bundle = new Bundle();
                    bundle.putString("className", client.clientClassName);
                    bundle.putBoolean("visible", true);
                    registrationMsg.setData(bundle);
                    registrationMsg.replyTo = client.clientMessenger;
                    client.serviceMessenger.send(registrationMsg);
                    logInfo(TAG, "Successfully sent instance of messenger to Synchronize service");
                } catch (final Exception e) {
                    logException(TAG, "Sending instance of messenger to Synchronize service failed",
                        e);
                    // Clearing the messenger makes send() return false and unbind() skip the
                    // unregister message. The activity intent below is still started.
                    client.serviceMessenger = null;
                }
                // Start the given intent once the service is bound.
                if (activityIntent != null) {
                    // Started after registration, so the service can already address this client
                    // when it handles the intent.
                    ContextCompat.startForegroundService(client.context, activityIntent);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                client.serviceMessenger = null;
                logInfo(TAG, "Sync service disconnected");
            }
        };
        // On failure the client is still returned. serviceMessenger stays null, so send() returns
        // false until a connection arrives.
        if (!client.context.bindService(serviceIntent, client.mConnection, Context.BIND_AUTO_CREATE)) {
            logDebug(TAG, "Failed to bind to Syncronizing service.");
        }

        return client;
    }

    /**
     * When unbinding, a message with the client class name is sent to the service.
     */
    public void unbind(Context context) {
        // The unregister message is sent only while connected. unbindService throws
        // IllegalArgumentException if this connection is not bound.
        if (serviceMessenger != null) {
            try {
                Message unregisterMsg = MessageFactory.createClassNameMessage(clientClassName);
                serviceMessenger.send(unregisterMsg);
            } catch (RemoteException exception) {
                logException(TAG, "Unregistering from service failed. Client " + clientClassName, exception);
            }
        }
        try {
            context.unbindService(mConnection);
            logInfo(TAG, "Successfully unbinded " + clientClassName + " from service.");
        } catch (IllegalArgumentException exception) {
            logException(TAG, "Unbinding from service failed. Client " + clientClassName, exception);
        }
    }

    /**
     * Sends a message to the service.
     * @param message a self-contained message object to be posted on the Service.
     * @return true if the message could be sent.
     */
    public boolean send(Message message) {
        // Nothing is queued: a message sent before connection, or after a disconnect or failed
        // registration, is lost and reported as false.
        if (serviceMessenger != null) {
            try {
                serviceMessenger.send(message);
                return true;
            } catch (RemoteException e) {
                return false;
            }
        }
        return false;
    }
}
