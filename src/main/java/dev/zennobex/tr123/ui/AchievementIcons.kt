package dev.zennobex.tr123.ui

import android.content.Context
import android.graphics.BitmapFactory

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Achievement icons, downloaded once and then read from the app's cache folder (one file per
 * url, named by the url's sha1). Blocking: callers run it on Dispatchers.IO.
 */
object AchievementIcons {
    private const val MAX_BYTES = 1 shl 20

    /** The icon at [url], or null when it can't be fetched or decoded. */
    fun load(context: Context, url: String): ImageBitmap? = runCatching {
        val dir = File(context.cacheDir, "achievement-icons").apply { mkdirs() }
        val file = File(dir, MessageDigest.getInstance("SHA-1").digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) })
        if (file.isFile) {
            val bytes = file.readBytes()
            // A cached file that no longer decodes is dropped, so the next call downloads it again.
            decode(bytes) ?: run { file.delete(); null }
        } else {
            val bytes = download(url)
            // Only bytes that decode are cached, so an error page is never kept as an icon.
            decode(bytes)?.also {
                val tmp = File(dir, file.name + ".tmp")
                tmp.writeBytes(bytes)
                if (!tmp.renameTo(file)) tmp.delete()
            }
        }
    }.getOrNull()

    private fun decode(bytes: ByteArray): ImageBitmap? =
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()

    private fun download(url: String): ByteArray {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 5000
            conn.readTimeout = 10000
            if (conn.responseCode != HttpURLConnection.HTTP_OK) error("HTTP ${conn.responseCode}")
            val out = ByteArrayOutputStream()
            conn.inputStream.use { input ->
                val buf = ByteArray(16 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    if (out.size() > MAX_BYTES) error("Icon too large")
                }
            }
            return out.toByteArray()
        } finally {
            conn.disconnect()
        }
    }
}
