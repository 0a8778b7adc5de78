/*
 * Checks the Utils helpers: date formatting, epoch seconds at UTC+8, phone masking by length,
 * duration and byte-size strings, and the shared Jackson mapper.
 */
package tech.solvaria.server.common.utils

import java.time.LocalDate
import java.time.LocalDateTime
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class UtilsTest {

    /**
     * The nullable note shows whether null fields are written out or left out.
     */
    data class Event(val at: LocalDateTime, val note: String?)

    @Test
    fun `formats dates and gives Shanghai epoch seconds`() {
        assertEquals("2024-03-05 07:08:09", Utils.formatDateTime(LocalDateTime.of(2024, 3, 5, 7, 8, 9)))
        assertEquals("2024-03-05", Utils.formatDate(LocalDate.of(2024, 3, 5)))
        /**
         * Null dates format as an empty string, not "null".
         */
        assertEquals("", Utils.formatDateTime(null))
        assertEquals("", Utils.formatDate(null))
        // 2024-01-01T00:00 at UTC+8 is 2023-12-31T16:00Z.
        assertEquals(1704038400L, Utils.localDateToGmt8UnixTimestamp(LocalDate.of(2024, 1, 1)))
        /**
         * 1:01:01 adds 3600 + 60 + 1 = 3661 seconds to the midnight value.
         */
        assertEquals(1704038400L + 3661, Utils.localDateTimeToGmt8UnixTimestamp(LocalDateTime.of(2024, 1, 1, 1, 1, 1)))
    }

    @Test
    fun `masks phone numbers by length`() {
        assertNull(Utils.coverPhoneNumber(null))
        // A one-character number comes back unmasked.
        assertEquals("1", Utils.coverPhoneNumber("1"))
        assertEquals("****56", Utils.coverPhoneNumber("123456"))
        // The visible prefix and suffix depend on the length: 7 digits keep 2 first and 2 last, 11
        // digits keep 3 first and 4 last.
        assertEquals("12***67", Utils.coverPhoneNumber("1234567"))
        assertEquals("138****5678", Utils.coverPhoneNumber("13812345678"))
    }

    @Test
    fun `converts durations and byte sizes`() {
        // 999 ms shows as one second.
        assertEquals("00:01", Utils.convertMillSecondsToStr(999))
        // The sign is ignored: 125 s is 2 minutes 5 seconds.
        assertEquals("02:05", Utils.convertMillSecondsToStr(-125000))
        // 3725 s is 62 minutes 5 seconds; minutes are not carried into hours.
        assertEquals("62:05", Utils.convertMillSecondsToStr(3725000))
        assertEquals("500 B", Utils.convertByteWithUnit(500))
        // The sign is dropped, and 1536 / 1024 = 1.5.
        assertEquals("1.5 K", Utils.convertByteWithUnit(-1536))
        // 3 shl 19 is 1.5 × 2^20, so 1.5 M; each further step of 10 bits moves up one unit.
        assertEquals("1.5 M", Utils.convertByteWithUnit(3L shl 19))
        assertEquals("1.5 G", Utils.convertByteWithUnit(3L shl 29))
        assertEquals("1.5 T", Utils.convertByteWithUnit(3L shl 39))
    }

    @Test
    fun `writes Kotlin data classes and swallows write failures`() {
        val json = Utils.objectMapper.writeValueAsString(Event(LocalDateTime.of(2024, 1, 2, 3, 4, 5), null))
        // LocalDateTime is written as an array of numbers, and the null note is kept as null.
        assertEquals("""{"at":[2024,1,2,3,4,5],"note":null}""", json)
        // A plain object that cannot be written yields an empty string rather than a thrown
        // exception.
        assertEquals("", Utils.jsonStrIgnoreException(Any()))
    }
}
