/*
 * Registers fake apps with the Robolectric package manager so that share-target queries find them.
 * Each call adds one component, labelled as given, that accepts a plain-text send. It can also add
 * a launcher activity in the same package.
 */
package com.evvimex.community

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Installs on the device an activity that takes shared text, and with [launchable] a launcher entry in its package. */
fun installShareApp(packageName: String, className: String, label: String, launchable: Boolean = false) {
    val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    val component = ComponentName(packageName, className)
    // Only the non-localized label is set; no icon or resources are given.
    packageManager.addActivityIfNotPresent(component).nonLocalizedLabel = label
    packageManager.addIntentFilterForActivity(
        component,
        IntentFilter(Intent.ACTION_SEND).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataType("text/plain")
        }
    )
    if (launchable) {
        // The launcher's class name is derived from the package, e.g.
        // com.tencent.mobileqq.Launcher.
        val launcher = ComponentName(packageName, "$packageName.Launcher")
        packageManager.addActivityIfNotPresent(launcher)
        packageManager.addIntentFilterForActivity(
            launcher,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
        )
    }
}
