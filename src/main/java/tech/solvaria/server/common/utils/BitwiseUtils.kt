/*
 * Converts between big-endian byte sequences and integers, masking each byte with 0xFF so Byte's
 * sign extension does not leak into higher bits. The results are widened (U32 to Long, U64 to
 * ULong) so that a set top bit stays positive. Array overloads read from index 0 and need enough
 * elements.
 */
package tech.solvaria.server.common.utils

fun readU8ToInt(b: Byte): Int {
    return b.toInt() and 0xFF
}

fun readU16ToInt(byteHigh: Byte, byteLow: Byte): Int {
    // Infix calls bind left to right, so the mask is applied before the shift; e.g. 0x12, 0xAB
    // gives 0x12AB = 4779.
    return (byteHigh.toInt() and 0xFF shl 8) or (byteLow.toInt() and 0xFF)
}

fun readSignedInt(byteHigh: Byte, byteLow: Byte): Int {
    // The high byte is left unmasked, so its sign carries through; e.g. 0xFF, 0xFE gives -2.
    return (byteHigh.toInt() shl 8) or (byteLow.toInt() and 0xFF)
}

fun readU16ToInt(bytes: ByteArray): Int {
    return readU16ToInt(bytes[0], bytes[1])
}

fun readU24ToInt(byte0: Byte, byte1: Byte, byte2: Byte): Int {
    return ((byte0.toInt() and 0xFF) shl 16) or
            ((byte1.toInt() and 0xFF) shl 8) or
            (byte2.toInt() and 0xFF)
}

/**
 * E.g. FF FF FF FF gives 4294967295, which does not fit in an Int.
 */
fun readU32ToLong(bytes: ByteArray): Long {
    return readU32ToLong(bytes[0], bytes[1],bytes[2],bytes[3])
}

fun readU32ToLong(byte0: Byte, byte1: Byte, byte2: Byte, byte3: Byte): Long {
// Java 的位操作不支持 unsigned long 类型，所以我们需要确保结果能够正确地表示为一个无符号整数
    return ((byte0.toLong() and 0xFFL) shl 24) or
            ((byte1.toLong() and 0xFFL) shl 16) or
            ((byte2.toLong() and 0xFFL) shl 8) or
            (byte3.toLong() and 0xFFL)
}

/**
 * 将 8 个字节的有符号数组转换为 大端模式 64 位无符号长整型
 */
fun readU64ToULong(
    byte0: Byte,
    byte1: Byte,
    byte2: Byte,
    byte3: Byte,
    byte4: Byte,
    byte5: Byte,
    byte6: Byte,
    byte7: Byte
): ULong {
    // toULong sign-extends a negative byte, so the mask is still needed before shifting.
    return ((byte0.toULong() and 0xFFuL) shl 56) or
            ((byte1.toULong() and 0xFFuL) shl 48) or
            ((byte2.toULong() and 0xFFuL) shl 40) or
            ((byte3.toULong() and 0xFFuL) shl 32) or
            ((byte4.toULong() and 0xFFuL) shl 24) or
            ((byte5.toULong() and 0xFFuL) shl 16) or
            ((byte6.toULong() and 0xFFuL) shl 8) or
            (byte7.toULong() and 0xFFuL)
}

fun u16ToBytes(value: Int): ByteArray {
    val result = ByteArray(2)
    // Only bits 8 to 15 and 0 to 7 are kept; e.g. 0x12AB gives [0x12, 0xAB], and anything above 16
    // bits is dropped.
    result[0] = (value ushr 8 and 0xFF).toByte()
    result[1] = (value and 0xFF).toByte()
    return result
}

/**
 * value <= 0xFF
 */
fun u8ToByte(value: Int): Byte {
    return (value and 0xFF).toByte()
}

fun u32ToBytes(value: Long): ByteArray {
    val bs = ByteArray(4)
    // Only the low 32 bits of value reach the array.
    bs[0] = u8ToByte((value ushr 24).toInt() and 0xFF)
    bs[1] = u8ToByte((value ushr 16).toInt() and 0xFF)
    bs[2] = u8ToByte((value ushr 8).toInt() and 0xFF)
    bs[3] = u8ToByte((value and 0xFF).toInt())
    return bs
}

/**
 * BIT_FILTER_n has only bit n set; e.g. BIT_FILTER_3 is 8, and flags and BIT_FILTER_3 is non-zero
 * exactly when bit 3 is set.
 */
const val BIT_FILTER_0 = 1
const val BIT_FILTER_1 = 1 shl 1
const val BIT_FILTER_2 = 1 shl 2
const val BIT_FILTER_3 = 1 shl 3
const val BIT_FILTER_4 = 1 shl 4
const val BIT_FILTER_5 = 1 shl 5
const val BIT_FILTER_6 = 1 shl 6
const val BIT_FILTER_7 = 1 shl 7
