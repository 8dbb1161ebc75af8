package no.calvadex.mobile.api;

import no.calvadex.mobile.model.ClientInfo;

/**
 * GET of the ticket details text; the reply body is appended as it is to the caller's builder.
 */
public final class TicketDetailsRestClient extends StringRestClient {
    final StringBuilder builder;

    public TicketDetailsRestClient(final ClientInfo clientInfo, final CharSequence url, final StringBuilder builder) {
        super(clientInfo, url);
        this.builder = builder;
    }

    @Override
    protected final void parseResponse(final String body) {
        builder.append(body);
    }
}
