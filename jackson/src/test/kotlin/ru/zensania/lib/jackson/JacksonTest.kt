/*
 * Tests the Jackson setup: installJackson inside a Ktor application, and the flexibleTime
 * date-time handling applied to a plain object mapper. The tests send a generic body through a
 * route in UTF-8 and in windows-1251, and read many date-time spellings. They also check that
 * output drops fractions and writes an offset only for zoned values, that bad or blank text is
 * rejected as the leniency setting says, and that full Kotlin types reach Jackson through
 * KTypeRefAdapter.
 */
package ru.zensania.lib.jackson

import com.fasterxml.jackson.annotation.JsonFormat
import com.fasterxml.jackson.databind.exc.InvalidFormatException
import com.fasterxml.jackson.databind.exc.MismatchedInputException
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import io.ktor.application.call
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.request.receive
import io.ktor.response.respond
import io.ktor.routing.post
import io.ktor.routing.routing
import io.ktor.server.testing.handleRequest
import io.ktor.server.testing.setBody
import io.ktor.server.testing.withTestApplication
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.ZonedDateTime
import kotlin.reflect.typeOf
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class JacksonTest {
    data class Item(val name: String, val at: ZonedDateTime)

    private val mapper = jacksonObjectMapper().apply { flexibleTime() }

    /**
     * Fields are year, month, day, hour, minute and second, in that order; the offset defaults to
     * UTC but can be set.
     */
    private fun utc(vararg fields: Int, nanos: Int = 0, offset: ZoneOffset = ZoneOffset.UTC) =
        ZonedDateTime.of(fields[0], fields[1], fields[2], fields[3], fields[4], fields[5], nanos, offset)

    @Test
    fun `a route receives a generic body and answers JSON in UTF-8 and in another charset`() = withTestApplication({
        installJackson()
        // Receiving List<Item> needs the element type at runtime; names are uppercased so the
        // answer visibly comes from the route.
        routing { post("/items") { call.respond(call.receive<List<Item>>().map { it.copy(name = it.name.uppercase()) }) } }
    }) {
        val body = """[{"name": "ёж", "at": "2021-03-04 05:06:07.5+03:00"}]"""
        // The answer is pretty-printed, keeps the +03:00 offset and drops the .5 second.
        val expected = "[ {\n  \"name\" : \"ЁЖ\",\n  \"at\" : \"2021-03-04T05:06:07+03:00\"\n} ]"
        handleRequest(HttpMethod.Post, "/items") {
            addHeader(HttpHeaders.ContentType, "application/json")
            setBody(body)
        }.response.let {
            // With no Accept-Charset, the answer is UTF-8.
            assertEquals("application/json; charset=UTF-8", it.headers[HttpHeaders.ContentType])
            assertEquals(expected, it.byteContent!!.decodeToString())
        }
        // The second request sends the body encoded in windows-1251 and asks for the same charset
        // back; decoded, the answer must match the UTF-8 one.
        val cp1251 = charset("windows-1251")
        handleRequest(HttpMethod.Post, "/items") {
            addHeader(HttpHeaders.ContentType, "application/json; charset=windows-1251")
            addHeader(HttpHeaders.AcceptCharset, "windows-1251")
            setBody(body.toByteArray(cp1251))
        }.response.let {
            assertEquals("application/json; charset=windows-1251", it.headers[HttpHeaders.ContentType])
            assertEquals(expected, String(it.byteContent!!, cp1251))
        }
    }

    @Test
    fun `flexible input formats are read`() {
        // Missing time parts become zero, a missing offset becomes UTC, a T or a space may
        // separate date and time, and an offset may lack its colon, so -0130 means -01:30.
        mapOf(
            "2021-03-04" to utc(2021, 3, 4, 0, 0, 0),
            "2021-03-04T05:06" to utc(2021, 3, 4, 5, 6, 0),
            "2021-03-04 05:06:07.1" to utc(2021, 3, 4, 5, 6, 7, nanos = 100_000_000),
            "2021-03-04T05:06:07.123456789+03:00" to utc(2021, 3, 4, 5, 6, 7, nanos = 123456789, offset = ZoneOffset.ofHours(3)),
            "2021-03-04T05:06:07-0130" to utc(2021, 3, 4, 5, 6, 7, offset = ZoneOffset.ofHoursMinutes(-1, -30)),
        ).forEach { (text, value) -> assertEquals(value, mapper.readValue("\"$text\""), text) }
        // Read into LocalDateTime, the offset is dropped, not applied, so 05:06:07 stays 05:06:07.
        assertEquals(LocalDateTime.of(2021, 3, 4, 5, 6, 7), mapper.readValue<LocalDateTime>("\"2021-03-04 05:06:07+03:00\""))
    }

    @Test
    fun `output has whole seconds and an offset only where there is one`() {
        // The 9 nanoseconds are dropped from both outputs.
        assertEquals("\"2021-03-04T05:06:07+03:00\"", mapper.writeValueAsString(utc(2021, 3, 4, 5, 6, 7, nanos = 9, offset = ZoneOffset.ofHours(3))))
        assertEquals("\"2021-03-04T05:06:07\"", mapper.writeValueAsString(LocalDateTime.of(2021, 3, 4, 5, 6, 7, 9)))
    }

    @Test
    fun `zoned date time rejects non-strings, bad text and, when strict, blank text`() {
        // A JSON number is refused outright, bad text fails as an invalid format, and blank text
        // reads as null under the default leniency.
        assertFailsWith<MismatchedInputException> { mapper.readValue<ZonedDateTime>("5") }
        assertFailsWith<InvalidFormatException> { mapper.readValue<ZonedDateTime>("\"yesterday\"") }
        assertNull(mapper.readValue<ZonedDateTime?>("\"  \""))
        // A separate mapper is used, so turning leniency off leaves the shared one unchanged.
        val strict = jacksonObjectMapper().apply { flexibleTime() }
        strict.configOverride(ZonedDateTime::class.java).format = JsonFormat.Value.forLeniency(false)
        assertFailsWith<MismatchedInputException> { strict.readValue<ZonedDateTime?>("\"  \"") }
    }

    @Test
    fun `nested arguments and projections reach Jackson`() {
        // The full nested type passes through KTypeRefAdapter, so the inner values, including a
        // date-only time, are built as Item and not left as maps.
        @Suppress("UNCHECKED_CAST") val items = mapper.readValue("""{"a": [{"name": "x", "at": "2021-03-04"}]}""", KTypeRefAdapter(typeOf<Map<String, List<Item>>>())) as Map<String, List<Item>>
        assertEquals(Item("x", utc(2021, 3, 4, 0, 0, 0)), items.getValue("a").single())
        // A star projection reads elements of any type, and an out-projection still reads the
        // inner lists of Int.
        assertEquals(listOf(1, "b"), mapper.readValue("""[1, "b"]""", KTypeRefAdapter(typeOf<List<*>>())))
        assertEquals(listOf(listOf(2)), mapper.readValue("""[[2]]""", KTypeRefAdapter(typeOf<List<out List<Int>>>())))
    }
}
