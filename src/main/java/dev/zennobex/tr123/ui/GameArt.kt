package dev.zennobex.tr123.ui

import android.graphics.Bitmap
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import dev.zennobex.tr123.NativeBridge
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Decoded game artwork, cached per relative path and loaded on a background thread. */
object GameArt {
    private val images = mutableStateMapOf<String, ImageBitmap>()
    private val loading = LinkedHashSet<String>()

    fun get(relative: String, maxWidth: Int = 1024): ImageBitmap? {
        // The first request returns null and starts loading. The state map makes readers recompose
        // once the bitmap lands.
        images[relative]?.let { return it }
        // Without an install dir, nothing is marked as loading, so a later call can still try.
        val dir = GameFonts.installDir.ifEmpty { return null }
        // Paths stay in this set even after a failed load, so each path is attempted at most once.
        if (!loading.add(relative)) return null
        Thread {
            // Four bytes per pixel for a square of maxWidth; 1024 needs 4 MiB.
            val buffer = ByteBuffer.allocateDirect(maxWidth * maxWidth * 4).order(ByteOrder.nativeOrder())
            val dims = runCatching {
                NativeBridge.loadImage(File(dir, relative).absolutePath, maxWidth, buffer)
            }.getOrNull() ?: return@Thread
            val bitmap = Bitmap.createBitmap(dims[0], dims[1], Bitmap.Config.ARGB_8888)
            // Copying reads from the buffer position, so it must start at zero.
            buffer.rewind()
            bitmap.copyPixelsFromBuffer(buffer)
            images[relative] = bitmap.asImageBitmap()
        }.start()
        return null
    }
}
