/*
 * Plays an animated image from an in-memory byte stream. setContent copies the bytes to a uniquely
 * named file in the app cache directory on a background coroutine, decodes that file into an
 * AnimatedImageDrawable, and passes it to the main thread, which stores it, shows it and starts
 * it. start and stop act on that stored drawable and do nothing until a decode has finished.
 */
package no.calvadex.mobile.view.gif

import android.content.Context
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.util.AttributeSet
import android.widget.ImageView
import java.io.ByteArrayInputStream
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class AnimatedImageDrawableGifView(context: Context, attrs: AttributeSet?) : ImageView(context, attrs), GifPlayer {

    /**
     * Starts true, so isAvailable reports true before any content is set; only a failed load turns
     * it false, and nothing here sets it back.
     */
    private var loaded = true
    private var drawable: AnimatedImageDrawable? = null

    companion object {
        private val TAG: String = AnimatedImageDrawableGifView::class.java.name

        @JvmStatic
        fun getLogTag(): String = TAG
    }

    override fun setContent(content: ByteArrayInputStream) {
        // Each call gets its own random name, so loads running at the same time do not write to
        // the same cache file.
        val fileName = UUID.randomUUID().toString()
        val ctx = context ?: return
        GlobalScope.launch(Dispatchers.IO) {
            // ImageDecoder reads from a file source, so the stream is copied to a temporary cache file first
            val cacheFile = File("${ctx.cacheDir}/$fileName")
            try {
                content.use { input ->
                    cacheFile.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }
                val source = ImageDecoder.createSource(cacheFile)
                // The cast throws if the image decodes to a drawable that is not animated; the
                // catch below then marks the view unavailable.
                val decoded = ImageDecoder.decodeDrawable(source) as AnimatedImageDrawable

                // The drawable is assigned and shown on the main thread because view methods must
                // run there.
                launch(Dispatchers.Main) {
                    drawable = decoded
                    setImageDrawable(decoded)
                    start()
                }
            } catch (e: Exception) {
                loaded = false
            } finally {
                // The temporary copy is deleted whether decoding succeeded or failed.
                cacheFile.delete()
            }
        }
    }

    override fun start() {
        drawable?.start()
    }

    override fun stop() {
        drawable?.stop()
    }

    override fun isAvailable() = loaded
}
