/*
 * Builds a ZoneMap, meaning a background bitmap, a text bitmap and one tile bitmap per zone, for
 * an owner id and hands it back through a callback. loadZoneMap passes a ZoneMapBuildTask to
 * workerTask, and that task is invoked with a Context. The task reads zone names from the
 * database, deletes the owner's cached files when they are incomplete or list other zones, and
 * regenerates them from the zonemap.json asset with progress reports. After an estimated memory
 * check, it decodes all bitmaps in parallel with a 40-second limit. Missing data or too little
 * memory give a Holder with a null map instead of an exception.
 */
package no.calvadex.mobile.favorites;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import no.calvadex.mobile.db.AppDatabase;
import no.calvadex.mobile.db.dao.StopSearchDao;
import no.calvadex.mobile.model.Holder;
import no.calvadex.mobile.model.IntPair;
import no.calvadex.mobile.model.cache.products.ZoneMapCache;
import no.calvadex.mobile.model.zonemap.ZoneMap;
import no.calvadex.mobile.model.zonemap.ZoneMapFileHandler;
import no.calvadex.mobile.model.zonemap.ZoneTile;
import no.calvadex.mobile.thread.task.WorkerTaskKt;
import no.calvadex.mobile.data.callback.AbstractCallback;
import no.calvadex.mobile.util.Logger;

/**
 * Handles loading of {@link ZoneMap}s.
 */
public final class ZoneMapLoader {

    public static final ZoneMapLoaderHelper companion = new ZoneMapLoaderHelper();
    private static final String TAG = ZoneMapLoader.class.getName();

    /**
     * Class name used as the log tag for every log call in this file.
     */
    public static final String getTag() {
        return TAG;
    }

    public static final class ZoneMapLoaderHelper {

        private ZoneMapLoaderHelper() {
        }

        /**
         * Both callbacks are checked for null. The owner id and progress callback travel inside
         * the task, and the result callback receives the task's Holder.
         */
        public static void loadZoneMap(int ownerId, AbstractCallback<Holder<ZoneMap>> callback, kotlin.jvm.functions.Function1<? super IntPair, kotlin.Unit> progressCallback) {
            Intrinsics.checkNotNullParameter(callback, "callback");
            Intrinsics.checkNotNullParameter(progressCallback, "progressCallback");
            WorkerTaskKt.workerTask(callback, (kotlin.jvm.functions.Function1) new ZoneMapBuildTask(ownerId, progressCallback));
        }

        /**
         * Builds the {@link ZoneMap} for the given owner id.
         *
         * <p>If the cached files are missing, they are first generated from the zonemap asset.</p>
         */
        private static final class ZoneMapBuildTask extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
            private final int mOwnerId;
            /**
             * Receives the progress reports written during regeneration from the asset.
             */
            private final kotlin.jvm.functions.Function1<? super IntPair, kotlin.Unit> mProgessCallback;

            ZoneMapBuildTask(int ownerId, kotlin.jvm.functions.Function1<? super IntPair, kotlin.Unit> progressCallback) {
                super(1);
                this.mOwnerId = ownerId;
                this.mProgessCallback = progressCallback;
            }

            @Override
            public final Object invoke(Object o) {
                return build((Context) o);
            }

            private Holder<ZoneMap> build(Context context) {
                try {
                    Intrinsics.checkNotNullParameter(context, "context");
                    // Obtains the database before the zone query runs; the returned value is not
                    // used here.
                    AppDatabase.companion.getDatabase(context, null);
                    Closeable closeable = (Closeable) StopSearchDao.searchZones(context, 0L, (CharSequence) null, (List) null);
                    List<String> listOfZoneNames;
                    Throwable cursorFailure = null;
                    try {
                        Cursor cursor = (Cursor) closeable;
                        int count = cursor.getCount();
                        List<String> zoneNames = new ArrayList<>();
                        // Reads exactly getCount() rows, moving one step per row, so an empty
                        // result gives an empty list. The row order becomes the tile order of the
                        // finished map.
                        for (int index = 1; index <= count; index++) {
                            cursor.moveToNext();
                            zoneNames.add(cursor.getString(cursor.getColumnIndex("zone_name")));
                        }
                        listOfZoneNames = zoneNames;
                    } catch (Throwable e) {
                        cursorFailure = e;
                        throw e;
                    } finally {
                        // Closes the cursor on every path; a close failure is added as suppressed
                        // when a read already failed.
                        kotlin.io.CloseableKt.closeFinally(closeable, cursorFailure);
                    }
                    ZoneMapFileHandler zoneMapFileHandler = ZoneMapFileHandler.INSTANCE;
                    // A zone directory without a background file counts as a broken cache and is
                    // cleared. Otherwise, a cache whose zones differ from the database list is
                    // cleared. At most one clear happens per build.
                    if (ZoneMapFileHandler.getZoneDir(context, this.mOwnerId).exists()
                            && !ZoneMapFileHandler.getBackgroundFile(context, this.mOwnerId).exists()) {
                        ZoneMapFileHandler.clearZoneMap(context, this.mOwnerId);
                        Logger.logInfo(ZoneMapLoader.getTag(), "ZoneMap with wrong font size detected and deleted");
                    } else if (ZoneMapFileHandler.isCacheOutdated(context, this.mOwnerId, listOfZoneNames)) {
                        ZoneMapFileHandler.clearZoneMap(context, this.mOwnerId);
                        Logger.logInfo(ZoneMapLoader.getTag(), "ZoneMap with wrong zones detected and deleted");
                    }
                    // With no cache, whether it was never written or was cleared above, the files
                    // are written from the asset through a UTF-8 reader with an 8192-character
                    // buffer that closes after writing.
                    if (!ZoneMapFileHandler.hasCachedZoneMap(context, this.mOwnerId)) {
                        try {
                            AssetManager assets = context.getAssets();
                            // A missing asset throws FileNotFoundException, which ends the build
                            // with Holder(null, "").
                            InputStream open = assets.open("zonemap.json");
                            Intrinsics.checkNotNullExpressionValue(open, "context.assets.open(\"zonemap.json\")");
                            Reader inputStreamReader = new InputStreamReader(open, kotlin.text.Charsets.UTF_8);
                            Closeable bufferedReader = new BufferedReader(inputStreamReader, 8192);
                            Throwable readFailure = null;
                            try {
                                BufferedReader bufferedReader2 = (BufferedReader) bufferedReader;
                                ZoneMapCache.ZoneMapWriter.writeZoneMap(context, this.mOwnerId, bufferedReader2, this.mProgessCallback);
                            } catch (Throwable e) {
                                readFailure = e;
                                throw e;
                            } finally {
                                kotlin.io.CloseableKt.closeFinally(bufferedReader, readFailure);
                            }
                        } catch (FileNotFoundException unused) {
                            Logger.logDebug(ZoneMapLoader.getTag(), "ZoneMap-file not found");
                            return new Holder<>((ZoneMap) null, "");
                        }
                    }
                    // Checked again because writing may not produce a usable cache.
                    if (!ZoneMapFileHandler.hasCachedZoneMap(context, this.mOwnerId)) {
                        Logger.logDebug(ZoneMapLoader.getTag(), "ZoneMap not available for owner " + this.mOwnerId);
                        return new Holder<>((ZoneMap) null, "");
                    }
                    // Requests a collection before the large bitmap allocations. The limit checked
                    // below is maxMemory, which a collection does not change.
                    Runtime.getRuntime().gc();
                    // Stays 0 when the zone directory is missing, so the memory check then always
                    // passes.
                    int usedMemory = 0;
                    if (ZoneMapFileHandler.getZoneDir(context, this.mOwnerId).exists()) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(ZoneMapFileHandler.getBackgroundFile(context, this.mOwnerId).getAbsolutePath(), options);
                        // Estimate in kb: 4 bytes per pixel, times the cached zones plus three
                        usedMemory = options.outWidth * options.outHeight * 4 / 1024
                                * (ZoneMapFileHandler.listCachedZoneNames(context, this.mOwnerId).size() + 3);
                    }
                    // Both sides are in kb. For example, a 2000×1500 background gives
                    // 12000000/1024 = 11718 kb. With 10 zones that is 11718×13 = 152334 kb, which
                    // fits a 262144 kb heap limit.
                    long maxMemory = Runtime.getRuntime().maxMemory() / ((long) 1024);
                    if (usedMemory > maxMemory) {
                        Logger.logDebug(ZoneMapLoader.getTag(), "Not enough memory to load ZoneMap. Needs " + usedMemory + "kb. Has " + maxMemory + "kb");
                        // Unlike the missing-data cases, this result carries a null message
                        // instead of "".
                        return new Holder<>((ZoneMap) null, (String) null);
                    }
                    long start = SystemClock.elapsedRealtime();
                    // A cached pool creates threads as needed. Background, text and every tile
                    // decode concurrently, one task each.
                    ExecutorService executorService = Executors.newCachedThreadPool();
                    Future<Bitmap> background = executorService.submit(() -> readBackground(context, this.mOwnerId));
                    Future<Bitmap> text = executorService.submit(() -> readText(context, this.mOwnerId));
                    // Futures are added in zone-name order, so the tile list matches
                    // listOfZoneNames.
                    List<Future<ZoneTile>> tiles = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(listOfZoneNames, 10));
                    for (String zone : listOfZoneNames) {
                        tiles.add(executorService.submit(() -> readTile(zone, context, this.mOwnerId)));
                    }
                    // shutdown accepts no new tasks. awaitTermination waits up to 40000 ms for all
                    // of them, and if they have not finished by then the build throws
                    // IllegalStateException.
                    executorService.shutdown();
                    long timeout = 40000;
                    if (!executorService.awaitTermination(timeout, TimeUnit.MILLISECONDS)) {
                        throw new IllegalStateException("Failed to build ZoneMap after " + 40000 + "ms");
                    }
                    // All tasks have finished here, so get() does not block. A task that threw
                    // surfaces as ExecutionException.
                    Object obj = background.get();
                    Intrinsics.checkNotNullExpressionValue(obj, "backgroundTask.get()");
                    Bitmap bitmap = (Bitmap) obj;
                    Object obj2 = text.get();
                    Intrinsics.checkNotNullExpressionValue(obj2, "textTasks.get()");
                    Bitmap bitmap2 = (Bitmap) obj2;
                    List<ZoneTile> arrayList = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(tiles, 10));
                    for (Future<ZoneTile> future : tiles) {
                        arrayList.add(future.get());
                    }
                    // Tiles arrive in zone-name order. The elapsed time logged below covers only
                    // the parallel decoding.
                    ZoneMap zoneMap = new ZoneMap(this.mOwnerId, bitmap, bitmap2, arrayList);
                    String str = ZoneMapLoader.getTag();
                    StringBuilder sb = new StringBuilder();
                    sb.append("ZoneMap for owner ");
                    sb.append(this.mOwnerId);
                    sb.append(" read from disk in ");
                    sb.append(SystemClock.elapsedRealtime() - start);
                    sb.append("ms");
                    Logger.logInfo(str, sb.toString());
                    return new Holder<>(zoneMap, (String) null);
                } catch (Throwable undeclared) {
                    // Every Throwable, including the timeout IllegalStateException and
                    // ExecutionException, is rethrown as-is.
                    throw rethrow(undeclared);
                }
            }

            private static Bitmap readBackground(Context context, int ownerId) {
                String absolutePath = ZoneMapFileHandler.getBackgroundFile(context, ownerId).getAbsolutePath();
                return ZoneMapFileHandler.decodeBitmap(absolutePath);
            }

            private static Bitmap readText(Context context, int ownerId) {
                String absolutePath = ZoneMapFileHandler.getTextFile(context, ownerId).getAbsolutePath();
                return ZoneMapFileHandler.decodeBitmap(absolutePath);
            }

            /**
             * Decodes one zone's tile file and pairs it with the zone name.
             */
            private static ZoneTile readTile(String zoneName, Context context, int ownerId) {
                String absolutePath = ZoneMapFileHandler.getTileFile(context, ownerId, zoneName).getAbsolutePath();
                Bitmap bitmap = ZoneMapFileHandler.decodeBitmap(absolutePath);
                return new ZoneTile(zoneName, bitmap);
            }

            // Rethrows checked exceptions without declaring them
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                // The cast to T is erased, so the original throwable leaves unchanged. The
                // RuntimeException return type only lets callers write throw rethrow(e).
                throw (T) thrown;
            }
        }
    }
}
