// Stand-in for ktor-openapi-generator (com.papsign.ktor.openapigen): the schema model of the document.
@file:Suppress("EnumEntryName")

package com.papsign.ktor.openapigen.model.schema

enum class DataType { integer, number, string, boolean, array, `object` }

enum class DataFormat { int32, int64, float, double, binary, `date-time` }

sealed class SchemaModel<T> {
    abstract val nullable: Boolean

    data class SchemaModelObj<T>(
        val properties: Map<String, SchemaModel<*>>,
        val required: List<String>,
        override val nullable: Boolean = false
    ) : SchemaModel<T>() {
        val type = DataType.`object`
    }

    data class SchemaModelArr<T>(val items: SchemaModel<*>, override val nullable: Boolean = false) : SchemaModel<T>() {
        val type = DataType.array
    }

    data class SchemaModelLitteral<T>(
        val type: DataType? = null,
        val format: DataFormat? = null,
        val pattern: String? = null,
        override val nullable: Boolean = false,
        val minimum: T? = null,
        val maximum: T? = null,
        val example: T? = null
    ) : SchemaModel<T>()
}
