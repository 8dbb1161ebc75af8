/*
 * Receives an inspection report whose last argument is Base64-encoded XML, parses it into an
 * Inspection and keeps it for getResult. Parse, configuration and IO failures are rethrown as
 * ServerFailureException.
 */
package no.calvadex.mobile.ticket.config;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import no.calvadex.inspection.model.Inspection;
import no.calvadex.inspection.xml.InspectionXmlParser;
import no.calvadex.mobile.util.Logger;
import no.a.a.service.MetricsReporter;
import no.a.a.service.ServerFailureException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class InspectMediumListenerImpl implements MetricsReporter {
    /**
     * Null until the first report parses; it is written and read only under lock.
     */
    private Inspection result;
    private final Object lock = new Object();

    @Override // no.a.a.service.MetricsReporter
    public final void report(Long l, String str, String str2, String str3) {
        Logger.logInfo("InspectMediumListenerImpl", "inspectMedium(). Code: " + l + ", description " + str + ", independentContractId: " + str2);
        long currentTimeMillis = System.currentTimeMillis();
        try {
            InspectionXmlParser inspectionXmlParser = new InspectionXmlParser();
            // Flag 0 is Base64.DEFAULT decoding.
            byte[] decode = Base64.decode(str3, 0);
            // Parsing and storing happen under the lock, so getResult sees either the previous
            // Inspection or the new one, never a parse in progress.
            synchronized (this.lock) {
                inspectionXmlParser.reader.parse(new InputSource(new ByteArrayInputStream(decode)));
                this.result = inspectionXmlParser.handler.inspection;
            }
            Long.valueOf(System.currentTimeMillis() - currentTimeMillis);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            e.printStackTrace();
            throw new ServerFailureException("Can not get media contents" + e.getMessage());
        }
    }

    /**
     * Returns the latest parsed Inspection, or null before any successful report.
     */
    public final Inspection getResult() {
        Inspection inspection;
        synchronized (this.lock) {
            inspection = this.result;
        }
        return inspection;
    }
}
