// Stand-in for ktor-openapi-generator (com.papsign.ktor.openapigen): schema builders.
package com.papsign.ktor.openapigen.schema.builder

import com.papsign.ktor.openapigen.model.schema.DataFormat
import com.papsign.ktor.openapigen.model.schema.DataType
import com.papsign.ktor.openapigen.model.schema.SchemaModel
import java.io.InputStream
import java.time.temporal.Temporal
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.KTypeParameter
import kotlin.reflect.KTypeProjection
import kotlin.reflect.KVisibility
import kotlin.reflect.full.createType
import kotlin.reflect.full.isSubclassOf
import kotlin.reflect.full.isSubtypeOf
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.withNullability
import kotlin.reflect.typeOf

interface FinalSchemaBuilder {
    fun build(type: KType): SchemaModel<*>
}

/** Builds the schemas of superType and its subtypes. */
interface SchemaBuilder {
    val superType: KType

    fun build(type: KType, builder: FinalSchemaBuilder, finalize: (SchemaModel<*>) -> SchemaModel<*>): SchemaModel<*>

    /** Fails for a type that this builder does not cover. */
    fun checkType(type: KType) = require(type.isSubtypeOf(superType)) { "$type is not a subtype of $superType" }
}

/** The schema of any type: from the first builder that covers it, else from its Kotlin shape. */
class KotlinSchemaBuilder(private val builders: List<SchemaBuilder>) : FinalSchemaBuilder {
    private val building = mutableSetOf<KType>()

    override fun build(type: KType): SchemaModel<*> {
        // Nothing is a subtype of every type, so no builder is asked for it: it has its own branch below.
        builders.firstOrNull { type.classifier != Nothing::class && type.isSubtypeOf(it.superType) }?.let { return it.build(type, this) { model -> model } }
        val nullable = type.isMarkedNullable
        fun literal(type: DataType, format: DataFormat? = null) = SchemaModel.SchemaModelLitteral<Any>(type, format, nullable = nullable)
        val clazz = type.classifier as? KClass<*> ?: return SchemaModel.SchemaModelObj<Any>(emptyMap(), emptyList(), true)
        return when {
            clazz == String::class || clazz.isSubclassOf(Enum::class) -> literal(DataType.string)
            clazz == Boolean::class -> literal(DataType.boolean)
            clazz == Byte::class || clazz == Short::class || clazz == Int::class -> literal(DataType.integer, DataFormat.int32)
            clazz == Long::class -> literal(DataType.integer, DataFormat.int64)
            clazz == Float::class -> literal(DataType.number, DataFormat.float)
            clazz == Double::class -> literal(DataType.number, DataFormat.double)
            clazz.isSubclassOf(Temporal::class) -> literal(DataType.string, DataFormat.`date-time`)
            clazz.isSubclassOf(InputStream::class) -> literal(DataType.string, DataFormat.binary)
            clazz.isSubclassOf(Collection::class) || clazz.java.isArray ->
                SchemaModel.SchemaModelArr<Any>(build(type.arguments.firstOrNull()?.type ?: typeOf<Any?>()), nullable)
            // a map, Nothing, or a type met again inside itself: an object with no fixed properties
            clazz.isSubclassOf(Map::class) || clazz == Nothing::class || type in building ->
                SchemaModel.SchemaModelObj<Any>(emptyMap(), emptyList(), nullable)
            else -> objectSchema(type, clazz)
        }
    }

    private fun objectSchema(type: KType, clazz: KClass<*>): SchemaModel<*> {
        val arguments = clazz.typeParameters.zip(type.arguments) { parameter, argument -> parameter to argument.type }.toMap()
        building += type
        try {
            val properties = clazz.memberProperties.filter { it.visibility == KVisibility.PUBLIC }
                .associate { it.name to it.returnType.substitute(arguments) }
            return SchemaModel.SchemaModelObj<Any>(
                properties.mapValues { build(it.value) },
                properties.filterValues { !it.isMarkedNullable }.keys.toList(),
                type.isMarkedNullable
            )
        } finally {
            building -= type
        }
    }

    /** The type with the class's type parameters replaced by the arguments that the type gives them. */
    private fun KType.substitute(arguments: Map<KTypeParameter, KType?>): KType = when (val classifier = classifier) {
        is KTypeParameter -> (arguments[classifier] ?: typeOf<Any?>()).let { if (isMarkedNullable) it.withNullability(true) else it }
        else -> classifier!!.createType(
            this.arguments.map { projection -> projection.type?.let { KTypeProjection(projection.variance, it.substitute(arguments)) } ?: KTypeProjection.STAR },
            isMarkedNullable
        )
    }
}
