/*
 * Turns a JSON string into a ZonedDateTime with a configurable formatter, which defaults to the
 * shared lenient dateTimeFormatter. deserialize trims the text, treats blank text according to
 * leniency, and sends parse failures and non-string tokens to the base class error handlers. The
 * with methods return reconfigured deserializers for Jackson to use.
 */
package ru.zensania.lib.jackson

import com.fasterxml.jackson.annotation.JsonFormat
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken
import com.fasterxml.jackson.core.JsonTokenId
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.datatype.jsr310.deser.JSR310DateTimeDeserializerBase

import java.time.DateTimeException
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

class ZonedDateTimeDeserializer : JSR310DateTimeDeserializerBase<ZonedDateTime> {

    constructor() : this(dateTimeFormatter)

    constructor(formatter: DateTimeFormatter) : super(ZonedDateTime::class.java, formatter)

    /**
     * withLeniency uses this constructor to get a copy built from base with a different leniency.
     */
    constructor(base: ZonedDateTimeDeserializer, leniency: Boolean) : super(base, leniency)

    override fun deserialize(parser: JsonParser, context: DeserializationContext): ZonedDateTime? {
        if (parser.hasTokenId(JsonTokenId.ID_STRING)) {
            val string = parser.text.trim()

            // Blank input is only accepted as null in lenient mode
            if (string.isEmpty()) {
                return if (!isLenient) _failForNotLenient(parser, context, JsonToken.VALUE_STRING) else null
            }

            try {
                return ZonedDateTime.parse(string, _formatter)
            } catch (e: DateTimeException) {
                // A malformed value becomes a DateTimeException, and the base handler turns it
                // into a Jackson error instead of letting it escape.
                return _handleDateTimeException(context, e, string)
            }

        }

        // Numbers, arrays, objects and every other non-string token end up here and are rejected.
        return _handleUnexpectedToken(context, parser, "Expected string.")
    }

    override fun withLeniency(leniency: Boolean): JSR310DateTimeDeserializerBase<ZonedDateTime> {
        return ZonedDateTimeDeserializer(this, leniency)
    }

    override fun withDateFormat(formatter: DateTimeFormatter): JSR310DateTimeDeserializerBase<ZonedDateTime> {
        // Builds a new instance from the formatter alone, so it has the constructor's default
        // leniency.
        return ZonedDateTimeDeserializer(formatter)
    }

    /**
     * Shape settings have no effect, and the same instance is returned.
     */
    override fun withShape(shape: JsonFormat.Shape): JSR310DateTimeDeserializerBase<ZonedDateTime> {
        return this
    }
}
