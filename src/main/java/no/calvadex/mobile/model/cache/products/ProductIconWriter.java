/*
 * Reads a JSON array of icon objects from a stream and writes each base64-decoded icon as a file
 * under the app's product_icons directory. parseStream first empties that directory of plain
 * files, then drives writeIcons. writeIcons reads the array token by token with JsonReader, so the
 * whole response is never held as one string.
 */
package no.calvadex.mobile.model.cache.products;

import android.content.Context;
import android.util.Base64;
import android.util.JsonReader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.model.cache.data.products.ActionDef;
import no.calvadex.mobile.util.Logger;

public final class ProductIconWriter implements StreamParser
{
    private final Context context;

    public ProductIconWriter(Context c)
    {
        this.context = c;
    }

    @Override
    public final void parseStream(InputStream in)
    {
        String dirPath = context.getFilesDir() + "/product_icons";
        File dir = new File(dirPath);
        // mkdir returns false when the directory already exists. In that case its plain files are
        // deleted so that only icons from this stream remain, while subdirectories are left alone.
        if(!dir.mkdir()) {
            // listFiles returns null when the path is not a readable directory, hence the guard.
            if(dir.listFiles() != null) {
                for(File f: dir.listFiles()) {
                    if(!f.isDirectory()) {
                        f.delete();
                    }
                }
            }
        }

        InputStream bufferIn = new BufferedInputStream(in, 8192);
        JsonReader r = new JsonReader(new InputStreamReader(
            bufferIn, StandardCharsets.UTF_8
        ));

        try {
            // parseStream declares no checked exceptions, so an IOException from reading is
            // rethrown unchecked through sneakyThrow.
            writeIcons(r);
        } catch(IOException e) {
            throw sneakyThrow(e);
        }
    }

    private void writeIcons(JsonReader r) throws IOException
    {
        r.beginArray();
        while(r.hasNext()) {
            String content = null;
            // An object without IconID writes its icon under the file name for ID 0.
            int iconId = 0;
            r.beginObject();
            while(r.hasNext()) {
                String name = r.nextName();
                if("IconID".equals(name)) {
                    iconId = r.nextInt();
                } else if("Icon".equals(name)) {
                    content = r.nextString();
                } else {
                    // Unknown keys are skipped so the reader stays aligned on the next name.
                    r.skipValue();
                }
            }

            // Objects without an Icon value write nothing but are still consumed.
            if(content != null) {
                // The whole base64 string is decoded into memory before writing.
                byte[] data = Base64.decode(content, Base64.NO_WRAP);
                String filePath = context.getFilesDir() + "/product_icons/" +
                    ActionDef.getIconFileName(iconId);
                try {
                    FileOutputStream outStream =
                        new FileOutputStream(filePath);
                    try {
                        outStream.write(data);
                    } finally {
                        // Closing in finally releases the file handle even when the write fails;
                        // that IOException then becomes an AppException.
                        outStream.close();
                    }
                    Logger.logInfo(
                        "ProductTypeIconFileUtils",
                        "Icon " + iconId + " written to internal storage"
                    );
                } catch(IOException e) {
                    throw new AppException(e);
                }
            }
            r.endObject();
        }
        r.endArray();
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(
        Throwable thrown
    ) throws T
    {
        // T is inferred as RuntimeException at the call site and the cast is erased, so the
        // original checked exception propagates unchanged. The declared return value is never
        // produced; it exists so callers can write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
