package ru.zensania.lib.krush

import java.time.Duration
import org.jetbrains.exposed.sql.ColumnType
import org.postgresql.util.PGInterval
import org.postgresql.util.PGobject

/**
 * Column for storing durations.
 *
 * - PostgreSQL: INTERVAL. Precision not implemented.
 */
class JavaTimeIntervalColumnType : ColumnType() {
    override fun sqlType(): String {
        return "INTERVAL"
    }

    override fun nonNullValueToString(value: Any): String {
        val duration =
            when (value) {
                is String -> value
                is Duration -> value.toString()
                else -> error("Unexpected value: $value of ${value::class.qualifiedName}")
            }

        // Quoted for use as a SQL literal; for example, 90 minutes becomes 'PT1H30M'.
        return "'$duration'"
    }

    /**
     * Other values go through toString and must then parse as an ISO-8601 duration, or
     * Duration.parse throws.
     */
    override fun valueFromDB(value: Any): Duration {
        return when (value) {
            is String -> Duration.parse(value)
            // The driver reads INTERVAL as PGInterval, whose text is not ISO-8601.
            is PGInterval -> Duration.ofDays(value.days.toLong()).plusHours(value.hours.toLong()).plusMinutes(value.minutes.toLong())
                .plusSeconds(value.wholeSeconds.toLong()).plusNanos(value.microSeconds * 1000L)
            else -> valueFromDB(value.toString())
        }
    }

    override fun notNullValueToDB(value: Any): Any {
        // Sent typed as interval: PostgreSQL does not cast a varchar parameter to INTERVAL.
        return if (value is Duration) PGobject().apply { type = "interval"; this.value = value.toString() } else value
    }

    companion object {
        internal val INSTANCE = JavaTimeIntervalColumnType()
    }
}
