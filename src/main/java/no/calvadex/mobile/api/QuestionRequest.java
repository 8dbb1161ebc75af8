/*
 * Request client that builds one Question from the raw response and the given TicketMachineAction,
 * and stores it in slot 0 of the caller's array.
 */
package no.calvadex.mobile.api;

import no.calvadex.mobile.model.ClientInfo;
import no.calvadex.mobile.model.action.distance.Question;
import no.calvadex.mobile.model.action.distance.TicketMachineAction;

import org.json.JSONException;

public final class QuestionRequest extends StringRestClient {

    public QuestionRequest(ClientInfo clientInfo, final CharSequence opSignature, final Question[] questions, final TicketMachineAction action) {
        super(clientInfo, opSignature);
        this.questions = questions;
        this.action = action;
    }

    @Override
    protected final void parseResponse(String json) throws JSONException {
        questions[0] = new Question(action, json);
    }

    final Question[] questions;
    final TicketMachineAction action;
}
