// Stands in for the device: a handheld with two screens, run under Robolectric for a person at a
// terminal. It adds no behaviour to the app. Started by stubs/device/start.
package dev.zennobex.tr123.device

import org.junit.runner.JUnitCore
import java.io.File
import kotlin.system.exitProcess

const val USAGE = """usage: stubs/device/start [--steam DIR] [--feed DIR] [--one-screen]
  --steam DIR    the Steam stand-in's folder (use a copy: the stand-in writes into it)
  --feed DIR     the update feed's folder (latest.json and the APK), served on loopback
  --one-screen   no lower screen"""

/** Reads the options into system properties (the app runs in Robolectric's own class loader). */
fun main(args: Array<String>) {
    val cwd = File(System.getProperty("device.cwd") ?: ".")
    fun dir(i: Int): String {
        val f = args.getOrNull(i)?.let { File(it).let { d -> if (d.isAbsolute) d else File(cwd, it) } }
        if (f == null || !f.isDirectory) { System.err.println("not a folder: ${args.getOrNull(i)}\n$USAGE"); exitProcess(2) }
        return f.canonicalPath
    }
    var i = 0
    while (i < args.size) {
        when (args[i]) {
            "--steam" -> System.setProperty("steam.standin.dir", dir(++i))
            "--feed" -> System.setProperty("device.feed", dir(++i))
            "--one-screen" -> System.setProperty("device.oneScreen", "true")
            else -> { System.err.println(USAGE); exitProcess(if (args[i] == "--help" || args[i] == "-h") 0 else 2) }
        }
        i++
    }
    val result = JUnitCore().run(DeviceSession::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    System.out.flush()
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
