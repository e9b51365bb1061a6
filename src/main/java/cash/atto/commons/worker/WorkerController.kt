/*
 * Searches for a proof-of-work value by splitting the unsigned 64-bit space into equal ranges and
 * scanning each range in its own coroutine. Each coroutine increments a byte-array counter and
 * checks it against the threshold and target. The first valid value completes a shared deferred,
 * and that completion cancels the scope, which stops the other coroutines. calculateWork builds a
 * controller and awaits that result.
 */
package cash.atto.commons.worker

import cash.atto.commons.AttoWork
import cash.atto.commons.toByteArray
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

private class WorkerController(
    context: CoroutineContext,
    private val parallelism: UShort,
    private val threshold: ULong,
    private val target: ByteArray,
) {
    private val scope = CoroutineScope(context)

    private val result = CompletableDeferred<AttoWork>()

    init {
        result.invokeOnCompletion {
            scope.cancel()
        }
    }

    internal fun tryComplete(work: ByteArray): Boolean {
        // The array is copied because the calling coroutine keeps incrementing the same array
        // after a successful check.
        return if (AttoWork.isValid(threshold, target, work)) result.complete(AttoWork(work.copyOf())) else false
    }

    suspend fun calculate(): AttoWork {
        // For example, parallelism 2 gives rangeSize 2^63-1, so coroutine 0 scans from 0 and
        // coroutine 1 scans from 2^63-1.
        val rangeSize: ULong = ULong.MAX_VALUE / parallelism.toULong()
        repeat(parallelism.toInt()) { iteration ->
            scope.launch {
                val start = iteration.toULong() * rangeSize
                val end = start + rangeSize

                val work = start.toByteArray()
                var iterationsUntilYield = 0x1000
                var counter = start
                while (counter != end && isActive) {
                    if (tryComplete(work = work)) break
                    work.incrementByteArray()
                    counter++

                    iterationsUntilYield--
                    if (iterationsUntilYield == 0) {
                        iterationsUntilYield = 0x1000
                        // Suspends every 4096 checks so cancellation is noticed and coroutines
                        // sharing a dispatcher get turns.
                        yield()
                    }
                }
            }
        }

        return try {
            result.await()
        } finally {
            // Also stops the workers when the caller's await is cancelled.
            scope.cancel()
        }
    }

    /**
     * Adds one with index 0 as the least significant byte, so [0xFF, 0x01] becomes [0x00, 0x02],
     * and all-0xFF wraps to zeros.
     */
    private fun ByteArray.incrementByteArray() {
        var carry = 1
        repeat(size) { i ->
            val value = (this[i].toInt() and 0xFF) + carry
            this[i] = value.toByte()
            carry = if (value > 0xFF) 1 else 0
            if (carry == 0) return
        }
    }
}

suspend fun calculateWork(
    context: CoroutineContext,
    parallelism: UShort,
    threshold: ULong,
    target: ByteArray,
): AttoWork = WorkerController(context, parallelism, threshold, target).calculate()
