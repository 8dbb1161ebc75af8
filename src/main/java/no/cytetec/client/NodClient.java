/*
 * Sends a client context to a server and runs the exchange that follows. pickupWithGroupId builds
 * the group URL and calls performPickup, which serializes the context, posts it through listener
 * with at most five attempts, classifies the HTTP status through retryPolicy, and hands accepted
 * bodies to a NodClientResponseParser. While the parser returns true and the response names a URL,
 * the parser's output is posted there as the next request. registerThread and toXml record threads
 * and wait for them, and monitor times each stage.
 */
package no.cytetec.client;

import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.HashSet;

import no.cytetec.client.commands.NodClientResponseParser;
import no.cytetec.client.commands.ResponseHandler;
import no.a.a.service.ClientInfo;
import no.a.a.service.FrameTransceiver;
import no.a.a.service.HttpResponse;
import no.a.a.service.HttpTransport;
import no.a.a.service.Identifiable;
import no.a.a.service.Loggable;
import no.a.a.service.LoggingStatusHandler;
import no.a.a.service.MessageListener;
import no.a.a.service.MessageLogger;
import no.a.a.service.MetricsReporter;
import no.a.a.service.Printable;
import no.a.a.service.ResponseOkException;
import no.a.a.service.StatusHandler;
import no.a.a.util.PerfMon;

/**
 * NodClient talks to NOD, retrying failed attempts and following redirects.
 * If a pickup fails the client throws {@link NodException}.
 */
public final class NodClient {
   /**
    * Preset base URLs for three environments; they are public and mutable, and baseUrl starts
    * empty rather than taking one of them.
    */
   public static String productionUrl = "https://backend.transit.example/nod";
   public static String qaUrl = "https://backend-qa.transit.example/nod";
   public static String testUrl = "https://backend-test.transit.example/nod";

   public static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("NODClient");
    /**
     * Base URL of the NOD server
     */
    public String baseUrl = "";

    public FrameTransceiver config = null;
    /**
     * Sends every request: performPickup calls post when it has a body and fetch otherwise, so it
     * must be set before a pickup since it starts null.
     */
    public HttpTransport listener = null;
    public MessageListener store = new MessageLogger();
    public ClientInfo statistics = null;
    public Loggable sessionListener = null;
    /**
     * Created by the constructor; performPickup asks it whether to retry, follow a redirect or
     * parse a response with an error status.
     */
    private StatusHandler retryPolicy;
    public Identifiable profiler = null;

    public MetricsReporter receiptHandler = null;
    public Printable session = null;
    /**
     * Collects timings under performPickup, httpListener and PARSE, plus the accumulated
     * pickupWithGroupID total.
     */
    public PerfMon monitor = new PerfMon();

    /**
     * Threads registered through registerThread, joined by toXml()
     */
    private HashSet<Thread> activeThreads = new HashSet<Thread>();

    public final NodContext context;


    /**
     * Constructor.
     *
     * @param context
     *           the context for this connection
     *
     */
    public NodClient(NodContext context) {
        retryPolicy = new LoggingStatusHandler();
        this.context = context;
        // Logs one line naming the most detailed enabled level; the debug case is reported through
        // info.
        if (LOG.isDebugEnabled()) {
            LOG.info("LOGGING ON LOGLEVEL DEBUG. THIS MAY IMPACT PERFORMANCE");
        } else {
            if (LOG.isInfoEnabled()) {
                LOG.info("LOGGING ON LOGLEVEL INFO");
            } else {
                if (LOG.isWarnEnabled()) {
                    LOG.warn("LOGGING ON LOGLEVEL WARN");
                } else {
                    if (LOG.isErrorEnabled()) {
                        LOG.error("LOGGING ON LOGLEVEL ERROR");
                    }
                }
            }
        }
    }

    /**
     * Synchronized on the client, so pickups on one client run one at a time and registerThread
     * and toXml from other threads wait until it ends; calls from the same thread, such as from
     * the parser that receives this client, reenter the lock.
     */
    private synchronized void performPickup(URL url) throws NodException {
        try {
            monitor.start("performPickup");
            LOG.info("PerformPickup on URL {}", url);
            // The serialized context is the first request body; later rounds replace it with
            // parser output.
            String xmlContent = context.toXml();
            // Turns any failure of the parser into a NodException, passing an existing
            // NodException on unchanged, so parse throws only that type.
            ResponseHandler handler = new ResponseHandler() {
                @Override
                public final boolean parse(Reader reader, Writer writer) throws NodException {
                    try {
                        return new NodClientResponseParser().parseResponse(reader, writer, NodClient.this);
                    } catch (Throwable t) {
                        NodClient.LOG.info("Pickup failed", t);
                        if (t instanceof NodException) {
                            throw (NodException) t;
                        }
                        throw new NodException("Internal error: Pickup Failed", t);
                    }
                }

                @Override
                public final String getContentType() {
                    return "application/xml";
                }

                @Override
                public final String getAcceptType() {
                    return "application/xml";
                }
            };
            HttpResponse response = null;

            // ---- Entering command loop ----
            while (url != null) {
                boolean retry;
                boolean processResponse;
                // Reset for each URL, so every round of the command loop gets its own five
                // attempts.
                int retries = 0;
                int retryInMillis = 0;
                // ---- Entering retry loop ----
                do {
                    if ((retries > 0)) {
                        try {
                            // The first attempt does not sleep. An interrupt ends the sleep early
                            // and ends the pickup.
                            Thread.sleep(retryInMillis);
                        } catch (InterruptedException ie) {
                            // Restores the interrupt flag, which is cleared when
                            // InterruptedException is thrown, so callers can still see it.
                            Thread.currentThread().interrupt();
                            throw new NodException("Internal error: Pickup interrupted", ie);
                        }
                    }
                    retries++;
                    try {
                        retryPolicy.handleSubmitting(url);
                        try {
                            monitor.start("httpListener");
                            // send command to NOD and wait for response
                            if (xmlContent != null) {
                                response = this.listener.post(url, this.context, xmlContent, handler);
                            } else {
                                response = this.listener.fetch(url);
                            }
                        } finally {
                            // Runs in finally so the httpListener timer stops even when the
                            // transport throws; monitor.addTime adds response.contentLength to its
                            // total.
                            if ((response != null) && (response.contentLength != null)) {
                                monitor.addTime("NOD_USEDMILLIS", response.contentLength);
                            }
                            monitor.stop("httpListener");
                        }
                        //-- 408 counts as a failed attempt that may be retried
                        if ((response != null) && (response.statusCode == 408)) {
                            throw new ResponseOkException("HTTP 408 Request Timeout received");
                        }
                        retry = false;
                    } catch (ResponseOkException ex) {
                        LOG.debug("Communication attempt number " + retries + " with NOD failed. Possible retry after {}ms...", ex.statusCode, ex);
                        // The exception's statusCode is used as the wait in milliseconds before
                        // the next attempt, and handleExpired decides whether another attempt is
                        // made.
                        retryInMillis = ex.statusCode;
                        retry = this.retryPolicy.handleExpired(url, retryInMillis);
                    }
                    processResponse = true;
                } while ((retries < 5) && retry);
                // ---- Leaving retry loop ----

                if ((retries >= 5) && retry) {
                    // Reached only when the fifth attempt also asked for a retry: five attempts
                    // with four sleeps between them, then this exception.
                    throw new NodException("System currently unavailable");
                }

                Integer status = null;
                boolean followRedirect = false;
                // Any response enables following response.url after parsing; every non-success
                // branch below clears this again.
                if (response != null) {
                    status = response.statusCode;
                    followRedirect = true;
                }

                if (status != null) {
                    switch (status) {
                        // A 303 is followed with a GET of response.url, and the status of that
                        // answer is then classified by the default branch below.
                        case 303:
                            this.retryPolicy.handleRedirect(url, response.url);
                            url = response.url;
                            LOG.warn("Following NOD Redirect to URL {}", url);
                            response = this.listener.fetch(url);
                            if (response != null) {
                                status = response.statusCode;
                            } else {
                                followRedirect = false;
                            }
                        //-- Falling through to process response
                        default:
                            // Statuses 100 to 299 are parsed directly, so 204 is parsed while 302
                            // goes to the handler switch.
                            if (status >= 100 & status <= 299) {
                                LOG.info("NOD Returned Response statuscode OK: {}", status);
                                processResponse = true;
                            } else {
                                switch (status) {
                                    case 401:
                                        processResponse = this.retryPolicy.handleUnauthorized(url, this.context.getServiceUrl());
                                        break;
                                    case 403:
                                        processResponse = this.retryPolicy.handleForbidden(url, this.context.getServiceUrl());
                                        break;
                                    case 404:
                                        processResponse = this.retryPolicy.handleNotFound(url);
                                        break;
                                    case 409:
                                        processResponse = this.retryPolicy.handleConflict(url);
                                        break;
                                    case 410:
                                        processResponse = this.retryPolicy.handleGone(url);
                                        break;
                                    case 503:
                                        // retry date from the response, computed but not passed on
                                        Calendar c = Calendar.getInstance();
                                        if (response.returnCode != null) {
                                            c.setLenient(true);
                                            // Field 13 is Calendar.SECOND, so the date lies
                                            // returnCode seconds from now.
                                            c.add(13, response.returnCode);
                                        }
                                        c.getTime();

                                        processResponse = this.retryPolicy.handleUnavailable(url);
                                        break;
                                    default:
                                        //-- Other status codes
                                        processResponse = this.retryPolicy.handleResponse(status, response);
                                }
                                followRedirect = false;
                            }
                            break;
                    }
                } else {
                    // Without a response nothing is parsed and the loop ends.
                    processResponse = false;
                }

                StringWriter output = new StringWriter(1024);
                if (processResponse) {
                    try {
                        monitor.start("PARSE");
                        // The body is read as UTF-8; the parser's result decides, together with
                        // followRedirect, whether another round follows.
                        processResponse = handler.parse(new InputStreamReader(response.body, "utf-8"), output);
                    } catch (UnsupportedEncodingException ex) {
                        throw new NodException("Unable to communicate with NOD", ex);
                    } finally {
                        monitor.stop("PARSE");
                    }
                }

                // continue with the parsed output at the URL of the response
                if (processResponse & followRedirect) {
                    // The parser output becomes the next request body, posted to the URL the
                    // response named; a null response.url ends the loop.
                    xmlContent = output.toString();
                    url = response.url;
                } else {
                    url = null;
                }
            }
        } finally {
            // Stops the pickup timer on every exit, exceptions included.
            monitor.stop("performPickup");
        }

    }

    /**
     * Totals restart for each pickup; baseUrl "B" and groupID "7" give
     * "B/services/client/group/7/nodsession", with groupID inserted exactly as given.
     */
    public final void pickupWithGroupId(String groupID) throws NodException {
        try {
            monitor.totals.clear();
            monitor.startAccumulated("pickupWithGroupID");
            StringBuilder sb = new StringBuilder();
            sb.append(this.baseUrl);
            sb.append("/services/client/group/");
            sb.append(groupID);
            sb.append("/nodsession");

            try {
                performPickup(new URL(sb.toString()));
            } catch (MalformedURLException ex) {
                // The message carries the built URL text appended directly after the fixed message
                // text.
                throw new NodException("Illegal NOD URL".concat(String.valueOf(sb)), ex);
            }
        } finally {
            monitor.stopAccumulated("pickupWithGroupID");
        }

    }

    //Registers a thread to be waited for by toXml()
    public final synchronized void registerThread(Thread t) {
        // A HashSet, so registering the same thread twice keeps a single entry.
        activeThreads.add(t);
    }

    //Waits for all registered threads to finish, then forgets them
    public final synchronized void toXml() throws NodException {
        // Joins in set order, which is unspecified; an interrupt stops the loop and skips clear,
        // so the remaining threads stay registered.
        for (Thread t : activeThreads) {
            try {
                t.join();
            } catch (InterruptedException ie) {
                throw new NodException("Internal error: Parallel processing of commands failed.", ie);
            }
        }
        activeThreads.clear();
    }
}
