/*
 * Applies pickup code status updates from the server to local tickets. parseJson reads the
 * PrePurchasedTicketStatus array and, for each entry, calls the ticket DAO update matching its
 * Status. Once the whole body has been consumed it sets result[0] to true. ReturnCode 201 is
 * neither an error nor parsed, which leaves result[0] as the caller set it.
 */
package no.calvadex.mobile.api;

import android.util.JsonReader;

import java.io.IOException;
import java.util.Date;

import no.calvadex.mobile.db.AppDatabase;
import no.calvadex.mobile.db.dao.BaseDao;
import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.error.AppServerException;
import no.calvadex.mobile.error.CodeException;
import no.calvadex.mobile.model.ClientInfo;
import no.calvadex.mobile.util.Logger;

public final class PickupStatusRestClient extends JsonRestClient {

    public PickupStatusRestClient(ClientInfo clientInfo, final CharSequence opSignature, final Boolean[] result) {
        super(clientInfo, opSignature);
        this.result = result;
    }

    @Override
    protected final AppServerException createErrorForCode(int returnCode) {
        if (returnCode == 201) {
            return null;
        }
        return super.createErrorForCode(returnCode);
    }

    @Override
    protected final boolean shouldParseBody(androidx.collection.SimpleArrayMap<String, String> headers) {
        // Same check as the error mapping: a 201 means there is no body to read.
        if (Integer.parseInt(headers.get("ReturnCode")) == 201) {
            return false;
        }
        return super.shouldParseBody(headers);
    }

    @Override
    protected final void parseJson(JsonReader reader) throws IOException {
        // Shares the BaseDao.class monitor with ClosestStopsRequest.parseJson. No transaction is
        // opened here, so updates applied before a later failure are not undone by this method.
        synchronized (BaseDao.class) {
            try {
                AppDatabase db = AppDatabase.companion.getDatabase(context, null);
                reader.beginObject();
                // The first field must be PrePurchasedTicketStatus; anything else fails as
                // CodeException 5014.
                if (!reader.nextName().equals("PrePurchasedTicketStatus")) {
                    throw new IllegalArgumentException("Expected field: PrePurchasedTicketStatus");
                }
                reader.beginArray();
                while (reader.hasNext()) {
                    reader.beginObject();
                    // Fields missing from an entry keep -1, so an entry without Status falls
                    // through to the debug log and changes nothing.
                    long ticketID = -1;
                    long date = -1;
                    int status = -1;
                    while (reader.hasNext()) {
                        String name = reader.nextName();
                        int idx = -1;
                        // Each hash case is confirmed with equals, so only the exact names
                        // TicketID, Status and Date are read; other fields are skipped.
                        switch (name.hashCode()) {
                            case -1808614382:
                                if (name.equals("Status")) {
                                    idx = 1;
                                    break;
                                }
                                break;
                            case 2002011463:
                                if (name.equals("TicketID")) {
                                    idx = 0;
                                    break;
                                }
                                break;
                            case  2122702:
                                if (name.equals("Date")) {
                                    idx = 2;
                                    break;
                                }
                                break;
                        }
                        switch (idx) {
                            case 0:
                                ticketID = reader.nextInt();
                                break;
                            case 1:
                                status = reader.nextInt();
                                break;
                            case 2:
                                // Date arrives in seconds and is held in milliseconds for the
                                // logged Date; the DAO gets it divided back, e.g. 90 becomes 90000
                                // and then 90 again.
                                date = reader.nextLong() * 1000;
                                break;
                            default:
                                reader.skipValue();
                                break;
                        }
                    }
                    switch (status) {
                        // Status 1 resets the order to ready for pickup, 2 marks it picked up and
                        // 3 marks it cancelled; the last two store the date in seconds.
                        case 1:
                            Logger.logInfo("PickupCodeClient", "Setting PickupCode " + ticketID + " ready for pickup");
                            db.ticketDao().resetOrderStatus(ticketID);
                            break;
                        case 2:
                            Logger.logInfo("PickupCodeClient", "Setting PickupCode " + ticketID + " picked up at " + new Date(date));
                            db.ticketDao().setPickedUp(ticketID, date / 1000);
                            break;
                        case 3:
                            Logger.logInfo("PickupCodeClient", "Setting PickupCode " + ticketID + " cancelled at " + new Date(date));
                            db.ticketDao().setCancelled(ticketID, date / 1000);
                            break;
                        default:
                            Logger.logDebug("PickupCodeClient", "Unsupported pickup code status: " + status);
                            break;
                    }
                    reader.endObject();
                }
                reader.endArray();
                reader.endObject();
                // Set only after the closing brace was read, so any earlier failure leaves
                // result[0] unchanged.
                result[0] = true;
            } catch (Exception e) {
                // AppException passes through; other exceptions become CodeException 5014.
                if (e instanceof AppException) {
                    throw e;
                }
                throw new CodeException(e, 5014);
            }
        }
    }

    final Boolean[] result;
}
