/*
 * Builds one target of each kind a DispatchTask takes, posts one task of each kind to the main
 * looper and prints what each target receives. The targets are a result registry with two launched
 * keys, a listener set with one released holder, a custom-tab callback and a result forwarder. The
 * tasks run when the looper is idled, and the holders' state is printed afterwards. The payload
 * text and scroll percentage come from system properties, with defaults.
 */
package app.dispatch

import android.content.IntentSender
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import app.dispatch.ActivityResultRegistryImpl.CallbackHolder
import contract.SynchronousResult
import customtabs.CustomTabsCallback
import forward.ResultForwarder
import listeners.ListenerEvent
import listeners.ListenerHolder
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Posts one DispatchTask of each kind as a caller would and prints what each target received:
 * mvn -q test -Dtest=DispatchExample [-Dvalue=… -Dpercentage=…]
 */
@RunWith(RobolectricTestRunner::class)
class DispatchExample {
    @Test
    fun run() {
        val value = System.getProperty("value", "hello")
        val percentage = System.getProperty("percentage", "50").toInt()
        val registry =
            ActivityResultRegistryImpl().apply {
                rcToKey[1] = "pick"
                rcToKey[2] = "send"
                for (key in listOf("pick", "send")) {
                    launchedKeys += key
                    keyToCallback[key] = CallbackHolder { println("activity result for $key: $it") }
                }
            }
        // The second holder is released, so only the first should hear the listener event and have
        // a flag recorded, which the loop at the end prints.
        val holders = CopyOnWriteArraySet(listOf(ListenerHolder("first"), ListenerHolder("second").apply { released = true }))
        val tabs =
            object : CustomTabsCallback {
                override fun onGreatestScrollPercentageIncreased(scrollPercentage: Int, extras: Bundle) =
                    println("custom tab scrolled to $scrollPercentage%, extras ${extras.getString("value")}")
            }
        val forwarder = ResultForwarder { resultCode, forwarded -> println("forwarded: $resultCode $forwarded") }

        val handler = Handler(Looper.getMainLooper())
        handler.post(DispatchTask(registry, 1, SynchronousResult(value), 0))
        // A failed intent-sender launch reaches the "send" callback as result code 0, with an
        // intent carrying the exception.
        handler.post(DispatchTask(registry, 2, IntentSender.SendIntentException(value), 1))
        handler.post(DispatchTask(holders, 3, ListenerEvent { println("listener $it heard $value") }, 2))
        handler.post(DispatchTask(tabs, percentage, Bundle().apply { putString("value", value) }, 3))
        handler.post(DispatchTask(forwarder, 4, value, 4))
        // Runs the tasks queued on the main looper, in posting order, before the holders are
        // printed.
        shadowOf(Looper.getMainLooper()).idle()

        for (holder in holders) {
            println("holder ${holder.listener}: flags ${holder.flagsBuilder}, needs finished event ${holder.needsIterationFinishedEvent}")
        }
    }
}
