/*
 * Sets up a Jackson ObjectMapper so that LocalDateTime and ZonedDateTime values are read from
 * loosely formatted ISO-style strings and written as readable strings. Both deserializers use the
 * lenient dateTimeFormatter, and both serializers use the fixed dateTimeOutputFormatter.
 * flexibleTime changes the mapper it is called on, so it must run before that mapper handles these
 * types.
 */
package ru.zensania.lib.jackson

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer
import com.fasterxml.jackson.datatype.jsr310.ser.ZonedDateTimeSerializer

import java.time.LocalDateTime
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.ChronoField

/**
 * Only the date is required. The time parts, a fraction of one to nine digits and an offset are
 * all optional. A missing hour, minute, second or offset defaults to zero, so a bare date parses
 * as midnight at +00:00.
 */
val dateTimeFormatter: DateTimeFormatter = DateTimeFormatterBuilder()
    .appendPattern("yyyy-MM-dd[['T'][ ][HH][:mm][:ss]")
    .optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 1, 9, true).optionalEnd()
    .appendPattern("[xxx][xx][X]")
    .parseDefaulting(ChronoField.HOUR_OF_DAY, 0)
    .parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0)
    .parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0)
    .parseDefaulting(ChronoField.OFFSET_SECONDS, 0)
    .toFormatter()

/**
 * Output always has whole seconds and no fraction. The optional offset section prints only for
 * values that carry one, so LocalDateTime output has no offset and ZonedDateTime output ends in a
 * form like +03:00.
 */
val dateTimeOutputFormatter: DateTimeFormatter =
    DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[xxx]")

fun ObjectMapper.flexibleTime() {
    enable(SerializationFeature.INDENT_OUTPUT)
    disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
    disable(DeserializationFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE)
    val timeModule = JavaTimeModule()

    timeModule.addSerializer(LocalDateTime::class.java, LocalDateTimeSerializer(dateTimeOutputFormatter))
    timeModule.addSerializer(ZonedDateTime::class.java, ZonedDateTimeSerializer(dateTimeOutputFormatter))
    timeModule.addDeserializer(
        LocalDateTime::class.java,
        LocalDateTimeDeserializer(dateTimeFormatter)
    )
    // The local ZonedDateTimeDeserializer also parses with dateTimeFormatter, which lets zoned
    // values accept the same loose input.
    timeModule.addDeserializer(ZonedDateTime::class.java, ZonedDateTimeDeserializer())
    registerModule(timeModule)
}
