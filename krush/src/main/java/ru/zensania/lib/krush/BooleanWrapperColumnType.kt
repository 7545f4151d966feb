/*
 * Stores a wrapper type WT in a boolean column, handing the base class a BooleanColumnType and
 * conversions to and from Boolean.
 */
package ru.zensania.lib.krush

import kotlin.reflect.KClass
import org.jetbrains.exposed.sql.BooleanColumnType

class BooleanWrapperColumnType<WT: Any>(
    wrapperClazz: KClass<WT>,
    instanceCreator: (Boolean) -> WT,
    valueExtractor: (WT) -> Boolean
) : WrapperColumnType<Boolean, WT>(
    BooleanColumnType(),
    Boolean::class,
    wrapperClazz,
    instanceCreator,
    valueExtractor
)
