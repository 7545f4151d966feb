/*
 * Stores values of a Kotlin type as PostgreSQL jsonb through the shared Jackson mapper. A write
 * serialises the value to a JSON string, and setParameter wraps that string in a PGobject of type
 * jsonb. A read parses the PGobject's text into the type built from the KType. Maps, lists and
 * arrays that are already decoded pass through unchanged.
 */
package ru.zensania.lib.krush

import com.fasterxml.jackson.databind.JavaType
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import kotlin.reflect.KType
import kotlin.reflect.javaType
import org.jetbrains.exposed.sql.IColumnType
import org.jetbrains.exposed.sql.statements.api.PreparedStatementApi
import org.postgresql.util.PGobject
import ru.zensania.lib.jackson.flexibleTime

/**
 * One mapper for the package's JSON columns, with the project's time formats.
 */
internal val mapper: ObjectMapper = jacksonObjectMapper().apply { flexibleTime() }

class JsonBColumnType<T>(
    kType: KType,
    override var nullable: Boolean
) : IColumnType {
    /**
     * Built once from the KType, so reads keep generic arguments such as the element type of a
     * List.
     */
    private val javaType: JavaType = mapper.typeFactory.constructType(kType.javaType)

    override fun setParameter(stmt: PreparedStatementApi, index: Int, value: Any?) =
        stmt.set(index, PGobject().apply {
            type = "jsonb"
            // Expects the String from notNullValueToDB; a null value leaves the PGobject's value
            // unset.
            if (value != null) this.value = value as String
        })

    override fun valueFromDB(value: Any): Any {
        return when (value) {
            is HashMap<*, *> -> value
            is Map<*, *> -> value
            is List<*> -> value
            is Array<*> -> value

            else -> {
                // Any other value must be a PGobject; this cast is outside the try, so a wrong
                // type throws ClassCastException.
                value as PGobject
                try {
                    val json = value.value
                    mapper.readValue<Any>(json, javaType)
                } catch (e: Exception) {
                    e.printStackTrace()
                    // A parse failure is rethrown as RuntimeException carrying the PGobject's
                    // text.
                    throw RuntimeException("Can't parse JSON: $value")
                }
            }
        }
    }

    override fun notNullValueToDB(value: Any): Any {
        return mapper.writeValueAsString(value)
    }

    // Apostrophes are doubled, so JSON text such as "O'Brien" stays inside the SQL literal.
    override fun nonNullValueToString(value: Any) = "'${mapper.writeValueAsString(value).replace("'", "''")}'"

    override fun sqlType() = "jsonb"
}
