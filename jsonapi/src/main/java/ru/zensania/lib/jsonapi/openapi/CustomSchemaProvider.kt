/*
 * Supplies fixed OpenAPI schemas for two Kotlin types: HttpStatusCode as a string and Short as a
 * bounded integer. The object plugs into the generator as a module. Its provide method returns a
 * fixed list of Builder instances. Each Builder pairs a type with a literal schema model, and
 * build copies that model with the requested nullability before passing it to finalize.
 */
package ru.zensania.lib.jsonapi.openapi

import com.papsign.ktor.openapigen.OpenAPIGen
import com.papsign.ktor.openapigen.OpenAPIGenModuleExtension
import com.papsign.ktor.openapigen.model.schema.DataFormat
import com.papsign.ktor.openapigen.model.schema.DataType
import com.papsign.ktor.openapigen.model.schema.SchemaModel
import com.papsign.ktor.openapigen.modules.DefaultOpenAPIModule
import com.papsign.ktor.openapigen.modules.ModuleProvider
import com.papsign.ktor.openapigen.schema.builder.FinalSchemaBuilder
import com.papsign.ktor.openapigen.schema.builder.SchemaBuilder
import com.papsign.ktor.openapigen.schema.builder.provider.SchemaBuilderProviderModule

import io.ktor.http.HttpStatusCode

import kotlin.ExperimentalStdlibApi
import kotlin.reflect.KType
import kotlin.reflect.typeOf

@ExperimentalStdlibApi
object CustomSchemaProvider : SchemaBuilderProviderModule, OpenAPIGenModuleExtension, DefaultOpenAPIModule {
    override fun provide(apiGen: OpenAPIGen, provider: ModuleProvider<*>): List<SchemaBuilder> = builders

    /**
     * Created once when the object initialises, so every provide call returns these same
     * instances. The Short schema limits values to -32768..32767, with 1 as its example.
     */
    private val builders = listOf(
        Builder<HttpStatusCode>(
            DataType.string,
            example = HttpStatusCode.BadRequest
        ),
        Builder<Short>(
            SchemaModel.SchemaModelLitteral<Short>(
                DataType.integer,
                minimum = Short.MIN_VALUE,
                maximum = Short.MAX_VALUE,
                example = 1
            )
        )
    )

    private data class Builder @OptIn(ExperimentalStdlibApi::class) constructor(
        override val superType: KType,
        private val model: SchemaModel.SchemaModelLitteral<*>
    ) : SchemaBuilder {
        @Suppress("UNCHECKED_CAST")
        override fun build(
            type: KType,
            builder: FinalSchemaBuilder,
            finalize: (SchemaModel<*>) -> SchemaModel<*>
        ): SchemaModel<*> = checkType(type).let {
            // the schema is nullable exactly when the requested type is
            finalize(
                model.copy(
                    nullable = type.isMarkedNullable
                )
            )
        }

        companion object {
            /**
             * Builds the literal model from separate schema fields. The example is typed T? to
             * match the registered type, such as HttpStatusCode.BadRequest for the status-code
             * builder.
             */
            inline operator fun <reified T> invoke(
                type: DataType,
                format: DataFormat? = null,
                pattern: String? = null,
                example: T? = null
            ): Builder {
                val model = SchemaModel.SchemaModelLitteral(type, format, pattern = pattern, example = example)
                // Registering T? rather than T makes the key a supertype of both the nullable and
                // non-null forms, so one builder serves both. build then sets nullable from the
                // actual requested type.
                return Builder(typeOf<T?>(), model)
            }
            inline operator fun <reified T> invoke(
                model: SchemaModel.SchemaModelLitteral<T>
            ): Builder {
                // Uses the same nullable registration as above, but for a model the caller has
                // assembled, such as one carrying minimum and maximum.
                return Builder(typeOf<T?>(), model)
            }
        }
    }
}
