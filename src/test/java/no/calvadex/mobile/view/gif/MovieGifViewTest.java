/*
 * Checks that MovieGifView asks for a new layout pass when content is set after the view has
 * already been measured and laid out, so that a view sized while empty is measured again.
 */
package no.calvadex.mobile.view.gif;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The inspection dialog's animation view. */
@RunWith(RobolectricTestRunner.class)
public class MovieGifViewTest {

    @Test
    public void contentSetAfterLayoutIsMeasuredAgain() {
        MovieGifView view = new MovieGifView(RuntimeEnvironment.getApplication(), null);
        // Measuring with UNSPECIFIED and laying out at the measured size clears any pending layout
        // request, which gives a clean starting point.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // Without this starting point, the later assertion would pass no matter what setContent
        // does.
        assertFalse(view.isLayoutRequested());

        // a one-pixel GIF
        view.setContent(new ByteArrayInputStream(java.util.Base64.getDecoder().decode(
                "R0lGODlhAQABAIAAAP///wAAACH5BAAAAAAALAAAAAABAAEAAAICRAEAOw==")));
        // setContent has requested a layout pass.
        assertTrue(view.isLayoutRequested());
    }
}
