/*
 * Checks MainActivity through its method channel, calling it as the UI would. It covers
 * volume-down forwarding while enabled, the filtering and order of share targets, and how share
 * targets are classified by package, label and class. It also covers saving an image, both through
 * a pending MediaStore row and through a plain file before Android Q. Each test sets up a fresh
 * activity and reads what the app sent from the channel. The content resolver's shadow records
 * inserts, updates and deletes for the save tests.
 */
package com.evvimex.community

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import android.view.KeyEvent
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.io.FileNotFoundException

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * The channel exists once the activity is set up; its sent list records what the app pushes to
     * the UI.
     */
    private val channel = activity.channel!!
    private val bytes = byteArrayOf(1, 2, 3)

    /**
     * Key events are built with down time and event time zero; a repeat above zero marks an
     * auto-repeat of a held key.
     */
    private fun press(action: Int, repeat: Int = 0) =
        activity.dispatchKeyEvent(KeyEvent(0, 0, action, KeyEvent.KEYCODE_VOLUME_DOWN, repeat))

    private fun saveImage() =
        channel.call("saveImage", mapOf("bytes" to bytes, "fileName" to "a.png", "mimeType" to "image/png"))

    @Test
    fun volumeDownIsSentOnceAndConsumedWhileEnabled() {
        channel.call("setVolumeKeysEnabled", mapOf("enabled" to true))
        assertTrue(press(KeyEvent.ACTION_DOWN))
        // The repeat and the release are consumed but not sent, so one press gives one message.
        assertTrue(press(KeyEvent.ACTION_DOWN, repeat = 1))
        assertTrue(press(KeyEvent.ACTION_UP))
        assertEquals(listOf("volumeKey" to mapOf("direction" to "down")), channel.sent)
    }

    @Test
    fun volumeKeysPassWhenDisabled() {
        channel.call("setVolumeKeysEnabled", mapOf("enabled" to true))
        channel.call("setVolumeKeysEnabled", mapOf("enabled" to false))
        assertFalse(press(KeyEvent.ACTION_DOWN))
        assertEquals(emptyList<Any>(), channel.sent)
    }

    @Test
    fun shareTargetsPutOneOfEachRecognisedKindFirstThenOneFallbackPerPackage() {
        // The expected list leaves out this app's own package, the blank label, the console app,
        // the lite QQ, "Memo 2" and Sms. Of the two notes packages, whose names differ only in
        // case, it keeps one.
        installShareApp("com.evvimex.community", "com.evvimex.community.Share", "Community")
        installShareApp("com.example.blank", "com.example.blank.Share", " ")
        installShareApp("com.termux", "com.termux.Share", "Console")
        installShareApp("com.tencent.mobileqq.lite", "com.tencent.mobileqq.lite.JumpActivity", "A QQ")
        installShareApp("com.tencent.mobileqq", "com.tencent.mobileqq.JumpActivity", "QQ", launchable = true)
        installShareApp("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI", "发送给朋友")
        installShareApp("org.example.Notes", "org.example.Notes.Share", "Memo 2")
        installShareApp("org.example.notes", "org.example.notes.Share", "Memo")
        for (name in listOf("Drive", "Mail", "Messages", "Sms")) {
            installShareApp("com.example.${name.lowercase()}", "com.example.Share", name)
        }

        @Suppress("UNCHECKED_CAST")
        val targets = channel.call("queryShareTargets", mapOf("text" to "hi")) as List<Map<String, Any>>

        // Recognised kinds come first, then the other apps in the order asserted.
        assertEquals(
            listOf("QQ", "发送给朋友", "Drive", "Mail", "Memo", "Messages"),
            targets.map { it["label"] }
        )
        assertEquals("com.tencent.mobileqq.JumpActivity", targets[0]["className"])
        assertEquals("org.example.notes", targets[4]["packageName"])
        // Every target carries non-empty icon bytes, even though none of these apps sets an icon.
        assertTrue(targets.all { (it["iconBytes"] as ByteArray).isNotEmpty() })
    }

    @Test
    fun classifyShareTargetKnowsEachKindByPackageAndLabelOrClass() {
        // Each row gives package, class and label with the expected kind. A label alone can name a
        // kind, as the qzone row in an unrelated package shows, while the friend label outside
        // com.tencent.mm yields nothing. A mixed label inside com.tencent.mm resolves to
        // wechat_friend.
        val kinds = listOf(
            Triple("com.tencent.mm", "", "微信好友") to "wechat_friend",
            Triple("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI", "") to "wechat_timeline",
            Triple("com.tencent.mobileqq", "", "QQ好友") to "qq_friend",
            Triple("com.tencent.tim", "com.tencent.tim.JumpActivity", "") to "tim_friend",
            Triple("com.qzone", "", "") to "qzone",
            Triple("com.example", "", "QQ空间") to "qzone",
            Triple("com.tencent.mm", "", "发送给朋友 QQ空间") to "wechat_friend",
            Triple("com.tencent.mm", "", "收藏") to null,
            Triple("com.example", "", "发送给朋友") to null,
        )
        for ((target, kind) in kinds) {
            // The row is the failure message, so a wrong kind names its input.
            assertEquals(target.toString(), kind, MainActivity.classifyShareTarget(target.first, target.second, target.third))
        }
    }

    @Test
    fun savedImageReadsBackAfterAPendingInsertAndAnUpdateOfIsPendingAlone() {
        val uri = Uri.parse(saveImage() as String)

        assertArrayEquals(bytes, activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
        val resolver = shadowOf(activity.contentResolver)
        val inserted = resolver.insertStatements.single()
        // On Q and later the save inserts a row under the external images collection with
        // IS_PENDING 1 and writes the bytes. It then clears IS_PENDING in an update that touches
        // no other column.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserted.uri)
        assertEquals("a.png", inserted.contentValues.getAsString(MediaColumns.DISPLAY_NAME))
        assertEquals("image/png", inserted.contentValues.getAsString(MediaColumns.MIME_TYPE))
        assertEquals(Environment.DIRECTORY_PICTURES, inserted.contentValues.getAsString(MediaColumns.RELATIVE_PATH))
        assertEquals(1, inserted.contentValues.getAsInteger(MediaColumns.IS_PENDING))
        val updated = resolver.updateStatements.single()
        assertEquals(uri, updated.uri)
        assertEquals(setOf(MediaColumns.IS_PENDING), updated.contentValues.keySet())
        assertEquals(0, updated.contentValues.getAsInteger(MediaColumns.IS_PENDING))
        assertTrue(resolver.deleteStatements.isEmpty())
    }

    @Test
    fun saveImageDeletesTheInsertedRowAndRethrowsWhenTheStreamCannotBeOpened() {
        // Registering this provider for the media authority lets the insert succeed with row 7
        // while opening the row's file fails.
        Robolectric.setupContentProvider(UnwritableMediaProvider::class.java, MediaStore.AUTHORITY)

        assertEquals("no space", assertThrows(FileNotFoundException::class.java) { saveImage() }.message)
        val resolver = shadowOf(activity.contentResolver)
        val row = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 7)
        // The inserted row is deleted, and the pending flag is never cleared.
        assertEquals(row, resolver.deleteStatements.single().uri)
        assertTrue(resolver.updateStatements.isEmpty())
    }

    @Test
    fun saveImageBeforeQWritesIntoPublicPicturesAndAsksForAScan() {
        // Makes the activity see API 28, so it takes the pre-Q path.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)

        val uri = Uri.parse(saveImage() as String)

        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "a.png")
        assertEquals(Uri.fromFile(file), uri)
        assertArrayEquals(bytes, file.readBytes())
        // The saved file is announced with a media-scanner broadcast for its file uri.
        val scan = shadowOf(activity.application).broadcastIntents.single()
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.action)
        assertEquals(uri, scan.data)
    }

    /** A media provider that takes the row but cannot open a file for it. */
    class UnwritableMediaProvider : ContentProvider() {
        override fun onCreate() = true

        /**
         * The fixed id 7 is the row that the delete assertion rebuilds.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, 7)

        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = throw FileNotFoundException("no space")

        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 1

        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

        override fun query(
            uri: Uri,
            projection: Array<String>?,
            selection: String?,
            selectionArgs: Array<String>?,
            sortOrder: String?
        ) = null

        override fun getType(uri: Uri) = null
    }
}
