// Stand-in for the host's UTS runtime (io.dcloud.uts): a JavaScript Promise, settled once.
package io.dcloud.uts

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

class UTSPromise<T>(executor: (resolve: (T) -> Unit, reject: (Any?) -> Unit) -> Unit) {
    private var settled = false
    private var fulfilled = false
    private var outcome: Any? = null
    private val waiting = ArrayList<() -> Unit>()

    init {
        try {
            executor({ settle(true, it) }, { settle(false, it) })
        } catch (e: Throwable) {
            settle(false, e)
        }
    }

    private fun settle(ok: Boolean, value: Any?) {
        if (settled) return
        settled = true
        fulfilled = ok
        outcome = value
        waiting.forEach { it() }
        waiting.clear()
    }

    @Suppress("UNCHECKED_CAST")
    internal fun subscribe(onFulfilled: (T) -> Unit, onRejected: (Any?) -> Unit) {
        val run = { if (fulfilled) onFulfilled(outcome as T) else onRejected(outcome) }
        // Callbacks run synchronously, at once when already settled or else inside settle, whereas
        // a JavaScript Promise always queues them; the tests read outcomes right after delivering
        // a result and depend on this.
        if (settled) run() else waiting.add(run)
    }

    fun <R> then(onFulfilled: (T) -> R): UTSPromise<R> = UTSPromise { resolve, reject ->
        subscribe({ resolve(onFulfilled(it)) }, reject)
    }

    fun catch(onRejected: () -> Unit): UTSPromise<Unit> = UTSPromise { resolve, _ ->
        subscribe({ resolve(Unit) }, { onRejected(); resolve(Unit) })
    }

    companion object {
        /** Resolves with every result in order, or rejects with the first rejection. */
        @Suppress("UNCHECKED_CAST")
        fun <T> all(promises: UTSArray<UTSPromise<T>>): UTSPromise<UTSArray<T>> = UTSPromise { resolve, reject ->
            val values = arrayOfNulls<Any?>(promises.size)
            var left = promises.size
            if (left == 0) resolve(UTSArray())
            promises.forEachIndexed { i, promise ->
                promise.subscribe({
                    values[i] = it
                    if (--left == 0) resolve(UTSArray(values.asList() as List<T>))
                }, reject)
            }
        }
    }
}

/** Runs the block and settles as the promise it returns does. */
fun <T> wrapUTSPromise(block: suspend () -> UTSPromise<T>): UTSPromise<T> = UTSPromise { resolve, reject ->
    block.startCoroutine(Continuation(EmptyCoroutineContext) { result ->
        result.fold({ it.subscribe(resolve, reject) }, reject)
    })
}

/** Completes with the value, or fails with the rejection, which the plug-in makes a Throwable. */
fun <T> UTSPromise<T>.toDeferred(): Deferred<T> {
    val deferred = CompletableDeferred<T>()
    subscribe({ deferred.complete(it) }, { deferred.completeExceptionally(it as Throwable) })
    return deferred
}
