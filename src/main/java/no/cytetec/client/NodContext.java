/*
 * Holds a client's context values and writes them as the XML document a pickup sends as its first
 * request. Values go into a private properties map, through putLong in this class, and toXml turns
 * each into a property element whose child tag depends on the value's type. Subclasses supply the
 * capabilities, QR code, service URL and company key.
 */
package no.cytetec.client;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Context information of a NOD client. Subclasses provide the capabilities,
 * QR code, service URL and company key; stored properties are serialized by toXml().
 */
public abstract class NodContext
{
   /**
    * Property key names; they are public and not final, so their text can be reassigned at run
    * time.
    */
   public static String deviceId = "deviceID";

   public static String vehicleId = "vehicleID";

   public static String serviceProviderId = "serviceProviderID";

   public static String station = "station";
   public static String network = "network";
   public static String location = "location";
   public static String qrContents = "qrContents";
   public static String zone = "zone";
   public static String inspectionTimestamp = "inspectionTimestamp";
   public static String inspectionMode = "inspectionMode";

   public static String clientMediaSerialNumberId = "clientMediaSerialNumberID";

   public static String qrType = "V821-25_qr_type";
   public static String qrSize = "qrSize";

   public static String animationType = "V821-25_animation_type";

   public static String clientSecret = "clientSecret";

   public static String complementDeviceId = "complementDeviceID";

   public static String smartTicket = "smartTicket";

   public static String passbackVerification = "passbackVerification";

   public static String allContractsFullInspected = "allContractsFullInspected";

   public static String nsrStationId = "NSRStationID";

   public static String autoRefillTvm = "autoRefillTVM";

   public static String autoRenewTvm = "autoRenewTVM";

   public static String blockCardTvm = "blockCardTVM";

   public static String actionListTvm = "actionListTVM";

   public static String userAgent = "userAgent";

   /**
    * One formatter shared by every instance through the static field; its Z pattern writes an
    * offset such as +0100 with no colon.
    */
   protected static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

   /**
    * HashMap keeps no order, so toXml may list the properties in any order.
    */
   private HashMap<String, Object> properties = new HashMap<String, Object>();

    public abstract CapabilityMask getCapabilities();

    /**
      * @return the QR code content of this client
      */
    public abstract String getQrCode();


    /**
     * The long is boxed to Long and later written as unsignedInt; an existing key is overwritten.
     */
    public final void putLong(String key, long value) {
        properties.put(key,value);
    }

   /**
    * Option keys for setOption. Options are client settings: unlike properties, toXml does not
    * send them.
    */
   public static final String RETRY_COUNT = "retryCount";
   public static final String TIMEOUT_MILLIS = "timeoutMillis";
   public static final String PROTOCOL_LEVEL = "protocolLevel";

   private HashMap<String, Long> options = new HashMap<String, Long>();

    /**
     * Stores or replaces an option; HashMap also accepts a null value here.
     */
    public final void setOption(String key, Long value) {
        options.put(key, value);
    }

    /**
     * Serializes the stored properties into a context XML document.
     *
     * @return an XML document in a String
     */
    public final String toXml() {
        // The declaration and root element come first, each property follows on its own line, and
        // the root is closed at the end.
        StringBuilder s = new StringBuilder();
        s.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n");
        s.append("<ctx:context xmlns:ctx=\"http://transit.example/nod/client/context\">\n");

        //properties
        Iterator<String> keys = properties.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = properties.get(key);
            // a missing value ends the property list
            if (value == null) {
                break;
            }
            s.append("<property>");
            s.append("<key>").append(key).append("</key>");
            // Each value matches at most one of these types; a value of any other type gives a
            // property holding only its key.
            if (value instanceof  String) {
                s.append("<string>").append(value.toString()).append("</string>");
            }
            if (value instanceof  Long) {
                s.append("<unsignedInt>").append(value.toString()).append("</unsignedInt>");
            }
            if (value instanceof  Boolean) {
                s.append("<boolean>").append(((Boolean)value) ? "true" : "false").append("</boolean>");
            }
            if (value instanceof  byte[]) {
                s.append("<byteArray>");
                // Two uppercase hex digits per byte, so the bytes 10 and -1 give 0AFF.
                for (byte b : (byte[])value) {
                    s.append(String.format("%02X", b));
                }
                s.append("</byteArray>");
            }
            if (value instanceof Date) {
                s.append("<dateTime>");
                String ts = dateFormat.format((Date)value);
                // With an offset of +0100 the formatted text ends in +0100, and the next step
                // turns that into +01:00.
                int tsLength = ts.length();
                // insert a colon into the time zone offset
                ts = ts.substring(0, tsLength - 2) + ":" + ts.substring(tsLength - 2, tsLength);
                s.append(ts);
                s.append("</dateTime>");
            }
            s.append("</property>\n");
        }
        s.append("</ctx:context>\n");

        return s.toString();
    }

    /**
     * @return the service URL passed on when NOD answers 401 or 403
     */
    public abstract String getServiceUrl();


    public abstract String getCompanyKey();
}
