/*
 * Declares the Kotlin side of the native library's JNI interface as one singleton, covering level
 * and room queries, inventory and Lara status, map rendering, game startup, input, save slots,
 * model, image and font loading, and sound. Every function is external, so its behaviour lives in
 * native code and Kotlin fixes only the signatures. Under default JNI linking, renaming the
 * package, the object or a function changes the symbol the runtime looks for.
 */
package dev.zennobex.tr123

import android.view.Surface
import java.nio.ByteBuffer

// JNI entry points implemented in libthorraider.
object NativeBridge {
    init {
        // Runs once, on first access to the object, so the library is loaded before any external
        // call; if it cannot be loaded, the object fails to initialise.
        System.loadLibrary("zennobex")
    }

    external fun levelStats(): IntArray
    external fun room(room: Int): IntArray
    external fun levelFile(game: Int): String
    external fun levelSecrets(installDir: String, game: Int, levelFile: String): IntArray

    external fun inventory(): Array<String>
    external fun useItem(objectId: Int)
    external fun chooseItem(objectId: Int)
    external fun laraStatus(): IntArray
    external fun holster()
    external fun mapState(): IntArray
    external fun mapItems(): IntArray
    external fun renderLevelMap(installDir: String, game: Int, levelFile: String, x: Int, y: Int, z: Int, iso: Boolean): IntArray
    external fun titleLoad(slot: Int)

    external fun startGame(installDir: String, dataDir: String, cacheDir: String, driverMode: Int, args: String, fps: Int)
    external fun setSurface(surface: Surface?)
    external fun pad(buttons: Int, lt: Int, rt: Int, lx: Int, ly: Int, rx: Int, ry: Int)
    external fun key(vk: Int, scan: Int, down: Boolean)
    external fun setFps(fps: Int)
    external fun focus(gained: Boolean)
    external fun setControllerType(type: Int)
    external fun setPaused(paused: Boolean)
    external fun quickSave(slot: Int)
    external fun quickLoad(slot: Int)
    external fun saveSlots(game: Int): Array<String>
    external fun pretranslate(installDir: String, cacheDir: String, listener: ProgressListener): String?
    external fun currentGame(): Int
    external fun glInfo(): String?
    external fun loadModel(path: String, textureDir: String): Int
    /** Renders model [handle] into [pixels] (size×size). */
    external fun renderModel(handle: Int, yaw: Float, pitch: Float, objectPitch: Float, size: Int, pixels: ByteBuffer): Boolean
    external fun loadImage(path: String, maxWidth: Int, pixels: ByteBuffer): IntArray?
    external fun loadClassicModel(installDir: String, game: Int, levelFile: String, objectId: Int): Int
    external fun loadAlignedModel(path: String, textureDir: String, installDir: String, game: Int, levelFile: String, objectId: Int): Int
    external fun loadFont(path: String, pixels: ByteBuffer): IntArray?
    external fun setGameHudHidden(hidden: Boolean)
    external fun playSound(sfx: Int)

    /**
     * This is a plain interface rather than a fun interface, so Kotlin callers pass an object
     * expression to pretranslate, not a lambda.
     */
    interface ProgressListener {
        fun onProgress(module: String, progress: Float)
    }
}
