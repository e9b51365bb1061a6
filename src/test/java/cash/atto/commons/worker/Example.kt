/*
 * Computes work from the command-line arguments (worker count, hex threshold and hex target) on
 * the default dispatcher, then prints the found work as hex.
 */
@file:OptIn(ExperimentalStdlibApi::class)

package cash.atto.commons.worker

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) = runBlocking {
    val work = calculateWork(
        context = Dispatchers.Default,
        parallelism = args[0].toUShort(),
        threshold = args[1].hexToULong(),
        target = args[2].hexToByteArray(),
    )
    println(work.value.toHexString())
}
