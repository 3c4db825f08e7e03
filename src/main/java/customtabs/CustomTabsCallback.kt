package customtabs

import android.os.Bundle

/** Implemented by the library's caller to hear of a custom tab's events. */
interface CustomTabsCallback {
    fun onGreatestScrollPercentageIncreased(scrollPercentage: Int, extras: Bundle)
}
