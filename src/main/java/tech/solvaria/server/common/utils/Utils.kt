/*
 * Shared helpers for dates, byte sizes, durations, phone masking and epoch seconds. objectMapper
 * is one mutable Jackson instance with Kotlin, Java time, Optional and parameter-name support, and
 * it is used for JSON output here and in the message observer.
 */
package tech.solvaria.server.common.utils

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.json.JsonMapper
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.kotlinModule
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import kotlin.math.abs

object Utils {

  val dateTimeFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
  val dateFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")

  var objectMapper: ObjectMapper = JsonMapper.builder()
    .addModule(ParameterNamesModule())
    .addModule(Jdk8Module())
    .addModule(JavaTimeModule())
    .addModule(kotlinModule())
    .build()

  /**
   * A null input yields an empty string, never null.
   */
  fun formatDateTime(dateTime: LocalDateTime?): String {
    return dateTime?.format(dateTimeFormatter) ?: ""
  }

  fun formatDate(date: LocalDate?): String {
    return date?.format(dateFormatter) ?: ""
  }

  /**
   * This uses the system default zone, so hosts in different zones give different seconds for the
   * same value. The Gmt8 variants pin Asia/Shanghai instead.
   */
  fun localDateTimeToUnixTimestamp(localTime: LocalDateTime): Long {
    return localTime.atZone(ZoneId.systemDefault()).toEpochSecond()
  }

  fun localDateToUnixTimestamp(localDate: LocalDate): Long {
    return localDate.atStartOfDay(ZoneId.systemDefault()).toEpochSecond()
  }

  fun localDateTimeToGmt8UnixTimestamp(localTime: LocalDateTime): Long {
    return localTime.atZone(ZoneId.of("Asia/Shanghai")).toEpochSecond()
  }

  fun localDateToGmt8UnixTimestamp(localDate: LocalDate): Long {
    return localDate.atStartOfDay(ZoneId.of("Asia/Shanghai")).toEpochSecond()
  }

  /**
   * Masking depends on length: "12345" becomes "***45", "12345678" becomes "12****78", and
   * "13812345678" becomes "138****5678". Null input and strings shorter than 2 are returned
   * unchanged.
   */
  fun coverPhoneNumber(phone: String?): String? {
    if (phone == null) {
      return phone
    }
    var newPhone = ""
    if (phone.length < 2) {
      return phone
    }
    if (phone.length <= 6) {
      for (i in 0.until(phone.length - 2)) {
        newPhone += "*"
      }
      newPhone += phone.substring(phone.length - 2)
      return newPhone
    }
    if (phone.length < 11) {
      newPhone = phone.substring(0, 2)
      for (i in 2.until(phone.length - 2)) {
        newPhone += "*"
      }
      newPhone += phone.substring(phone.length - 2)
      return newPhone
    }
    newPhone = phone.substring(0, 3)
    for (i in 3.until(phone.length - 4)) {
      newPhone += "*"
    }
    newPhone += phone.substring(phone.length - 4)
    return newPhone
  }

  /**
   * Any serialization error is swallowed, and an empty string is returned.
   */
  fun <T> jsonStrIgnoreException(t: T): String {
    return try {
      objectMapper.writeValueAsString(t)
    } catch (e: Exception) {
      ""
    }
  }

  /**
   * The result is mm:ss with the sign dropped. Anything under one second shows as "00:01", and
   * 125000 gives "02:05". Minutes never roll into hours, so 3600000 gives "60:00".
   */
  fun convertMillSecondsToStr(milliSeconds: Long): String {
    var secondValue = abs(milliSeconds)
    secondValue /= 1000
    if (secondValue == 0L) {
      secondValue = 1
    }
    val minutes = secondValue / 60
    val seconds: Long = secondValue % 60
    val minutesStr = if (minutes < 10) "0$minutes" else minutes.toString()
    val secondsStr = if (seconds < 10) "0$seconds" else seconds.toString()
    return "$minutesStr:$secondsStr"
  }

  /**
   * The unit is the largest power of 1024 the absolute size reaches, with one decimal place: 1536
   * gives "1.5 K" and 500 gives "500 B".
   */
  fun convertByteWithUnit(sizeByte: Long): String {
    val realSize = abs(sizeByte)
    return when {
      realSize < 1024 -> {
        "%d B".format(realSize)
      }

      realSize < 1024 * 1024 -> {
        "%.1f K".format(realSize / 1024f)
      }

      realSize < 1024 * 1024 * 1024 -> {
        "%.1f M".format(realSize / (1024 * 1024f))
      }

      realSize < 1024L * 1024 * 1024 * 1024 -> {
        "%.1f G".format(realSize / (1024 * 1024 * 1024f))
      }

      else -> {
        "%.1f T".format(realSize / (1024 * 1024 * 1024 * 1024f))
      }
    }
  }
}
