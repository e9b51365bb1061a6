/*
 * Runs calculateWork against AttoWork.isValid: an easy threshold must give work that is accepted,
 * and a threshold no digest is likely to reach must end in the caller's timeout. Each test then
 * waits on the Job passed in its context.
 */
package cash.atto.commons.worker

import cash.atto.commons.AttoWork
import kotlin.test.Test
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class WorkerControllerTest {
    private val target = byteArrayOf(1, 2, 3)

    @Test
    fun findsValidWorkAndStopsWorkers() = runBlocking {
        val job = Job()
        // The digest's top 12 bits must all be ones, about one try in 4096.
        val threshold = 0xFFF0_0000_0000_0000u
        val work = calculateWork(Dispatchers.Default + job, 4u, threshold, target)

        assertTrue(AttoWork.isValid(threshold, target, work.value))
        assertFalse(AttoWork.isValid(ULong.MAX_VALUE, target, work.value))
        withTimeout(10_000) { job.join() }
    }

    @Test
    fun cancelledCallerStopsWorkers() = runBlocking {
        val job = Job()
        assertFailsWith<TimeoutCancellationException> {
            // Only an all-0xFF digest meets this, so the 200 ms timeout ends the search.
            withTimeout(200) { calculateWork(Dispatchers.Default + job, 2u, ULong.MAX_VALUE, target) }
        }
        withTimeout(10_000) { job.join() }
    }
}
