package com.example.yinleme.zhuanzhuandashi

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the program: the stub server, then the screen under Robolectric as its caller starts it, and shows what it
 * shows: its texts printed, a PNG of it in target/screen.png. Not a test, left out of the test run; README says how
 * to call it: -Dscreen=<activity, FileListActivity by default> -Dextras="key=value;flag:b=true;count:i=5",
 * -Dfiles=<a folder copied onto the device's storage>.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        StubServer.start()
        // the user's files, on the device's storage
        System.getProperty("files")?.let { File(it).copyRecursively(File(Environment.getExternalStorageDirectory(), "Download"), true) }
        val screen = Class.forName("com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt." +
                (System.getProperty("screen") ?: "FileListActivity")).asSubclass(Activity::class.java)
        val intent = Intent(RuntimeEnvironment.getApplication(), screen)
        System.getProperty("extras")?.split(";")?.filter { it.isNotEmpty() }?.forEach {
            val (key, value) = it.split("=", limit = 2)
            when {
                key.endsWith(":b") -> intent.putExtra(key.dropLast(2), value.toBoolean())
                key.endsWith(":i") -> intent.putExtra(key.dropLast(2), value.toInt())
                else -> intent.putExtra(key, value)
            }
        }
        val activity = Robolectric.buildActivity(screen, intent).setup().get()
        val end = System.currentTimeMillis() + 3000
        waitUntil { System.currentTimeMillis() > end }
        val root = activity.window.decorView
        println("---- ${screen.simpleName} ----")
        show(root)
        // the whole screen, its scrolling content at full length
        root.measure(View.MeasureSpec.makeMeasureSpec(root.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        root.layout(0, 0, root.measuredWidth, root.measuredHeight)
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        File("target").mkdirs()
        File("target/screen.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("---- picture: target/screen.png ----")
    }

    private fun show(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i))
    }
}
