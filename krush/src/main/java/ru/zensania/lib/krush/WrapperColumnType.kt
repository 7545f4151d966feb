package ru.zensania.lib.krush

import java.sql.ResultSet
import kotlin.reflect.KClass
import org.jetbrains.exposed.sql.ColumnType
import org.jetbrains.exposed.sql.IColumnType

/**
 * Stores a wrapper type in a column of rawColumnType: the SQL type and conversions come from the
 * raw column, and values are wrapped on the way out and unwrapped on the way in.
 */
open class WrapperColumnType<RawT : Any, WT : Any>(
    val rawColumnType: IColumnType,
    val rawClazz: KClass<RawT>,
    val wrapperClazz: KClass<WT>,
    val instanceCreator: (RawT) -> WT,
    val valueExtractor: (WT) -> RawT
) : ColumnType() {
    override fun sqlType(): String = rawColumnType.sqlType()

    override fun readObject(rs: ResultSet, index: Int): Any? = rawColumnType.readObject(rs, index)

    @Suppress("UNCHECKED_CAST")
    override fun valueFromDB(value: Any): Any =
        if (wrapperClazz.isInstance(value)) value else instanceCreator(rawColumnType.valueFromDB(value) as RawT)

    override fun notNullValueToDB(value: Any): Any = rawColumnType.notNullValueToDB(unwrap(value))

    override fun nonNullValueToString(value: Any): String = rawColumnType.nonNullValueToString(unwrap(value))

    @Suppress("UNCHECKED_CAST")
    private fun unwrap(value: Any): Any = if (wrapperClazz.isInstance(value)) valueExtractor(value as WT) else value
}
