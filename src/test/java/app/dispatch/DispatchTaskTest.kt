/*
 * Pins down how a DispatchTask delivers each kind of payload, chosen by its last argument: 0 a
 * synchronous result, 1 a failed intent-sender launch, 2 a listener event, 3 a scroll percentage
 * with extras and 4 a serializable value. The shared registry maps request code 1 to "key" with a
 * launched callback that records into results. Each test therefore sees either a delivery there or
 * a result parked in the registry's maps.
 */
package app.dispatch

import android.content.Intent
import android.content.IntentSender
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import app.dispatch.ActivityResultRegistryImpl.CallbackHolder
import app.dispatch.ActivityResultRegistryImpl.ResultCallback
import contract.SynchronousResult
import customtabs.CustomTabsCallback
import forward.ResultForwarder
import listeners.ListenerEvent
import listeners.ListenerHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArraySet

@RunWith(RobolectricTestRunner::class)
class DispatchTaskTest {
    private val results = mutableListOf<Any?>()
    private val registry =
        ActivityResultRegistryImpl().apply {
            rcToKey[1] = "key"
            keyToCallback["key"] = CallbackHolder { results += it }
            launchedKeys += "key"
        }

    @Test
    fun synchronousResultReachesALaunchedCallbackOnce() {
        val handler = Handler(Looper.getMainLooper())
        handler.post(DispatchTask(registry, 1, SynchronousResult("first"), 0))
        // The first delivery takes "key" out of launchedKeys, so the second finds it unlaunched
        // and does not reach the callback.
        handler.post(DispatchTask(registry, 1, SynchronousResult("second"), 0))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("first"), results)
    }

    @Test
    fun synchronousResultWithoutALiveCallbackIsParkedAndUnknownCodesChangeNothing() {
        // Request code 2 has no key, so nothing is delivered, nothing is parked and "key" stays
        // launched.
        DispatchTask(registry, 2, SynchronousResult("unknown"), 0).run()
        assertTrue(results.isEmpty() && registry.parsedPendingResults.isEmpty() && "key" in registry.launchedKeys)

        for (missing in listOf(true, false)) {
            // Covers both ways of lacking a live callback: no holder at all, and a holder whose
            // callback is null.
            if (missing) registry.keyToCallback.clear() else registry.keyToCallback["key"] = CallbackHolder(null)
            // A raw result already waiting must be dropped when the parsed one is parked, so only
            // one copy survives.
            registry.pendingResults["key"] = 5 to null
            DispatchTask(registry, 1, SynchronousResult(missing), 0).run()
            assertEquals(mapOf("key" to missing), registry.parsedPendingResults)
            assertTrue(registry.pendingResults.isEmpty())
        }
    }

    @Test
    fun failedIntentSenderLaunchIsAResultCodeZeroCarryingTheException() {
        val error = IntentSender.SendIntentException("gone")
        DispatchTask(registry, 1, error, 1).run()
        // The callback receives the result code and the intent together as one pair.
        val (resultCode, data) = results.single() as Pair<*, *>
        assertEquals(0, resultCode)
        assertEquals("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST", (data as Intent).action)
        assertSame(error, data.getSerializableExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION"))
    }

    @Test
    fun failedLaunchOfAKeyNotLaunchedIsParkedRaw() {
        // With the key not launched, the result is parked raw and replaces the parsed copy, as
        // dispatchResult does.
        registry.launchedKeys.clear()
        registry.parsedPendingResults["key"] = "parsed"
        DispatchTask(registry, 1, IntentSender.SendIntentException(), 1).run()
        assertEquals(0, registry.pendingResults["key"]?.first)
        assertTrue(registry.parsedPendingResults.isEmpty() && results.isEmpty())
    }

    @Test
    fun listenerEventReachesLiveHoldersAndRecordsItsFlag() {
        val heard = mutableListOf<Any>()
        val live = ListenerHolder("live")
        val released = ListenerHolder("released").apply { this.released = true }
        val holders = CopyOnWriteArraySet(listOf(live, released))

        DispatchTask(holders, 4, ListenerEvent { heard += it }, 2).run()
        // A negative flag still delivers the event but is not recorded, so the set holds only 4.
        DispatchTask(holders, -1, ListenerEvent { heard += it }, 2).run()

        assertEquals(listOf("live", "live"), heard)
        assertEquals(setOf(4), live.flagsBuilder)
        assertTrue(live.needsIterationFinishedEvent)
        assertFalse(released.needsIterationFinishedEvent || released.flagsBuilder.isNotEmpty())
    }

    @Test
    fun scrollPercentageAndSerializableValueReachTheirTargets() {
        val heard = mutableListOf<Any>()
        val extras = Bundle()
        val tabs =
            object : CustomTabsCallback {
                override fun onGreatestScrollPercentageIncreased(scrollPercentage: Int, extras: Bundle) {
                    heard += scrollPercentage to extras
                }
            }
        DispatchTask(tabs, 40, extras, 3).run()
        // Kind 4 hands the request code on as the result code, here 7 with "done".
        DispatchTask(ResultForwarder { resultCode, value -> heard += resultCode to value }, 7, "done", 4).run()
        assertEquals(listOf(40 to extras, 7 to "done"), heard)
    }
}
