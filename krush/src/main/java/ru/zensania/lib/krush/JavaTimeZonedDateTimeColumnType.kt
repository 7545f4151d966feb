/*
 * Maps ZonedDateTime to a PostgreSQL TIMESTAMP WITH TIME ZONE column. Writes send a Timestamp
 * built from epoch milliseconds, and SQL literals use the shared output formatter. Reads accept
 * several driver types and move each result to the JVM default zone.
 */
package ru.zensania.lib.krush

import java.sql.Timestamp
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import org.jetbrains.exposed.sql.ColumnType
import org.jetbrains.exposed.sql.IDateColumnType
import ru.zensania.lib.jackson.dateTimeFormatter
import ru.zensania.lib.jackson.dateTimeOutputFormatter

class JavaTimeZonedDateTimeColumnType : ColumnType(), IDateColumnType {
    override fun sqlType(): String  = "TIMESTAMP WITH TIME ZONE"

    override fun nonNullValueToString(value: Any): String {
        return when (value) {
            is String -> value
            is ZonedDateTime -> "'${value.format(dateTimeOutputFormatter)}'"
            is Timestamp -> "'${DateTimeFormatter.ISO_INSTANT.format(value.toInstant())}'"

            else -> error("Unexpected value: $value of ${value::class.qualifiedName}")
        }
    }

    override fun valueFromDB(value: Any): Any {
        // Int and Long are read as epoch milliseconds, and unknown types are retried as their
        // string form.
        return when (value) {
            is ZonedDateTime -> value
            is Timestamp -> longToZonedDateTime(Math.floorDiv(value.time, 1000L), value.nanos.toLong())
            is Int -> longToZonedDateTime(value.toLong())
            is Long -> longToZonedDateTime(value)
            is String -> {
                // The parsed instant stays the same; only the zone changes to the system default.
                ZonedDateTime.parse(value, dateTimeFormatter).withZoneSameInstant(ZoneId.systemDefault())
            }

            else -> valueFromDB(value.toString())
        }
    }

    override fun notNullValueToDB(value: Any): Any {
        // Only epoch milliseconds are kept, so sub-millisecond digits and the original zone are
        // dropped.
        return if (value is ZonedDateTime) Timestamp(value.toInstant().toEpochMilli()) else value
    }

    override val hasTimePart: Boolean = true

    private fun longToZonedDateTime(millis: Long) =
        ZonedDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault())

    private fun longToZonedDateTime(seconds: Long, nanos: Long) =
        ZonedDateTime.ofInstant(Instant.ofEpochSecond(seconds, nanos), ZoneId.systemDefault())

    companion object {
        internal val INSTANCE = JavaTimeZonedDateTimeColumnType()
    }
}
