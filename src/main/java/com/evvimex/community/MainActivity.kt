/*
 * Hosts the app screen and answers method calls from a platform channel: turning volume-key
 * capture on or off, listing share targets for a text, and saving image bytes into the shared
 * Pictures collection. The channel is created in onCreate, so a volume key seen before then is
 * still consumed but not sent, because of the safe call. Share-target listing queries ACTION_SEND
 * handlers, classifies known targets by package, class and label, and returns at most six as plain
 * maps. Saving uses MediaStore on Android 10 and later, and a direct file write plus a media-scan
 * broadcast below that.
 */
package com.evvimex.community

import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.KeyEvent
import host.HostActivity
import messaging.PlatformChannel
import share.ShareTargetInfo
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.Locale

class MainActivity : HostActivity() {
    /**
     * Null until onCreate runs, so dispatchKeyEvent reaches it only through a safe call.
     */
    var channel: PlatformChannel? = null
    /**
     * Set only from the channel; while true, both volume keys are consumed by this activity
     * instead of changing the volume.
     */
    var volumeKeysEnabled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // For the share and save methods the lambda's value is the reply, either a list of maps or
        // the saved Uri as a string, and unrecognised methods yield null. Arguments are cast
        // directly, so a missing or wrongly typed key throws.
        channel = PlatformChannel { method, arguments ->
            when (method) {
                "setVolumeKeysEnabled" -> volumeKeysEnabled = arguments["enabled"] as Boolean
                "queryShareTargets" -> queryShareTargets(arguments["text"] as String)
                "saveImage" ->
                    saveImage(
                        arguments["bytes"] as ByteArray,
                        arguments["fileName"] as String,
                        arguments["mimeType"] as String
                    ).toString()
                else -> null
            }
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val keyCode = event.keyCode
        val isVolumeKey = keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
        if (volumeKeysEnabled && isVolumeKey) {
            // Only the first ACTION_DOWN of a press is forwarded, so holding a key sends one
            // event; repeats and ACTION_UP are consumed without being sent.
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                channel?.send(
                    "volumeKey",
                    mapOf("direction" to if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) "up" else "down"),
                    null
                )
            }
            // Returning true for every volume-key event while enabled keeps the system from
            // adjusting the volume.
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Builds the list in three stages: resolve and trim the candidates, keep one recognised target
     * per category, then append unrecognised, non-blocked apps one per package, and return the
     * first six.
     */
    fun queryShareTargets(shareText: String): List<Map<String, Any>> {
        val candidates =
            packageManager
                .queryIntentActivities(createShareIntent(shareText), PackageManager.MATCH_DEFAULT_ONLY)
                .map { info ->
                    ShareTargetInfo(
                        packageName = info.activityInfo?.packageName.orEmpty().trim(),
                        className = info.activityInfo?.name.orEmpty().trim(),
                        label = info.loadLabel(packageManager)?.toString().orEmpty().trim(),
                        iconBytes =
                            info.loadIcon(packageManager)?.let { icon ->
                                val bitmap =
                                    if (icon is BitmapDrawable && icon.bitmap != null) {
                                        icon.bitmap
                                    } else {
                                        // Drawables that are not bitmaps are rendered onto a new
                                        // ARGB bitmap; a non-positive intrinsic size, such as -1,
                                        // falls back to 96 pixels.
                                        val width = icon.intrinsicWidth.takeIf { it > 0 } ?: 96
                                        val height = icon.intrinsicHeight.takeIf { it > 0 } ?: 96
                                        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { renderedBitmap ->
                                            val canvas = Canvas(renderedBitmap)
                                            icon.setBounds(0, 0, canvas.width, canvas.height)
                                            icon.draw(canvas)
                                        }
                                    }
                                // Icons are encoded as lossless PNG, for which the quality
                                // argument of 100 is ignored.
                                ByteArrayOutputStream().use { output ->
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
                                    output.toByteArray()
                                }
                            }
                    )
                }
                .filter {
                    // Drops entries with any blank field, including those whose activityInfo was
                    // null and became empty, and drops this app's own share activities.
                    it.packageName.isNotEmpty() &&
                        it.className.isNotEmpty() &&
                        it.label.isNotEmpty() &&
                        it.packageName.isNotBlank() &&
                        it.className.isNotBlank() &&
                        it.label.isNotBlank() &&
                        it.packageName != applicationContext.packageName
                }

        // Each category keeps one entry. Sorting puts packages that have a launch intent first,
        // since false orders before true, then sorts by label, so distinctBy keeps the launchable,
        // alphabetically first candidate. For example, if two candidates share a category and only
        // one has a launch intent, that one is kept.
        val recognizedTargets =
            candidates
                .mapNotNull { candidate ->
                    classifyShareTarget(
                        packageName = candidate.packageName,
                        className = candidate.className,
                        label = candidate.label
                    )?.let { it to candidate }
                }
                .sortedWith(
                    compareBy<Pair<String, ShareTargetInfo>>(
                        { packageManager.getLaunchIntentForPackage(it.second.packageName) == null },
                        { it.second.label }
                    )
                )
                .distinctBy { it.first }
                .map { it.second }

        // Unrecognised targets are filtered against the block list and reduced to one activity per
        // package, compared case-insensitively, using the same launchable-first, then label,
        // order.
        val fallbackTargets =
            candidates
                .filter {
                    classifyShareTarget(it.packageName, it.className, it.label) == null &&
                        !isBlockedShareTarget(it.packageName, it.label)
                }
                .sortedWith(
                    compareBy<ShareTargetInfo>(
                        { packageManager.getLaunchIntentForPackage(it.packageName) == null },
                        { it.label }
                    )
                )
                .distinctBy { it.packageName.lowercase(Locale.ROOT) }

        // Recognised targets always come first, so with five recognised and three fallback targets
        // only the first fallback survives the cap of six.
        return recognizedTargets
            .plus(fallbackTargets)
            .take(6)
            .map {
                mutableMapOf<String, Any>(
                    "packageName" to it.packageName,
                    "className" to it.className,
                    "label" to it.label
                ).apply {
                    // The iconBytes key is left out when no icon loaded, because the map's values
                    // are non-null Any.
                    it.iconBytes?.let { iconBytes -> put("iconBytes", iconBytes) }
                }
            }
    }

    fun saveImage(
        bytes: ByteArray,
        fileName: String,
        mimeType: String
    ): Uri {
        // On Android 10 and later the row is inserted with IS_PENDING set to 1 so other apps do
        // not see a half-written image, and it is set back to 0 after writing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values =
                ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
            val resolver = applicationContext.contentResolver
            val imageUri =
                resolver.insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    values
                ) ?: throw IllegalStateException("failed to create image media item")
            // Any failure after the insert deletes the row so no pending item is left behind, then
            // rethrows to the caller.
            try {
                resolver.openOutputStream(imageUri)?.use { output ->
                    output.write(bytes)
                } ?: throw IllegalStateException("failed to open image output stream")
                // The same values object is reused, and clearing it makes the update change only
                // IS_PENDING, not the name, type or path.
                values.clear()
                values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                resolver.update(imageUri, values, null, null)
                return imageUri
            } catch (error: Throwable) {
                resolver.delete(imageUri, null, null)
                throw error
            }
        }

        // Below Android 10 the bytes go straight into the public Pictures directory, and an
        // existing file with the same name is overwritten.
        val picturesDirectory =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        if (!picturesDirectory.exists()) {
            picturesDirectory.mkdirs()
        }
        val imageFile = File(picturesDirectory, fileName)
        FileOutputStream(imageFile).use { output ->
            output.write(bytes)
        }
        val imageUri = Uri.fromFile(imageFile)
        val scanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).apply {
            data = imageUri
        }
        // The scan broadcast asks the media scanner to index the new file; the returned Uri here
        // is a file Uri rather than a content Uri.
        sendBroadcast(scanIntent)
        return imageUri
    }

    companion object {
        /**
         * Share intents carry NEW_TASK so that the chosen target starts in its own task.
         */
        private const val DEFAULT_FLAGS = Intent.FLAG_ACTIVITY_NEW_TASK

        fun createShareIntent(shareText: String): Intent =
            Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, shareText)
                addFlags(DEFAULT_FLAGS)
            }

        /**
         * Returns a category key for recognised share targets, or null otherwise. Package, class
         * and label are lowercased with Locale.ROOT so matching ignores case. Each of the first
         * four branches needs a package prefix plus a label or class substring, while the last one
         * accepts either a package prefix or a label match alone. The first matching branch wins,
         * so an activity that matches both of the first two branches gets the first category.
         */
        fun classifyShareTarget(
            packageName: String,
            className: String,
            label: String
        ): String? {
            val normalizedPackage = packageName.lowercase(Locale.ROOT)
            val normalizedClass = className.lowercase(Locale.ROOT)
            val normalizedLabel = label.lowercase(Locale.ROOT)
            return when {
                normalizedPackage.startsWith("com.tencent.mm") &&
                    (
                        normalizedLabel.contains("发送给朋友") ||
                            normalizedLabel.contains("微信好友") ||
                            normalizedClass.contains("shareimgui")
                        ) -> "wechat_friend"
                normalizedPackage.startsWith("com.tencent.mm") &&
                    (
                        normalizedLabel.contains("朋友圈") ||
                            normalizedClass.contains("sharetotimelineui")
                        ) -> "wechat_timeline"
                normalizedPackage.startsWith("com.tencent.mobileqq") &&
                    (
                        normalizedLabel.contains("发送给好友") ||
                            normalizedLabel.contains("qq好友") ||
                            normalizedClass.contains("jumpactivity")
                        ) -> "qq_friend"
                normalizedPackage.startsWith("com.tencent.tim") &&
                    (
                        normalizedLabel.contains("发送给好友") ||
                            normalizedLabel.contains("tim好友") ||
                            normalizedClass.contains("jumpactivity")
                        ) -> "tim_friend"
                normalizedPackage.startsWith("com.qzone") ||
                    normalizedLabel.contains("qq空间") -> "qzone"
                else -> null
            }
        }

        /**
         * Unrecognised targets whose label or package contains any of these substrings are left
         * out of the fallback list, with matching done case-insensitively.
         */
        private fun isBlockedShareTarget(
            packageName: String,
            label: String
        ): Boolean {
            val normalizedLabel = label.lowercase(Locale.ROOT)
            val normalizedPackage = packageName.lowercase(Locale.ROOT)
            return normalizedLabel.contains("收藏") ||
                normalizedLabel.contains("我的电脑") ||
                normalizedLabel.contains("无损传输") ||
                normalizedLabel.contains("闪传") ||
                normalizedLabel.contains("termux") ||
                normalizedLabel.contains("v2ray") ||
                normalizedPackage.contains("termux") ||
                normalizedPackage.contains("v2ray") ||
                normalizedPackage.contains("fdroid")
        }
    }
}
