package app.dispatch

import android.content.Intent

/** Activity results by request code and key, kept until their callbacks take them; callers fill the maps. */
class ActivityResultRegistryImpl {
    val rcToKey = mutableMapOf<Int, String>()
    val keyToCallback = mutableMapOf<String, CallbackHolder>()
    val launchedKeys = mutableSetOf<String>()
    val pendingResults = mutableMapOf<String, Pair<Int, Intent?>>()
    val parsedPendingResults = mutableMapOf<String, Any?>()

    fun dispatchResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A request code with no key is dropped without touching any map.
        val key = rcToKey[requestCode] ?: return
        val callback = keyToCallback[key]?.callback
        // remove runs only when a callback exists, so it both checks and ends the launch; a second
        // result for the key is parked, and a key without a callback stays launched.
        if (callback != null && launchedKeys.remove(key)) {
            callback.onActivityResult(resultCode to data)
        } else {
            // Only one copy survives: the raw result replaces any parsed one.
            parsedPendingResults.remove(key)
            pendingResults[key] = resultCode to data
        }
    }

    class CallbackHolder(val callback: ResultCallback?)

    fun interface ResultCallback {
        fun onActivityResult(result: Any?)
    }
}
