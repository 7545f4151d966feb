package ru.zensania.lib.krush

import java.time.Duration
import org.jetbrains.exposed.sql.ColumnType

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
            else -> valueFromDB(value.toString())
        }
    }

    override fun notNullValueToDB(value: Any): Any {
        return if (value is Duration) value.toString() else value
    }

    companion object {
        internal val INSTANCE = JavaTimeIntervalColumnType()
    }
}
