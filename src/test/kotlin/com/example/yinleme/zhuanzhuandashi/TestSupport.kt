package com.example.yinleme.zhuanzhuandashi

import android.os.Looper
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.Socket

/** The stub server (stubs/server/server.py) on this machine, started once for all the tests. Its pid is kept JVM-wide:
 * each Robolectric sandbox loads this object anew. */
object StubServer {
    private const val PORT = 8765

    private fun listening() = try {
        Socket("127.0.0.1", PORT).close(); true
    } catch (e: Exception) {
        false
    }

    fun start() {
        if (listening()) return
        val script = generateSequence(File("").absoluteFile) { it.parentFile }.map { File(it, "stubs/server/server.py") }.first { it.exists() }
        val process = ProcessBuilder("python3", script.path, PORT.toString()).inheritIO().start()
        System.setProperty("stub.server.pid", process.pid().toString())
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        waitUntil(timeout = 10000) { listening() }
    }

    fun stop() {
        ProcessHandle.of(System.getProperty("stub.server.pid")!!.toLong()).ifPresent { it.destroy() }
        waitUntil { !listening() }
    }
}

/** Runs the main looper until condition holds: the server's answers arrive on other threads. */
fun waitUntil(timeout: Long = 5000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeout
    while (!condition()) {
        assertTrue("timed out, last toast: ${lastToast()}", System.currentTimeMillis() < end)
        if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

fun lastToast(): String? = org.robolectric.shadows.ShadowToast.getTextOfLatestToast()

fun latestDialog(): android.app.AlertDialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog

fun dialogMessage(): String = shadowOf(latestDialog()).message.toString()

/** Runs block and fails if an error reached RxJava's global handler: on a device, where none is set, that ends the app. */
fun noErrorEndsTheApp(block: () -> Unit) {
    val errors = mutableListOf<Throwable>()
    RxJavaPlugins.setErrorHandler { errors.add(it) }
    try {
        block()
    } finally {
        RxJavaPlugins.setErrorHandler(null)
    }
    assertEquals(listOf<Throwable>(), errors)
}
