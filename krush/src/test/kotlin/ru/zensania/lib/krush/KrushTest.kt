/*
 * Checks this library's Exposed column types, both against a PostgreSQL database and directly
 * against driver-style values. The Samples table holds one column per type, each under a Kotlin
 * value type: time with zone, instant and boolean wrappers, an interval as Duration, and JSONB
 * objects and lists. One test writes a row and reads each value back. The other feeds values in
 * other forms to valueFromDB and nonNullValueToString and checks which are read and which are
 * refused.
 */
package ru.zensania.lib.krush

import java.sql.Timestamp
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.time.ZonedDateTime
import kotlin.reflect.typeOf
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.jetbrains.exposed.dao.id.LongIdTable
import org.jetbrains.exposed.sql.Database
import org.jetbrains.exposed.sql.SchemaUtils
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import org.postgresql.util.PGobject

class KrushTest {
    data class Flag(val on: Boolean)
    data class Stamp(val at: Instant)
    data class Payload(val name: String, val at: ZonedDateTime)

    object Samples : LongIdTable("krush_samples") {
        // a default makes SchemaUtils.create write the value as an SQL literal
        val tz = dateTimeTz("tz").default(ZonedDateTime.parse("2024-05-01T10:30:15+03:00"))
        val zoned = zonedDateTime("zoned")
        val stamp = instantWrapper("stamp", ::Stamp, Stamp::at)
        val flag = registerColumn<Flag>("flag", BooleanWrapperColumnType(Flag::class, ::Flag, Flag::on))
        val interval = registerColumn<Duration>("span", JavaTimeIntervalColumnType())
        /**
         * The default contains an apostrophe, so it must be quoted correctly inside the SQL
         * literal that create writes.
         */
        val payload = registerColumn<Payload>("payload", JsonBColumnType<Payload>(typeOf<Payload>(), false))
            .default(Payload("O'Brien", ZonedDateTime.parse("2024-05-01T10:30:15+03:00")))
        /**
         * The full KType lets a list of Payload be read back with Payload elements.
         */
        val list = registerColumn<List<Payload>>("list", JsonBColumnType<List<Payload>>(typeOf<List<Payload>>(), false))
    }

    @Test
    fun `each column type writes a value and reads the same value back`() {
        // The connection comes from TEST_DB_URL, TEST_DB_USER and TEST_DB_PASSWORD, with a local
        // database as the fallback.
        Database.connect(
            System.getenv("TEST_DB_URL") ?: "jdbc:postgresql://localhost:5432/test",
            user = System.getenv("TEST_DB_USER") ?: "postgres",
            password = System.getenv("TEST_DB_PASSWORD") ?: ""
        )
        // An 8 ms fraction and a +03:00 offset check that neither is lost on the round trip.
        val time = ZonedDateTime.of(2021, 3, 4, 5, 6, 7, 8_000_000, ZoneOffset.ofHours(3))
        val payload = Payload("ёж", time.withNano(0))
        transaction {
            // Dropping first keeps a table left from an earlier run from blocking create; the
            // finally block drops it again even when an assert fails.
            SchemaUtils.drop(Samples)
            SchemaUtils.create(Samples)
            try {
                Samples.insert {
                    it[tz] = time
                    it[zoned] = time
                    it[stamp] = Stamp(time.toInstant())
                    it[flag] = Flag(true)
                    it[interval] = Duration.ofMinutes(90).plusMillis(250)
                    it[Samples.payload] = payload
                    it[list] = listOf(payload, payload.copy(name = "b"))
                }
                val row = Samples.selectAll().single()
                // isEqual compares only the instant, so a value read back under another offset
                // still counts as the same.
                assertTrue(time.isEqual(row[Samples.tz]) && time.isEqual(row[Samples.zoned]))
                // Stamp must come back with the same 8 ms fraction.
                assertEquals(Stamp(time.toInstant()), row[Samples.stamp])
                assertEquals(Flag(true), row[Samples.flag])
                assertEquals(Duration.ofMinutes(90).plusMillis(250), row[Samples.interval])
                assertEquals(payload, row[Samples.payload])
                assertEquals(listOf(payload, payload.copy(name = "b")), row[Samples.list])
            } finally {
                SchemaUtils.drop(Samples)
            }
        }
    }

    @Test
    fun `driver values in other forms are read or refused`() {
        val zoned = JavaTimeZonedDateTimeColumnType()
        assertTrue(ZonedDateTime.parse("2021-03-04T05:06:07+03:00").isEqual(zoned.valueFromDB("2021-03-04 05:06:07+03") as ZonedDateTime))
        // A Long is taken as epoch milliseconds.
        assertEquals(Instant.ofEpochMilli(1500), (zoned.valueFromDB(1500L) as ZonedDateTime).toInstant())
        // A Timestamp is written as a quoted UTC literal that keeps the milliseconds.
        assertEquals("'1970-01-01T00:00:01.500Z'", zoned.nonNullValueToString(Timestamp(1500)))
        // before 1970 the whole seconds round down, below the positive fraction
        assertEquals(Instant.ofEpochMilli(-1500), (zoned.valueFromDB(Timestamp(-1500)) as ZonedDateTime).toInstant())
        assertEquals("'1969-12-31T23:59:58.500Z'", zoned.nonNullValueToString(Timestamp(-1500)))
        // This wrapper does not read an Instant that is passed in ready-made; it throws
        // IllegalStateException.
        assertFailsWith<IllegalStateException> { InstantWrapperColumnType(Stamp::class, ::Stamp, Stamp::at).valueFromDB(Instant.EPOCH) }
        val json = PGobject().apply { type = "jsonb"; value = "{}" }
        // "{}" lacks the fields that Payload requires, so reading it fails.
        assertFailsWith<RuntimeException> { JsonBColumnType<Payload>(typeOf<Payload>(), false).valueFromDB(json) }
    }
}
