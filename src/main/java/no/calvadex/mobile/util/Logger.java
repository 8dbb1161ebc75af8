/*
 * Writes timestamped breadcrumb lines to the Crashlytics log and decides which throwables are sent
 * as non-fatal reports. Every log level funnels into writeLog. logException and logThrowable also
 * pass the throwable to reportThrowable, which lets an AppException report itself and filters the
 * rest through isReportable. It also holds masking helpers for location and personal fields, and a
 * chunked console printer.
 */
package no.calvadex.mobile.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.error.AppServerException;
import no.calvadex.mobile.error.ExceptionSentinel;

import java.io.IOException;
import java.text.SimpleDateFormat;

public final class Logger {
    /**
     * Set by detectDebuggable; it stays false if that is never called or the package lookup fails.
     */
    public static boolean debuggable;
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    public static void detectDebuggable(Context context) {
        try {
            debuggable = (context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;
        } catch (Exception e) {
            debuggable = false;
        }
    }

    // The short names the ticket view uses: d for logDebug, e for logException.
    public static void d(String tag, String message) {
        logDebug(tag, message);
    }

    /**
     * Only appends the throwable's toString to the message; nothing is reported.
     */
    public static void d(String tag, String message, Throwable th) {
        logDebug(tag, message + ": " + th);
    }

    /**
     * Passes a null throwable, which reportThrowable ignores, so only the log line is written.
     */
    public static void e(String tag, String message) {
        logException(tag, message, null);
    }

    public static void e(String tag, String message, Throwable th) {
        logException(tag, message, th);
    }

    public static void logInfo(String tag, String message) {
        writeLog(tag, message);
    }

    public static void logDebug(String tag, String message) {
        writeLog(tag, message);
    }

    public static void logException(String tag, String message, Throwable th) {
        writeLog(tag, message);
        reportThrowable(th);
    }

    public static void logError(String tag, String message) {
        writeLog(tag, message);
    }

    public static void logWarning(String tag, String message) {
        writeLog(tag, message);
    }

    public static void logThrowable(String tag, String message, Throwable th) {
        writeLog(tag, message);
        reportThrowable(th);
    }

    /**
     * Synchronized because the shared SimpleDateFormat is not thread-safe.
     */
    private static synchronized void writeLog(String tag, String message) {
        FirebaseCrashlytics.getInstance().log(timestampFormat.format(System.currentTimeMillis()) + " " + tag + ": " + message);
    }

    private static void reportThrowable(Throwable throwable) {
        if (throwable instanceof AppException) {
            ((AppException) throwable).report();
        } else if (isReportable(throwable)) {
            reportToCrashlytics(throwable);
        }
    }

    public static boolean isReportable(Throwable th) {
        boolean reportable;
        boolean z;
        // Null, IOException, ExceptionSentinel, and any throwable whose direct cause is an
        // ExceptionSentinel are never reported.
        if (th != null && !(th instanceof IOException) && !(th instanceof ExceptionSentinel)) {
            if (th.getCause() != null && (th.getCause() instanceof ExceptionSentinel)) {
                z = false;
            } else {
                z = true;
            }
            reportable = z;
        } else {
            reportable = false;
        }
        // An AppServerException also needs code >= 200, so one with code 0 is dropped even after
        // passing the checks above.
        return th instanceof AppServerException ? reportable && ((AppServerException) th).code >= 200 : reportable;
    }

    public static void reportToCrashlytics(Throwable th) {
        writeLog("Log", "Sending exception to Crashlytics: " + th.getClass().getName() + "/" + th.getLocalizedMessage());
        FirebaseCrashlytics.getInstance().recordException(th);
    }

    public static String maskLocation(String string) {
        // Only values of the form digits.digits are masked; a value without a decimal point, such
        // as longitude=10, is left as is.
        return string.replaceAll("longitude=\\d*\\.\\d*", "longitude=--hidden--").replaceAll("latitude=\\d*\\.\\d*", "latitude=--hidden--");
    }

    public static String maskSensitiveFields(String string) {
        // Each .* pattern is greedy, so it hides everything up to the last quote on the same line.
        // The Values pattern matches across lines up to the last closing bracket.
        return string.replaceAll("\"Email\": \".*\"", "\"Email\": \"--hidden--\"").replaceAll("\"MobilePhoneNumber\": \".*\"", "\"MobilePhoneNumber\": \"--hidden--\"").replaceAll("\"phoneNumber\": \".*\"", "\"phoneNumber\": \"--hidden--\"").replaceAll("\"PinCode\": \".*\"", "\"PinCode\": \"--hidden--\"").replaceAll("\"Values\": \\[[\\S\\s]*]", "\"Values\": \"--hidden--\"").replaceAll("\"Token\": \".*\"", "\"Token\": \"--hidden--\"");
    }

    public static String maskPhoneNumber(String string) {
        // Matches only the compact "phoneNumber":"..." form with no space after the colon, unlike
        // the spaced form in maskSensitiveFields.
        return string.replaceAll("\"phoneNumber\":\".*\"", "\"phoneNumber\":\"--hidden--\"");
    }

    public static void printLongText(String string) {
        System.out.println("long text start ->>");
        int i = 0;
        // Prints 2000-character slices: 4500 chars gives 0-2000, 2000-4000 and 4000-4500, while
        // exactly 4000 chars ends with an empty slice.
        while (i <= string.length() / 2000) {
            int i2 = i * 2000;
            int i3 = (i + 1) * 2000;
            if (i3 > string.length()) {
                i3 = string.length();
            }
            System.out.println(string.substring(i2, i3));
            i++;
        }
        System.out.println("<<- long text end");
    }

    public static void init() {
    }
}
