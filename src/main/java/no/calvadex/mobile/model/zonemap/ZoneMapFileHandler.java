/*
 * Maps each owner's zone map onto cached WebP files in the app's files directory and manages that
 * cache. It names files, lists and compares cached zones, renders base64 PDF data into bitmaps on
 * disk, decodes them back, and deletes or measures the cache. All files sit in one directory per
 * owner id. Every file name in it carries the capped font scale, so a change of font size setting
 * points at a different set of files. renderToFile writes the files that the get*File methods
 * name, and decodeBitmap reads them back.
 */
package no.calvadex.mobile.model.zonemap;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Size;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import no.calvadex.mobile.util.Locales;
import no.calvadex.mobile.util.PdfBitmapRenderer;

public final class ZoneMapFileHandler {
    /**
     * Single shared handle; every method is static.
     */
    public static final ZoneMapFileHandler INSTANCE = new ZoneMapFileHandler();

    private ZoneMapFileHandler() {
    }

    /**
     * The system font scale, capped at 1.0 so every larger setting reuses the 1.0 files; Float's
     * string form goes into names, e.g. 0.85 gives "text-0.85.webp".
     */
    private static float getFontScale(Context context) {
        return kotlin.ranges.RangesKt.coerceAtMost(context.getResources().getConfiguration().fontScale, 1.0F);
    }

    public static File getZoneDir(Context context, int ownerId) {
        // One directory per owner, e.g. owner 7 gives zonemap-7 under the files directory; File
        // joins the child path under that parent.
        return new File(context.getFilesDir(), "/zonemap-" + ownerId + '/');
    }

    public static File getBackgroundFile(Context context, int ownerId) {
        return new File(getZoneDir(context, ownerId), "background-" + getFontScale(context) + ".webp");
    }

    public static File getTextFile(Context context, int ownerId) {
        return new File(getZoneDir(context, ownerId), "text-" + getFontScale(context) + ".webp");
    }

    public static File getTileFile(Context context, int ownerId, String zoneName) {
        // Tile names follow tile-<normalized zone>-<font scale>.webp; listCachedZoneNames parses
        // this layout, so change both together.
        return new File(getZoneDir(context, ownerId), "tile-" + normalizeZoneName(zoneName) + '-' + getFontScale(context) + ".webp");
    }

    public static File getPosFile(Context context, int ownerId, String zoneName) {
        return new File(getZoneDir(context, ownerId), "pos-" + normalizeZoneName(zoneName) + '-' + getFontScale(context) + ".webp");
    }

    /**
     * Lower-cases with Locales.NO_LOCALE and removes every space, e.g. "Sone A" becomes "sonea",
     * so names differing only in case or spaces share one file.
     */
    private static String normalizeZoneName(String zoneName) {
        Locale locale = Locales.NO_LOCALE;
        Intrinsics.checkNotNullExpressionValue(locale, "NORWEGIAN_LOCALE");
        String lowerCase = zoneName.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue((Object) lowerCase, "this as java.lang.String).toLowerCase(locale)");
        return kotlin.text.StringsKt.replace(lowerCase, " ", "", false);
    }

    public static boolean hasCachedZoneMap(Context context, int ownerId) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Only the background file at the current font scale is checked, so a cache written at
        // another font scale counts as absent.
        return getBackgroundFile(context, ownerId).exists();
    }

    public static List<String> listCachedZoneNames(Context context, int ownerId) {
        // listFiles gives null when the directory is missing or unreadable, which ends as an empty
        // list below.
        File[] files = getZoneDir(context, ownerId).listFiles(ZoneMapFileHandler::isTileFile);
        List<String> zoneNames;
        if (files == null) {
            zoneNames = null;
        } else {
            Collection<String> names = new ArrayList<>(files.length);

            for (File file : files) {
                String name = file.getName();
                Intrinsics.checkNotNullExpressionValue((Object) name, "it.name");
                String fullName = file.getName();
                Intrinsics.checkNotNullExpressionValue((Object) fullName, "it.name");
                // Cuts the five-character "tile-" prefix and everything from the last dash, e.g.
                // tile-sonea-1.0.webp gives "sonea"; using the last dash keeps dashes inside zone
                // names. Tiles cached at several font scales yield the same name more than once.
                String zoneName = name.substring(5, kotlin.text.StringsKt.lastIndexOf((CharSequence) fullName, "-", fullName.length() - 1, false));
                Intrinsics.checkNotNullExpressionValue((Object) zoneName, "this as java.lang.String\u2026ing(startIndex, endIndex)");
                names.add(zoneName);
            }

            zoneNames = (List<String>) names;
        }

        return zoneNames == null ? (List) EmptyList.INSTANCE : zoneNames;
    }

    private static boolean isTileFile(File file) {
        String name = file.getName();
        Intrinsics.checkNotNullExpressionValue((Object) name, "file.name");
        return kotlin.text.StringsKt.startsWith(name, "tile-", false);
    }

    public static boolean isCacheOutdated(Context context, int ownerId, List<String> definitiveZoneNames) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(definitiveZoneNames, "definitiveZoneNames");
        // With no directory there is nothing cached to be outdated, so this returns false.
        if (!getZoneDir(context, ownerId).exists()) {
            return false;
        }
        List<String> cachedZoneNames = listCachedZoneNames(context, ownerId);
        Collection<String> normalized = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(definitiveZoneNames, 10));
        for (String zoneName : definitiveZoneNames) {
            normalized.add(normalizeZoneName(zoneName));
        }
        List<String> normalizedZoneNames = (List<String>) normalized;
        // Mutual containsAll compares the names as sets: order and repeats don't matter, but a
        // zone missing on either side marks the cache outdated. Cached names are already
        // normalized, hence the normalizing loop above.
        return !cachedZoneNames.containsAll(normalizedZoneNames) || !normalizedZoneNames.containsAll(cachedZoneNames);
    }

    public static void clearZoneMap(Context context, int ownerId) {
        Intrinsics.checkNotNullParameter(context, "context");
        File zoneDir = getZoneDir(context, ownerId);
        // Deletes the entries directly inside the directory, then the directory itself;
        // File.delete returns false without throwing on a directory that still has entries.
        if (!zoneDir.exists()) {
        } else {
            File[] files = zoneDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }

            zoneDir.delete();
        }
    }

    public static void renderToFile(Context context, File file, float scale, String pdfBase64) throws IOException {
        renderToFile(context, file, scale, pdfBase64, false);
    }

    public static void renderToFile(Context context, File file, float scale, String pdfBase64, boolean forSmallScreens) throws IOException {
        // only applies on narrow screens
        boolean smallScreen = forSmallScreens && context.getResources().getDisplayMetrics().widthPixels < 800;
        PdfBitmapRenderer renderer = PdfBitmapRenderer.instance;
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float margin = Locales.dpToPx(context, 16);
        // Orientation 1 is portrait, so these pick the screen's portrait width and height in
        // either orientation, keeping output size independent of rotation. Example: 1080x1920
        // screen, 48 px margin, font scale 1.0 and scale 1.0 give 984x1824; scale 2.0 gives
        // 1968x3648.
        int portraitWidth = context.getResources().getConfiguration().orientation == 1 ? displayMetrics.widthPixels : displayMetrics.heightPixels;
        float totalMargin = margin * 2.0F;
        float availableWidth = portraitWidth - totalMargin;
        float availableHeight = (context.getResources().getConfiguration().orientation == 1 ? displayMetrics.heightPixels : displayMetrics.widthPixels) - totalMargin;
        Size size = new Size((int) (availableWidth * getFontScale(context) * scale), (int) (availableHeight * getFontScale(context) * scale));
        Intrinsics.checkNotNullParameter(pdfBase64, "pdfBase64Bytes");
        Intrinsics.checkNotNullParameter(size, "size");
        Bitmap bitmap = renderer.renderPdfToBitmap(pdfBase64, size.getWidth(), size.getHeight(), smallScreen);
        // A null bitmap means nothing to write, so the method throws before creating any file.
        if (bitmap == null) {
            throw new IllegalStateException("Requested " + file.getAbsoluteFile());
        }
        File parentFile = file.getParentFile();
        if (parentFile != null) {
            parentFile.mkdirs();
        }

        // createNewFile leaves an existing file in place; the stream then overwrites its contents.
        file.createNewFile();
        FileOutputStream stream = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.WEBP, 100, (OutputStream) stream);
        stream.close();
        // The bitmap is recycled after writing, so callers get the image only by reading the file
        // back, e.g. through decodeBitmap.
        bitmap.recycle();
    }

    public static Bitmap decodeBitmap(String path) {
        // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded.
        return BitmapFactory.decodeFile(path);
    }

    public static int getCacheSize(Context context, int ownerId) {
        Intrinsics.checkNotNullParameter(context, "context");
        File[] files = getZoneDir(context, ownerId).listFiles();
        if (files == null) {
            return 0;
        } else {
            int size = 0;

            for (File file : files) {
                // Sums the lengths of the entries directly in the directory; the result is 0 when
                // the directory cannot be listed.
                size += (int) file.length();
            }

            return size;
        }
    }
}
