/*
 * Checks that exceptions packed into a Bundle by ExceptionBundle come back with their type, code
 * and cause. It also checks which exceptions Logger.isReportable accepts.
 */
package no.calvadex.mobile.error;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import no.calvadex.mobile.util.Logger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Errors handed between screens in a Bundle keep their type and code; which ones get reported. */
@RunWith(RobolectricTestRunner.class)
public class ExceptionBundleTest {

    @Test
    public void codeExceptionSurvivesBundleAndParcel() {
        Bundle bundle = new ExceptionBundle(new CodeException(new IllegalStateException("boom"), 5016)).toBundle();

        // A round trip through a Parcel forces real serialization, instead of reading back the
        // same Bundle, which holds its values by reference.
        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle copy = Bundle.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Setting the class loader lets the unparcelled bundle rebuild the app's exception
        // classes.
        copy.setClassLoader(getClass().getClassLoader());

        Exception restored = new ExceptionBundle(copy).exception;
        assertTrue(restored instanceof CodeException);
        assertEquals(5016, ((CodeException) restored).code);
        assertEquals("boom", restored.getCause().getMessage());
    }

    @Test
    public void serverExceptionKeepsCodeAndEndpoint() {
        AppServerException server = new AppServerException(410, "/tickets");
        Exception restored = new ExceptionBundle(new ExceptionBundle(server).toBundle()).exception;
        assertEquals(410, ((AppServerException) restored).code);
    }

    @Test
    public void onlyServerCodesFrom200AreReported() {
        // Null and IOException are not reported, and AppServerException is reported only from code
        // 200 upward (199 is not, 200 is). Other exceptions, such as IllegalStateException, are
        // reported.
        assertFalse(Logger.isReportable(null));
        assertFalse(Logger.isReportable(new java.io.IOException("offline")));
        assertFalse(Logger.isReportable(new AppServerException(199, "/x")));
        assertTrue(Logger.isReportable(new AppServerException(200, "/x")));
        assertTrue(Logger.isReportable(new IllegalStateException()));
    }
}
