/*
 * Stores a wrapper type WT in an Instant timestamp column, using JavaInstantColumnType for the raw
 * conversion and the given functions to wrap and unwrap.
 */
package ru.zensania.lib.krush

import java.sql.Timestamp
import java.time.Instant
import kotlin.reflect.KClass
import org.jetbrains.exposed.sql.javatime.JavaInstantColumnType

class InstantWrapperColumnType<WT: Any>(
    wrapperClazz: KClass<WT>,
    instanceCreator: (Instant) -> WT,
    valueExtractor: (WT) -> Instant
) : WrapperColumnType<Instant, WT>(
    JavaInstantColumnType(),
    Instant::class,
    wrapperClazz,
    instanceCreator,
    valueExtractor
) {
    /**
     * Only Timestamp and String are accepted: each is turned into an Instant by the raw column
     * type, then wrapped; any other type fails with an error naming its class.
     */
    override fun valueFromDB(value: Any) =
        when (value) {
            is Timestamp -> instanceCreator(rawColumnType.valueFromDB(value) as Instant)
            is String -> instanceCreator(rawColumnType.valueFromDB(value) as Instant)
            else -> error("Database value $value of class ${value::class.qualifiedName} is not valid $rawClazz")
        }
}
