/*
 * Runs the app's UI-side flow end to end and prints the results. It installs two share activities
 * in one package, one of them launchable, plus a notes app. It then enables volume keys, presses
 * up and down, and lists share targets for the given text. Finally it saves an image read from a
 * file, or three fixed bytes, and reads it back to compare.
 */
package com.evvimex.community

import android.net.Uri
import android.view.KeyEvent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * Starts the app and does its UI's part:
 * mvn -q test -Dtest=StartMainActivity [-Dtext=… -Dimage=file.png -DfileName=… -DmimeType=…]
 */
@RunWith(RobolectricTestRunner::class)
class StartMainActivity {
    @Test
    fun start() {
        installShareApp("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI", "发送给朋友", launchable = true)
        installShareApp("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI", "朋友圈")
        installShareApp("org.example.notes", "org.example.notes.NewNote", "Notes")
        // The apps are installed before the activity starts, so the share-target query sees them.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val channel = activity.channel!!

        channel.call("setVolumeKeysEnabled", mapOf("enabled" to true))
        for (keyCode in listOf(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN)) {
            // Each key goes down and then up; the printed sent list shows which presses were
            // forwarded.
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        }
        println("sent: ${channel.sent}")

        val targets = channel.call("queryShareTargets", mapOf("text" to System.getProperty("text", "Hello"))) as List<*>
        for (target in targets) {
            val values = target as Map<*, *>
            val icon = values["iconBytes"] as ByteArray?
            println("target: ${values["packageName"]} ${values["className"]} ${values["label"]} icon ${icon?.size} bytes")
        }

        val bytes = System.getProperty("image")?.let { File(it).readBytes() } ?: byteArrayOf(1, 2, 3)
        val fileName = System.getProperty("fileName", "image.png")
        val mimeType = System.getProperty("mimeType", "image/png")
        val uri = channel.call("saveImage", mapOf("bytes" to bytes, "fileName" to fileName, "mimeType" to mimeType))
        // Reads the returned uri back through the content resolver to check that the bytes
        // round-trip.
        val saved = activity.contentResolver.openInputStream(Uri.parse(uri as String))!!.use { it.readBytes() }
        println("saved: $uri, ${saved.size} bytes read back, equal: ${saved.contentEquals(bytes)}")
    }
}
