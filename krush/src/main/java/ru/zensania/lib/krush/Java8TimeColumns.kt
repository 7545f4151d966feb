/*
 * Extension functions that register custom time column types on an Exposed Table.
 */
package ru.zensania.lib.krush

import java.time.Instant
import java.time.ZonedDateTime
import org.jetbrains.exposed.sql.Column
import org.jetbrains.exposed.sql.Table

fun Table.zonedDateTime(name: String): Column<ZonedDateTime> = registerColumn(name, JavaTimeZonedDateTimeColumnType())
/**
 * Reified WT supplies the wrapper's KClass; the lambdas are noinline because the column type
 * stores them.
 */
inline fun <reified WT: Any> Table.instantWrapper(name: String, noinline instanceCreator: (Instant) -> WT, noinline valueExtractor: (WT) -> Instant):
    Column<WT> = registerColumn(name, InstantWrapperColumnType(WT::class, instanceCreator, valueExtractor))
