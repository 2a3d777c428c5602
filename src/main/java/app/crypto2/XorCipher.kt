/*
 * Masks a byte array in place by XOR-ing it with a repeating key, altering each key byte before
 * use.
 */
package app.crypto2

object XorCipher {

    /**
     * The result can exceed eight bits; for example 1 gives 0x767, which becomes 0x67 after
     * truncation at the call site.
     */
    fun mixKeyByte(b: Int): Int {
        var n = b
        var bitCount = 0
        while (n != 0) {
            if ((n and 1) == 1) bitCount++
            n = n shr 1
        }
        val high = bitCount
        val low = 8 - bitCount
        val combined = high or (low shl 4)
        val swapped = (combined shl 4) or (combined shr 4)
        return b xor (combined xor swapped)
    }

    /**
     * The source array itself is changed and returned. An empty key with non-empty input throws an
     * index error.
     */
    fun xorWithKey(srcBytes: ByteArray, keyBytes: ByteArray): ByteArray {
        var keyIndex = 0
        for (i in srcBytes.indices) {
            if (keyIndex == keyBytes.size) keyIndex = 0
            // unsigned value so the bit count in mixKeyByte ends for bytes >= 0x80
            val mixedKey = mixKeyByte(keyBytes[keyIndex].toInt() and 0xFF)
            srcBytes[i] = (srcBytes[i].toInt() xor mixedKey).toByte()
            keyIndex++
        }
        return srcBytes
    }
}
