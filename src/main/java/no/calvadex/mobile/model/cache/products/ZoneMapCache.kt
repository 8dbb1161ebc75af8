/*
 * Reads a streamed JSON zone map and renders each base64 PDF in it (background, text, and a tile
 * and position per zone) into files for one owner. The PDFs are rendered on a thread pool while
 * the same thread keeps parsing. When a render fails, the helper that ran it logs the error and
 * interrupts the parsing thread; writeZoneMap then stops the pool, deletes the owner's files and
 * throws. Once every worker has finished, the zone names found in the map are checked against
 * those from StopSearchDao, and the written map is discarded if they differ.
 */
package no.calvadex.mobile.model.cache.products

import android.app.ActivityManager
import android.content.Context
import android.os.SystemClock
import android.util.JsonReader
import android.util.JsonToken
import java.io.BufferedReader
import java.util.ArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import no.calvadex.mobile.db.dao.StopSearchDao
import no.calvadex.mobile.error.CodeException
import no.calvadex.mobile.model.IntPair
import no.calvadex.mobile.model.zonemap.ZoneMapFileHandler
import no.calvadex.mobile.util.JsonUtils
import no.calvadex.mobile.util.Logger

/**
 * The private constructor leaves the companion ZoneMapWriter as the only way to use this class.
 */
class ZoneMapCache private constructor() {

    companion object ZoneMapWriter {

        private val TAG = ZoneMapCache::class.java.name

        /**
         * Runs on a pool worker. On any failure it logs and interrupts [thread], the parsing
         * thread captured in writeZoneMap, so that thread's next sleep or await throws
         * InterruptedException and the whole write is aborted.
         */
        private fun writeBackground(context: Context, owner: Int, scale: Float, base64Pdf: String, thread: Thread) {
            try {
                val file = ZoneMapFileHandler.getBackgroundFile(context, owner)

                ZoneMapFileHandler.renderToFile(context, file, scale, base64Pdf)
            } catch (e: Exception) {
                Logger.logThrowable(TAG, "Writing background for owner $owner failed", e)
                thread.interrupt()
            }
        }

        /**
         * Works the same way as writeBackground, but targets the owner's text file and passes true
         * as the extra renderToFile argument.
         */
        private fun writeText(context: Context, owner: Int, scale: Float, base64Pdf: String, thread: Thread) {
            try {
                val file = ZoneMapFileHandler.getTextFile(context, owner)
                ZoneMapFileHandler.renderToFile(context, file, scale, base64Pdf, true)
            } catch (e: Exception) {
                Logger.logThrowable(TAG, "Writing text for owner $owner failed", e)
                thread.interrupt()
            }
        }

        /**
         * readZoneName picks the tile file, and zoneName is used only in the log message;
         * writeZoneMap passes the same value for both.
         */
        fun writeTile(context: Context, owner: Int, readZoneName: String, scale: Float, base64Pdf: String, zoneName: String?, thread: Thread) {
            try {
                val file = ZoneMapFileHandler.getTileFile(context, owner, readZoneName)
                ZoneMapFileHandler.renderToFile(context, file, scale, base64Pdf)
            } catch (e: Exception) {
                Logger.logThrowable(TAG, "Writing tile for zone $zoneName failed", e)
                thread.interrupt()
            }
        }

        /**
         * Renders one zone's position PDF into that zone's position file, with the same
         * interrupt-on-failure rule as the other write helpers.
         */
        fun writePosition(context: Context, owner: Int, readZoneName: String, scale: Float, base64Pdf: String, thread: Thread) {
            try {
                val file = ZoneMapFileHandler.getPosFile(context, owner, readZoneName)
                ZoneMapFileHandler.renderToFile(context, file, scale, base64Pdf)
            } catch (e: Exception) {
                Logger.logThrowable(TAG, "Writing position for zone $readZoneName failed", e)
                thread.interrupt()
            }
        }

        /**
         * shutdownNow interrupts the running workers and drops queued tasks. Workers failing
         * during shutdown interrupt this thread, which makes awaitTermination throw, so the wait
         * is retried; the method returns after one wait that is not interrupted, whether or not
         * the workers finished within 40 seconds.
         */
        private fun stopWorkers(executorService: ExecutorService) {
            executorService.shutdownNow()
            while (true) {
                try {
                    executorService.awaitTermination(40000L, TimeUnit.MILLISECONDS)
                    return
                } catch (e: InterruptedException) {
                    // Failing workers interrupt this thread; keep waiting for the rest.
                }
            }
        }

        /**
         * The owner's files are cleared first, so a run that fails or is rejected leaves none
         * behind. The callback gets IntPair(completed tasks, submitted tasks). Malformed input or
         * a worker failure ends in CodeException 5013, and a pool timeout ends in CodeException
         * 5011.
         */
        fun writeZoneMap(context: Context, owner: Int, bufferedReader: BufferedReader, downloadProgressCallback: (IntPair) -> Unit) {
            val start = SystemClock.elapsedRealtime()
            var useFourCoreOptimization: Boolean
            ZoneMapFileHandler.clearZoneMap(context, owner)
            val executorService: ExecutorService
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memoryInfo);
            // Only use an unbounded pool when there is plenty of free memory and more than 4 cores
            if (memoryInfo.availMem > 0x32000000 && Runtime.getRuntime().availableProcessors() > 4) {
                useFourCoreOptimization = false
                executorService = Executors.newCachedThreadPool()
            } else {
                // Otherwise the pool is capped at four threads; the flag only changes the
                // thread-count wording in the success log.
                useFourCoreOptimization = true
                executorService = Executors.newFixedThreadPool(4)
            }
            val futures = arrayListOf<Future<*>>()
            val mapZoneNames = arrayListOf<String>()
            val reader = JsonReader(bufferedReader)
            try {
                // Captured here so that failing workers can interrupt this parsing thread.
                val thread = Thread.currentThread()
                reader.beginObject()
                while (reader.hasNext()) {
                    when (val key = reader.nextName()) {
                        "map" -> {
                            // A null map submits no work and returns normally, and the files were
                            // already cleared at the start.
                            if (reader.peek() === JsonToken.NULL) {
                                Logger.logInfo(TAG, "ZoneMap not available for owner $owner.")
                                reader.close()
                                return
                            }
                            reader.beginObject()
                            // Scale has to come before every PDF key, because each render is
                            // submitted as soon as its string is read; for example, a background
                            // that appears before scale throws 5013.
                            var scale: Float? = null
                            while (reader.hasNext()) {
                                when (val key = reader.nextName()) {
                                    "background" -> {
                                        scale ?: run {
                                            throw CodeException(IllegalStateException("Scale not found before $key"), 5013)
                                        }

                                        val base64Pdf = JsonUtils.getNextString(reader)
                                        // The whole base64 string is read on this thread before
                                        // the task is submitted, so the reader has moved past it
                                        // by the time the worker runs.
                                        futures.add(executorService.submit{ writeBackground(context, owner, scale!!, base64Pdf, thread) })
                                    }
                                    "scale" -> {
                                        scale = JsonUtils.getNextDouble(reader).toFloat()
                                    }
                                    "text" -> {
                                        scale ?: run {
                                            throw CodeException(IllegalStateException("Scale not found before $key"), 5013)
                                        }

                                        val base64Pdf = JsonUtils.getNextString(reader)
                                        futures.add(executorService.submit{ writeText(context, owner, scale!!, base64Pdf, thread) })
                                    }
                                    "zones" -> {
                                        reader.beginArray()
                                        // Declared outside the per-zone loop, so a tile or
                                        // position uses the most recent zoneName read anywhere in
                                        // the array, including one from an earlier zone object.
                                        var zoneName: String? = null
                                        while (reader.hasNext()) {
                                            reader.beginObject()
                                            while (reader.hasNext()) {
                                                when (val zoneKey = reader.nextName()) {
                                                    "tile" -> {
                                                        scale ?: run {
                                                            throw CodeException(IllegalStateException("Scale not found before $key"), 5013)
                                                        }

                                                        val zoneNameFound = zoneName ?: run {
                                                            throw CodeException(IllegalStateException("ZoneName not found before $zoneKey"), 5013)
                                                        }

                                                        val base64Pdf = JsonUtils.getNextString(reader)
                                                        futures.add(executorService.submit{ writeTile(context, owner, zoneNameFound, scale!!, base64Pdf, zoneNameFound, thread) })
                                                    }
                                                    "position" -> {
                                                        scale ?: run {
                                                            throw CodeException(IllegalStateException("Scale not found before $key"), 5013)
                                                        }

                                                        val zoneNameFound = zoneName ?: run {
                                                            throw CodeException(IllegalStateException("ZoneName not found before $zoneKey"), 5013)
                                                        }

                                                        val base64Pdf = JsonUtils.getNextString(reader)
                                                        futures.add(executorService.submit{ writePosition(context, owner, zoneNameFound, scale!!, base64Pdf, thread) })
                                                    }
                                                    "zoneName" -> {
                                                        // Every zoneName is recorded for the later database
                                                        // comparison, even when its zone has no tile or
                                                        // position.
                                                        zoneName = JsonUtils.getNextString(reader).also { mapZoneNames.add(it) }
                                                    }
                                                    else -> {
                                                        Logger.logDebug(TAG, "Ignoring $zoneKey in tile")
                                                        reader.skipValue()
                                                    }
                                                }
                                            }
                                            reader.endObject()
                                        }
                                        reader.endArray()
                                    }
                                    else -> {
                                        Logger.logDebug(TAG, "Ignoring $key in map")
                                        reader.skipValue()
                                    }
                                }
                            }
                            reader.endObject()
                        }
                        else -> {
                            Logger.logDebug(TAG, "Ignoring $key in map root")
                            reader.skipValue()
                        }
                    }
                }
                reader.endObject()
                // No more tasks are accepted, but the submitted ones keep running.
                executorService.shutdown()
                // Progress is polled every 25 ms until at least size minus 1 tasks are done; for
                // example, with 10 futures it stops at 9 and awaitTermination waits for the last
                // one. With no futures, 0 < -1 is false, so it stops after one callback. If a
                // worker has interrupted this thread, sleep throws and control goes to the catch.
                do {
                    val completedFutures = futures.count{ it.isDone }
                    downloadProgressCallback(IntPair(completedFutures, futures.size))
                    val allItemsProcessed = completedFutures < (futures.size - 1)
                    if (allItemsProcessed) {
                        Thread.sleep(25L)
                    } else {
                        break
                    }
                } while (true)
                // This also throws InterruptedException if a worker fails during the wait, which
                // is handled in the catch like any other failure.
                if (!executorService.awaitTermination(40000L, TimeUnit.MILLISECONDS)) {
                    throw CodeException(IllegalStateException("Failed to build ZoneMap. Timeout after 40000ms"), 5011)
                }
                val dbZoneNames = ArrayList<String>()
                // Collects the zone_name value of every row, one moveToNext per row up to the
                // cursor count.
                StopSearchDao.searchZones(context, 0L, null, null).use{ c ->
                    var i = 1
                    while (i <= c.count) {
                        c.moveToNext()
                        val index = c.getColumnIndex("zone_name")
                        dbZoneNames.add(c.getString(index))
                        i++
                    }
                }
                // Checking containsAll in both directions compares the names as sets, so order and
                // duplicates are ignored; for example, map [A, B, B] against database [B, A]
                // passes.
                if (mapZoneNames.containsAll(dbZoneNames) && dbZoneNames.containsAll(mapZoneNames)) {
                    val time = SystemClock.elapsedRealtime() - start;
                    val cores = if (useFourCoreOptimization) "4" else "unlimited";
                    Logger.logInfo(TAG, "ZoneMap for owner $owner written in ${time}ms, with $cores threads. ${ZoneMapFileHandler.getCacheSize(context, owner)} bytes")
                    return
                }
                val diffDbAndMap = mapZoneNames.subtract(dbZoneNames)
                val diffMapAndDb = dbZoneNames.subtract(mapZoneNames)
                // Only one direction is reported: when both lists have extra names, the message
                // lists only the names that are in the map and missing from the database.
                val detailsMessage = if (diffDbAndMap.isNotEmpty()) {
                    "Zones from map not found in on AppServer: ${diffDbAndMap.joinToString(",")}."
                } else if (diffMapAndDb.isNotEmpty()) {
                    "Zones from AppServer not found in map: ${diffMapAndDb.joinToString(",")}."
                } else {
                    ""
                }
                Logger.logInfo(TAG, "ZoneMap not available for owner $owner. $detailsMessage")
                // On a mismatch the written files are deleted, and the method returns normally
                // without throwing.
                ZoneMapFileHandler.clearZoneMap(context, owner)
                return
            } catch (e: Exception) {
                // Catches parse errors, the CodeExceptions thrown above and interruptions from
                // failing workers alike. Anything that is not a CodeException is rethrown as
                // CodeException 5013 with a null cause.
                stopWorkers(executorService)
                ZoneMapFileHandler.clearZoneMap(context, owner)
                throw if (e is CodeException) e else CodeException(null, 5013)
            }
        }
    }

}
