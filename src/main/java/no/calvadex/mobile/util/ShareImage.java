/*
 * Renders the app's launcher icon, on an optional background color, into a WEBP file under the
 * app's files directory. The file is meant for sharing. The created File is returned, or null when
 * the drawable is missing or any step throws. The file keeps the same name each time for a given
 * fileName, so later calls overwrite it.
 */
package no.calvadex.mobile.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import no.akt.aktbillett.R;

public final class ShareImage {

    /**
     * ShareImageCreator has only a private constructor, so this is the one shared holder object.
     */
    public static final ShareImageCreator instance = new ShareImageCreator();
    private static final String TAG = ShareImage.class.getName();

    public static final class ShareImageCreator {
        private ShareImageCreator() {
        }

        public static File createShareImageFile(Context context, String fileName, Integer backgroundRes) {
            Drawable drawable = context.getDrawable(R.mipmap.ic_launcher);
            if (drawable == null) {
                return null;
            }

            try {
                long startTime = SystemClock.elapsedRealtime();
                // The bitmap takes the drawable's intrinsic size and RGB_565, which has no alpha
                // channel, so nothing in the written image is transparent.
                Bitmap createBitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(createBitmap);
                if (backgroundRes != null) {
                    // backgroundRes is a color resource id, resolved through the context before
                    // filling the canvas.
                    canvas.drawColor(context.getColor(backgroundRes.intValue()));
                }
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
                // Only the single "share" folder is created; its parent, the files directory, is
                // supplied by the platform.
                File qrDir = new File(context.getFilesDir(), "share");
                if (!qrDir.exists()) {
                    qrDir.mkdir();
                }
                File receivedPropertiesFile = new File(qrDir, fileName + ".webp");
                // createNewFile leaves an existing file in place; the stream below truncates and
                // rewrites it.
                receivedPropertiesFile.createNewFile();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // The whole image is compressed into memory first, then written to the file in one
                // write.
                createBitmap.compress(Bitmap.CompressFormat.WEBP, 100, byteArrayOutputStream);
                byte[] byteArray = byteArrayOutputStream.toByteArray();
                try (FileOutputStream fileOutputStream = new FileOutputStream(receivedPropertiesFile)) {
                    fileOutputStream.write(byteArray);
                    fileOutputStream.flush();
                }
                ShareImage.getTag();
                new StringBuilder("Created file from drawable in ").append(SystemClock.elapsedRealtime() - startTime).append("ms");
                Logger.init();
                return receivedPropertiesFile;
            } catch (Exception e) {
                Logger.logThrowable(ShareImage.getTag(), "Failed to create file from drawable.", e);
                return null;
            }
        }
    }

    public static final String getTag() {
        return TAG;
    }
}
