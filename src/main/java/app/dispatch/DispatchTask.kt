/*
 * Runs as a posted Runnable and hands one stored value to one target, with kind choosing the
 * delivery: an activity-result registry update, a cancelled intent-sender result, a fan-out of a
 * listener event, a custom-tab scroll callback, or a forwarder's receiver. Target and value are
 * cast separately in each branch, so whoever creates the task must pair each kind with the
 * matching target and value types, or run throws ClassCastException.
 */
package app.dispatch

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.os.Bundle
import contract.SynchronousResult
import customtabs.CustomTabsCallback
import forward.ResultForwarder
import listeners.ListenerEvent
import listeners.ListenerHolder
import java.io.Serializable
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Posted runnable that delivers [value] and [arg] to [target]; [kind] selects which delivery is performed.
 */
class DispatchTask(
    val target: Any,
    val arg: Int,
    val value: Any?,
    val kind: Int, // 0: synchronous activity result, 1: failed intent sender launch, 2: listener event, 3: scroll percentage, other: serializable value
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                // A synchronous result is routed by request code, where arg is looked up in
                // rcToKey and an unknown code drops the result without any delivery.
                val result = (value as SynchronousResult).value
                val registry = target as ActivityResultRegistryImpl
                val key = registry.rcToKey[arg]
                if (key != null) {
                    val callbackHolder = registry.keyToCallback[key]
                    // With no live callback the parsed result is parked in parsedPendingResults
                    // under the key, replacing any raw pending entry so a later registration finds
                    // the parsed value.
                    if (callbackHolder?.callback == null) {
                        registry.pendingResults.remove(key)
                        registry.parsedPendingResults[key] = result
                    } else {
                        val callback = callbackHolder.callback!!
                        // The callback fires only if the key was still in launchedKeys, and
                        // removing it here means a second dispatch for the same launch does
                        // nothing.
                        if (registry.launchedKeys.remove(key)) {
                            callback.onActivityResult(result)
                        }
                    }
                }
            }
            1 -> {
                // A failed IntentSender launch is reported as RESULT_CANCELED for request code
                // arg, with the SendIntentException carried as an extra on this action intent.
                val intent = Intent("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                    .putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", value as IntentSender.SendIntentException)
                (target as ActivityResultRegistryImpl).dispatchResult(arg, Activity.RESULT_CANCELED, intent)
            }
            2 -> {
                // Iterating a CopyOnWriteArraySet walks a snapshot, so holders added or removed
                // while listeners run do not disturb this loop; released holders are skipped.
                for (entry in target as CopyOnWriteArraySet<ListenerHolder>) {
                    if (!entry.released) {
                        // An arg of -1 means there is no flag; otherwise arg is added to the
                        // holder's flags before the event runs.
                        if (arg != -1) entry.flagsBuilder.add(arg)
                        entry.needsIterationFinishedEvent = true
                        (value as ListenerEvent).invoke(entry.listener)
                    }
                }
            }
            3 -> {
                (target as CustomTabsCallback).onGreatestScrollPercentageIncreased(arg, value as Bundle)
            }
            else -> {
                (target as ResultForwarder).receiver.deliver(arg, value as Serializable)
            }
        }
    }
}
