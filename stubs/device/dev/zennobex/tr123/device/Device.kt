// Stands in for the device: a handheld with two screens, run under Robolectric for a person at a
// terminal (touch, keys, the system's own screens, an admin's settings). It adds no behaviour to the
// app. Started by stubs/device/start.
package dev.zennobex.tr123.device

import android.app.Activity
import android.app.AppOpsManager
import android.app.Application
import android.app.Presentation
import android.app.QueuedWork
import android.content.Intent
import android.content.pm.Signature
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.display.DisplayManager
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION
import android.view.Display
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.view.children
import com.sun.net.httpserver.HttpServer
import dev.zennobex.tr123.Settings
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowProcess
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess

const val USAGE = """usage: stubs/device/start [--steam DIR] [--feed DIR] [--one-screen] [--keep]
  --steam DIR    the Steam stand-in's folder (use a copy: the stand-in writes into it)
  --feed DIR     the update feed's folder (latest.json and the APK), served on loopback
  --one-screen   no lower screen
  --keep         start on the app's data the last start left (without it: a fresh install)"""

const val HELP = """commands:
  tap TEXT [#N]    touch the (Nth) control showing TEXT
  type LABEL TEXT  fill the text field labelled LABEL
  key NAME         a key: DPAD_UP, BUTTON_A, ENTER, MENU, ...
  back             the back key
  scroll down|up   the first scrolling area
  wait MS          let time pass
  screen           what the screens show
  shot FILE        PNGs: FILE-upper.png, FILE-lower.png
  pick [PATH]      answer the document picker (no PATH: cancel)
  launch           start the app from its icon
  quit"""

/** Reads the options into system properties: the app runs in Robolectric's own class loader. */
fun main(args: Array<String>) {
    val cwd = File(System.getProperty("device.cwd") ?: ".")
    fun dir(i: Int): String {
        val f = args.getOrNull(i)?.let { File(it).let { d -> if (d.isAbsolute) d else File(cwd, it) } }
        if (f?.isDirectory != true) { System.err.println("not a folder: ${args.getOrNull(i)}\n$USAGE"); exitProcess(2) }
        return f.canonicalPath
    }
    var i = 0
    while (i < args.size) {
        when (args[i]) {
            "--steam" -> System.setProperty("steam.standin.dir", dir(++i))
            "--feed" -> System.setProperty("device.feed", dir(++i))
            "--one-screen" -> System.setProperty("device.oneScreen", "true")
            "--keep" -> System.setProperty("device.keep", "true")
            else -> { System.err.println(USAGE); exitProcess(if (args[i] == "--help" || args[i] == "-h") 0 else 2) }
        }
        i++
    }
    val result = JUnitCore().run(DeviceSession::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/** The session loop, run by [main] through JUnit so that Robolectric sets up the device. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DeviceSession {
    private class Screen(val tag: String, val name: String, val decor: View)
    private class Item(val text: String, val screen: Screen, val node: SemanticsNode?, val box: Rect, val shown: Boolean, val off: Boolean)

    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val cwd = File(System.getProperty("device.cwd") ?: ".")
    private val twoScreens = System.getProperty("device.oneScreen") == null
    private val kept = File("target/device-data")
    private val input = LinkedBlockingQueue<String>()
    private val stack = mutableListOf<ActivityController<out Activity>>()
    private var picker: Intent? = null

    @Test
    fun session() {
        // Frames come as time passes, not whenever the looper idles: the companion never goes idle.
        ShadowChoreographer.setPaused(true)
        val pkg = app.packageName
        shadowOf(app.packageManager).setPackagesForUid(Process.myUid(), pkg)
        ShadowEnvironment.addExternalDir("sdcard")
        shadowOf(app.getSystemService(AppOpsManager::class.java)!!).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), pkg, AppOpsManager.MODE_DEFAULT)
        shadowOf(app.packageManager).getInternalMutablePackageInfo(pkg).signatures =
            arrayOf(Signature(File("stubs/device/app-cert.der").readBytes()))
        // The app's data: its data folder (shared_prefs, files, cache) and its external files folder.
        val data = listOf(app.dataDir to File(kept, "data"), app.getExternalFilesDir(null)!! to File(kept, "external"))
        if (System.getProperty("device.keep") != null) data.forEach { (dir, copy) -> if (copy.isDirectory) copy.copyRecursively(dir, true) }
        if (twoScreens) {
            val id = ShadowDisplayManager.addDisplay("w620dp-h540dp-mdpi", 1)
            shadowOf(app.getSystemService(DisplayManager::class.java)!!.getDisplay(id)).setFlags(Display.FLAG_PRESENTATION)
        }
        val feed = System.getProperty("device.feed")?.let { serve(File(it)) }
        val echo = System.console() == null
        thread(isDaemon = true, name = "stdin") {
            System.`in`.bufferedReader().forEachLine(input::put)
            input.put("quit")
        }
        launch()
        pass(500)
        printScreens()
        while (true) {
            val line = input.poll(8, TimeUnit.MILLISECONDS)?.trim()
            if (line == null) { step(); continue }
            if (line.isEmpty() || line.startsWith("#")) continue
            if (echo) println("> $line")
            val cmd = line.substringBefore(' ')
            val arg = line.substringAfter(' ', "").trim()
            if (cmd == "quit") break
            runCatching {
                when (cmd) {
                    "tap" -> tap(arg)
                    "type" -> type(arg)
                    "key" -> key(arg)
                    "back" -> key("BACK")
                    "wait" -> pass(arg.toLong())
                    "scroll" -> scroll(arg)
                    "shot" -> shot(arg)
                    "pick" -> pick(arg)
                    "launch" -> launch()
                    "screen" -> {}
                    else -> { println(HELP); return@runCatching }
                }
                pass(300)
                printScreens()
            }.onFailure { println("[device] $cmd failed: $it") }
        }
        feed?.stop(0)
        // Settings saved with apply() are written now, then the data is kept for the next start.
        QueuedWork.waitToFinish()
        data.forEach { (dir, copy) -> copy.deleteRecursively(); dir.copyRecursively(copy) }
        println("[device] the app's data is kept in ${kept.path}: --keep starts on it")
    }

    /** Serves [dir] on loopback and points the app at it, as an admin setting would. */
    private fun serve(dir: File) = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex ->
            val f = File(dir, ex.requestURI.path).canonicalFile
            val ok = f.isFile && f.path.startsWith(dir.canonicalPath)
            val body = if (ok) f.readBytes() else "not found".toByteArray()
            ex.sendResponseHeaders(if (ok) 200 else 404, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
        Settings(app).updateFeed = "http://localhost:${address.port}/latest.json"
        println("[device] update feed: ${Settings(app).updateFeed} (${dir.path})")
    }

    // --- time and the system's side: activities, the process, other apps' screens ---

    private fun step() {
        runCatching {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            // Compose lays out when it draws, and Robolectric draws nothing: this is the draw pass.
            screens().flatMap { views(it.decor) }.filterIsInstance<ViewRootForTest>().forEach { it.measureAndLayoutForTest() }
        }.onFailure { println("[device] the app crashed: $it\n  at ${it.stackTrace.firstOrNull()}") }
        events()
    }

    /** Lets [ms] of real time pass, the looper running alongside. */
    private fun pass(ms: Long) {
        // Each step idles the looper for 16 ms of its own clock but sleeps only 8 ms, so the app's
        // clock can run ahead of the real time that passed, unlike a device, where both move
        // together.
        val end = System.nanoTime() + ms * 1_000_000
        do { step(); Thread.sleep(8) } while (System.nanoTime() < end)
    }

    private fun events() {
        val started = generateSequence { shadowOf(app).nextStartedActivity }.toList()
        // Robolectric's process kill only marks the pid. Here, activities are destroyed and
        // dialogs dismissed, but everything runs in one JVM, so static state such as Updater.phase
        // survives. On Android, the process's memory would be gone.
        if (ShadowProcess.wasKilled(Process.myPid())) {
            println("[device] the app's process ended")
            clear()
            ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { it.dismiss() }
            ShadowProcess.clearKilledProcesses()
            picker = null
        }
        for (i in started) if (i.component?.packageName == app.packageName) start(i) else system(i)
        while (true) {
            val c = stack.firstOrNull { it.get().isFinishing } ?: break
            val top = c === stack.last()
            stack.remove(c)
            if (top) { c.pause(); stack.lastOrNull()?.restart()?.resume()?.windowFocusChanged(true) }
            c.stop().destroy()
        }
    }

    private fun launch() = start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    /**
     * Only FLAG_ACTIVITY_CLEAR_TASK is honoured, and a new instance is always pushed. Android also
     * acts on other flags and launch modes, such as FLAG_ACTIVITY_SINGLE_TOP.
     */
    private fun start(intent: Intent) {
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) clear()
        val below = stack.lastOrNull()
        below?.windowFocusChanged(false)?.pause()
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val c = Robolectric.buildActivity(cls, intent).setup()
        stack += c
        // The window is attached on its first frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(32))
        c.windowFocusChanged(true)
        below?.stop()
    }

    /** Destroys every activity, the top (resumed) one first. */
    private fun clear() {
        stack.asReversed().forEachIndexed { i, c -> if (i == 0) c.pause(); c.stop().destroy() }
        stack.clear()
    }

    /**
     * No other app's screen opens: the intent is only printed, and picker intents are kept for
     * pick. On a device, the system would show the settings screen, package installer or document
     * picker.
     */
    private fun system(i: Intent) {
        val what = when (i.action) {
            ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION -> "the all-files access setting for ${i.data?.schemeSpecificPart}"
            Intent.ACTION_VIEW -> if (i.type?.endsWith("package-archive") == true) "the package installer for ${i.data}" else "${i.data}"
            Intent.ACTION_OPEN_DOCUMENT -> "the document picker to open a file (pick PATH answers it)"
            Intent.ACTION_CREATE_DOCUMENT -> "the document picker to save \"${i.getStringExtra(Intent.EXTRA_TITLE)}\" (pick PATH answers it)"
            else -> i.toString()
        }
        if (what.contains("pick PATH")) picker = i
        println("[device] the system would open $what")
    }

    // --- the screens ---

    private fun screens(): List<Screen> = listOfNotNull(
        stack.lastOrNull()?.get()?.let { Screen("upper", "upper screen (${it.javaClass.simpleName})", it.window.decorView) },
        ShadowDialog.getShownDialogs().lastOrNull { it is Presentation && it.isShowing }
            ?.let { Screen("lower", "lower screen (companion)", it.window!!.decorView) },
    )

    /** The Compose roots and TextViews of a window, in layout order. */
    private fun views(v: View): List<View> = when {
        !v.isShown -> emptyList()
        v is ViewRootForTest || v is TextView -> listOf(v)
        v is ViewGroup -> v.children.flatMap(::views).toList()
        else -> emptyList()
    }

    private fun tree(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::tree)

    /** The unmerged semantics nodes of a screen. */
    private fun nodes(s: Screen) =
        views(s.decor).filterIsInstance<ViewRootForTest>().flatMap { tree(it.semanticsOwner.unmergedRootSemanticsNode) }

    private fun items(s: Screen): List<Item> {
        val w = s.decor.width
        val h = s.decor.height
        fun item(text: String, node: SemanticsNode?, b: Rect, off: Boolean) =
            Item(text, s, node, b, b.width > 0 && b.height > 0 && b.right > 0 && b.bottom > 0 && b.left < w && b.top < h, off)
        return views(s.decor).flatMap { v ->
            if (v is TextView) {
                val at = IntArray(2).also(v::getLocationInWindow).map { it.toFloat() }
                listOf(item(v.text.toString(), null, Rect(at[0], at[1], at[0] + v.width, at[1] + v.height), !v.isEnabled))
            } else tree((v as ViewRootForTest).semanticsOwner.unmergedRootSemanticsNode).flatMap { n ->
                val off = generateSequence(n) { it.parent }.any { SemanticsProperties.Disabled in it.config }
                listOfNotNull(
                    n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")?.let { item(it, n, n.boundsInWindow, off) },
                    n.config.getOrNull(SemanticsProperties.EditableText)?.let { item("[$it]", n, n.boundsInWindow, off) },
                )
            }
        }
    }

    private fun printScreens() {
        val list = screens()
        if (list.none { it.tag == "upper" }) println("== upper screen (home screen: launch starts the app)")
        for (s in list) {
            println("== ${s.name}")
            items(s).filter { it.shown }.forEach { println(if (it.off) "${it.text}  (disabled)" else it.text) }
            val more = nodes(s).any { n -> n.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange)?.let { it.value() < it.maxValue() } == true }
            if (more) println("(more below: scroll down)")
        }
        if (twoScreens && list.none { it.tag == "lower" }) println("== lower screen (dark)")
    }

    /** The [n]th control showing [text], enabled and shown ones first: exact text, any case, then part of it. */
    private fun find(text: String, n: Int): Item? {
        val all = screens().flatMap(::items).sortedWith(compareBy({ it.off }, { !it.shown }))
        return listOf<(Item) -> Boolean>({ it.text == text }, { it.text.equals(text, true) }, { it.text.contains(text, true) })
            .map { all.filter(it) }.firstOrNull { it.isNotEmpty() }?.getOrNull(n - 1)
    }

    // --- a person's actions ---

    private fun tap(arg: String) {
        require(arg.isNotBlank()) { "tap needs a TEXT" }
        val m = Regex("(.*) #(\\d+)").matchEntire(arg)
        val text = m?.groupValues?.get(1) ?: arg
        val n = m?.groupValues?.get(2)?.toInt() ?: 1
        var it = find(text, n) ?: return println("[device] nothing shows \"$arg\"")
        val node = it.node
        if (node != null && (!it.shown || it.box.height < node.size.height - 1)) {
            scrollIntoView(node)
            pass(700)
            it = items(it.screen).firstOrNull { i -> i.node?.id == node.id } ?: return println("[device] \"$text\" went away")
        }
        if (!it.shown) return println("[device] \"$text\" is not on a screen")
        val x = it.box.center.x
        val y = it.box.center.y
        val down = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            if (action == MotionEvent.ACTION_UP) pass(60)
            val e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0)
            e.source = InputDevice.SOURCE_TOUCHSCREEN
            // The touch goes straight to the decor view rather than through the window's input
            // queue as keys do here. So, unlike on a device, a tap does not put the window back
            // into touch mode.
            it.screen.decor.dispatchTouchEvent(e)
            e.recycle()
        }
    }

    /** Scrolls the nearest scrolling ancestor of [n] so that all of [n] shows. */
    private fun scrollIntoView(n: SemanticsNode) {
        val box = generateSequence(n.parent) { it.parent }.firstOrNull { SemanticsActions.ScrollBy in it.config } ?: return
        val top = n.positionInWindow.y
        val bottom = top + n.size.height
        val view = box.boundsInWindow
        val dy = if (top < view.top || bottom - top > view.height) top - view.top else maxOf(0f, bottom - view.bottom)
        box.config[SemanticsActions.ScrollBy].action?.invoke(0f, dy)
    }

    private fun scroll(arg: String) {
        require(arg == "down" || arg == "up") { "scroll down or scroll up" }
        val area = screens().flatMap(::nodes).firstOrNull { SemanticsActions.ScrollBy in it.config && SemanticsProperties.VerticalScrollAxisRange in it.config }
            ?: return println("[device] nothing scrolls")
        val by = area.boundsInWindow.height * 0.8f
        area.config[SemanticsActions.ScrollBy].action?.invoke(0f, if (arg == "down") by else -by)
        pass(500)
    }

    /** LABEL may have spaces: the longest leading words that name a field are the label. */
    private fun type(arg: String) {
        val fields = screens().flatMap(::nodes).filter { SemanticsActions.SetText in it.config }
        fun label(f: SemanticsNode) = tree(f).flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.joinToString(" ")
        for (cut in arg.indices.reversed().filter { arg[it] == ' ' }) {
            val field = fields.firstOrNull { label(it).contains(arg.substring(0, cut).trim(), true) } ?: continue
            field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(arg.substring(cut + 1)))
            return
        }
        println("[device] no text field is labelled like \"$arg\"")
    }

    /** Through the window's input queue, as a pad press: it leaves touch mode, then the activity and focus get it. */
    private fun key(name: String) {
        val code = runCatching { KeyEvent::class.java.getField("KEYCODE_" + name.uppercase()).getInt(null) }
            .getOrElse { return println("[device] no key $name") }
        val a = stack.lastOrNull()?.get() ?: return println("[device] no window has focus")
        val source = if (KeyEvent.isGamepadButton(code)) InputDevice.SOURCE_GAMEPAD else InputDevice.SOURCE_KEYBOARD
        val down = SystemClock.uptimeMillis()
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            a.window.decorView.viewRootImpl.dispatchInputEvent(KeyEvent(down, SystemClock.uptimeMillis(), action, code, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, source))
            pass(30)
        }
    }

    private fun path(p: String) = File(p).let { if (it.isAbsolute) it else File(cwd, p) }

    private fun shot(arg: String) {
        require(arg.isNotEmpty()) { "shot needs a FILE" }
        val f = path(arg)
        val ext = f.name.substringAfterLast('.', "png")
        val base = if ('.' in f.name) f.path.substringBeforeLast('.') else f.path
        for (s in screens()) {
            val out = File("$base-${s.tag}.$ext").apply { parentFile?.mkdirs() }
            val bmp = Bitmap.createBitmap(s.decor.width, s.decor.height, Bitmap.Config.ARGB_8888)
            s.decor.draw(Canvas(bmp))
            out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("[device] ${s.tag} screen: ${out.path}")
        }
    }

    private fun pick(arg: String) {
        val request = picker ?: return println("[device] no document picker is open")
        val a = stack.lastOrNull()?.get() ?: return
        picker = null
        // The picked file comes back as a file: Uri. Android's document picker returns content:
        // Uris, and for a save, it creates the file itself.
        if (arg.isEmpty()) shadowOf(a).receiveResult(request, Activity.RESULT_CANCELED, null)
        else shadowOf(a).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(path(arg).absoluteFile)))
    }
}
