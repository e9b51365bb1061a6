/*
 * Checks proof-of-work: the work bytes and then the target are hashed to an 8-byte Blake2b digest,
 * which, read as an unsigned number, must be at least the threshold.
 */
package cash.atto.commons

import org.bouncycastle.crypto.digests.Blake2bDigest

class AttoWork(val value: ByteArray) {
    companion object {
        fun isValid(threshold: ULong, target: ByteArray, work: ByteArray): Boolean {
            val digest = Blake2bDigest(64)
            digest.update(work, 0, work.size)
            digest.update(target, 0, target.size)
            val hash = ByteArray(8)
            digest.doFinal(hash, 0)
            // The digest is read as an unsigned little-endian number.
            var difficulty = 0uL
            for (i in 7 downTo 0) {
                difficulty = (difficulty shl 8) or (hash[i].toULong() and 0xFFu)
            }
            // So ULong.MAX_VALUE accepts only an all-0xFF digest.
            return difficulty >= threshold
        }
    }
}

// The 8 bytes lowest first.
fun ULong.toByteArray(): ByteArray = ByteArray(8) { i -> (this shr (8 * i)).toByte() }
