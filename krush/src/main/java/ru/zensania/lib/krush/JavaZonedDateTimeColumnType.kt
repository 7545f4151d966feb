package ru.zensania.lib.krush

import java.time.ZonedDateTime
import org.jetbrains.exposed.sql.Column
import org.jetbrains.exposed.sql.Table

/**
 * Registers the same ZonedDateTime column type as Table.zonedDateTime.
 */
fun Table.dateTimeTz(name: String): Column<ZonedDateTime> = registerColumn(name, JavaTimeZonedDateTimeColumnType())
