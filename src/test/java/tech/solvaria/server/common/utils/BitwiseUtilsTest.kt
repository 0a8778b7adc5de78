/*
 * Checks the big-endian read helpers, the signed 16-bit read and the write helpers. Read values
 * are built unsigned even when a byte has its top bit set. The signed read keeps the sign of the
 * high byte, and writes keep only the low bits that fit their width.
 */
package tech.solvaria.server.common.utils

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class BitwiseUtilsTest {

    /**
     * toByte keeps the low 8 bits, so 0xFF becomes -1 and 0x80 becomes -128.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun `reads big-endian unsigned values from bytes of 0x80 and above`() {
        assertEquals(0x1234, readU16ToInt(0x12, 0x34))
        // Three bytes are given but only the first two are read, giving 0xFF80.
        assertEquals(0xFF80, readU16ToInt(bytes(0xFF, 0x80, 0x01)))
        assertEquals(0x80FF01, readU24ToInt(0x80.toByte(), 0xFF.toByte(), 0x01))
        assertEquals(0xFFFFFF80L, readU32ToLong(bytes(0xFF, 0xFF, 0xFF, 0x80)))
        assertEquals(0x80000000_000000FFuL, readU64ToULong(0x80.toByte(), 0, 0, 0, 0, 0, 0, 0xFF.toByte()))
    }

    @Test
    fun `signed 16-bit read keeps the sign of the high byte`() {
        // 0xFF00 read as signed 16 bits is -256.
        assertEquals(-256, readSignedInt(0xFF.toByte(), 0x00))
        assertEquals(0x7F80, readSignedInt(0x7F, 0x80.toByte()))
    }

    @Test
    fun `writes drop bits above their width`() {
        // 0x12345 keeps its low 16 bits, 0x2345.
        assertArrayEquals(bytes(0x23, 0x45), u16ToBytes(0x12345))
        assertArrayEquals(bytes(0x12, 0x34, 0x56, 0x78), u32ToBytes(0xAB_1234_5678L))
        assertEquals(0x34.toByte(), u8ToByte(0x1234))
    }
}
