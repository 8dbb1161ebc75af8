/*
 * Runs one service status check for a worker task. The shared instance is handed to
 * WorkerTaskKt.workerTask as a one-argument function, and the bridge invoke casts its argument to
 * Context. The private invoke then sends a GET to the Common/CheckStatus path and returns a Holder
 * with no value, tagged with that path.
 */
package no.calvadex.mobile.favorites;

import android.content.Context;

import androidx.annotation.WorkerThread;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import no.calvadex.mobile.api.RestClient;
import no.calvadex.mobile.api.StatusRequest;
import no.calvadex.mobile.model.ClientInfo;
import no.calvadex.mobile.model.Holder;

final class CheckStatusAction extends Lambda implements Function1 {
    public static final CheckStatusAction INSTANCE = new CheckStatusAction();

    @Override
    public final Object invoke( Object arg )
    {
        // Any argument that is not a Context fails here with ClassCastException.
        return this.invoke( (Context) arg );
    }

    /**
     * Sends a status request to the server.
     *
     * @param context The current context.
     *
     * @return Holder object without a value.
     */
    @WorkerThread
    private Holder invoke( @NotNull Context context )
    {
        ClientInfo info = ClientInfo.create( context );
        StatusRequest request = new StatusRequest( info, "Common/CheckStatus" );
        request.sendToServer( RestClient.HttpMethod.GET );
        Thread.yield();
        Holder response = new Holder( (Object) null, "Common/CheckStatus" );
        return response;
    }

    CheckStatusAction()
    {
        super( 1 );
    }
}
