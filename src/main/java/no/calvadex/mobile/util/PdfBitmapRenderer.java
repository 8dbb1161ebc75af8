/*
 * Renders the first page of a base64-encoded PDF into a Bitmap. The bytes go through a temporary
 * file so PdfRenderer can open them as a file descriptor. The page is sized to fit maxWidth, and
 * maxHeight when given, and a background fill can be turned into transparency. Any failure is
 * logged, open resources are closed, the temp file is removed and null is returned.
 */
package no.calvadex.mobile.util;

import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;

public final class PdfBitmapRenderer {
    private static final String TAG = PdfBitmapRenderer.class.getName();
    /**
     * Single shared renderer; the method is synchronized, so only one PDF is rendered at a time
     * through it.
     */
    public static final PdfBitmapRenderer instance = new PdfBitmapRenderer();

    /**
     * @param maxHeight if null, keep aspect ratio while scaling to the given maxWidth
     * @param transparentImage render on a gray background and make the pixels left in that color transparent
     */
    public final synchronized Bitmap renderPdfToBitmap(String pdfBase64Bytes, int maxWidth, Integer maxHeight, boolean transparentImage) {
        int maxHeight2;
        ParcelFileDescriptor parcelFileDescriptor = null;
        File safeFile = null;
        PdfRenderer pdfRenderer = null;
        PdfRenderer.Page renderer = null;
        try {
            // Decoded with the flag value 2; a string the decoder rejects throws and ends in the
            // null result.
            byte[] fileBytes = Base64.decode(pdfBase64Bytes, 2);
            // The temp file name uses the prefix and suffix given here; it is deleted on both the
            // success and the failure path.
            safeFile = File.createTempFile("icon", "pdf");
            try (FileOutputStream safeFos = new FileOutputStream(safeFile)) {
                safeFos.write(fileBytes);
            }
            parcelFileDescriptor = ParcelFileDescriptor.open(safeFile, ParcelFileDescriptor.MODE_READ_ONLY);
            pdfRenderer = new PdfRenderer(parcelFileDescriptor);
            renderer = pdfRenderer.openPage(0);
            if (maxHeight == null) {
                // Keeps the page's aspect ratio from the width: a 200x100 page with maxWidth 300
                // gives a height of 150.
                maxHeight2 = (int) ((double) maxWidth * renderer.getHeight() / renderer.getWidth());
            } else {
                // Takes the smaller of the two scale factors, so the result fits both limits: a
                // 200x100 page in 300x120 scales by 1.2 to 240x120.
                double scale2 = Math.min((double) maxWidth / (double) renderer.getWidth(), (double) maxHeight.intValue() / (double) renderer.getHeight());
                maxWidth = (int) (((double) renderer.getWidth()) * scale2);
                maxHeight2 = (int) (((double) renderer.getHeight()) * scale2);
            }
            Bitmap bitmap = Bitmap.createBitmap(maxWidth, maxHeight2, Bitmap.Config.ARGB_8888);
            if (transparentImage) {
                // Fills the bitmap with the marker color before rendering, so pixels the page
                // leaves untouched keep that exact value for the pass below.
                bitmap.eraseColor(-7829368);
            }
            renderer.render(bitmap, null, null, 1);
            // Resources are nulled as they close, so the catch block does not close them a second
            // time.
            renderer.close();
            renderer = null;
            pdfRenderer.close();
            pdfRenderer = null;
            // Deleting here is possible because the bitmap already holds the rendered page.
            safeFile.delete();
            if (transparentImage) {
                int[] pixels = new int[(bitmap.getHeight() * bitmap.getWidth())];
                bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                int length = pixels.length;
                for (int i = 0; i < length; i++) {
                    // Every pixel exactly equal to the fill color becomes fully transparent,
                    // including page content drawn in that same color.
                    if (pixels[i] == -7829368) {
                        pixels[i] = 0;
                    }
                }
                bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            }
            return bitmap;
        } catch (Exception e) {
            Logger.logThrowable(TAG, "Reading PDF failed", e);
            try {
                if (renderer != null) {
                    renderer.close();
                }
                // PdfRenderer takes ownership of the descriptor and closes it, so the descriptor
                // is closed directly only when the renderer was never created.
                if (pdfRenderer != null) {
                    pdfRenderer.close();
                } else if (parcelFileDescriptor != null) {
                    parcelFileDescriptor.close();
                }
            } catch (Exception ignored) {
            }
            if (safeFile != null) {
                safeFile.delete();
            }
            return null;
        }
    }

    private PdfBitmapRenderer() {
    }
}
