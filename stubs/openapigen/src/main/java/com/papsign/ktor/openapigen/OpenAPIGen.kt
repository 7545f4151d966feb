// Stand-in for ktor-openapi-generator (com.papsign.ktor.openapigen), which no registry here serves:
// only the members that this project calls, written from its callers.
package com.papsign.ktor.openapigen

import com.papsign.ktor.openapigen.model.schema.SchemaModel
import com.papsign.ktor.openapigen.modules.ModuleProvider
import com.papsign.ktor.openapigen.modules.OpenAPIModule
import com.papsign.ktor.openapigen.schema.builder.KotlinSchemaBuilder
import com.papsign.ktor.openapigen.schema.builder.provider.SchemaBuilderProviderModule
import io.ktor.application.Application
import io.ktor.application.ApplicationFeature
import io.ktor.application.feature
import io.ktor.util.AttributeKey
import kotlin.reflect.KType
import kotlin.reflect.full.starProjectedType

interface APITag {
    val name: String
    val description: String
}

/** Marks a module that extends the generator as a whole. */
interface OpenAPIGenModuleExtension : OpenAPIModule

data class InfoModel(var title: String? = null, var version: String? = null)

data class ServerModel(val url: String, var description: String? = null)

data class TagModel(val name: String, val description: String?)

data class MediaTypeModel(val schema: SchemaModel<*>)

data class RequestBodyModel(val content: Map<String, MediaTypeModel>)

data class ResponseModel(val description: String, val content: Map<String, MediaTypeModel>?)

data class OperationModel(
    val summary: String?,
    val tags: List<String>?,
    val requestBody: RequestBodyModel?,
    val responses: Map<String, ResponseModel>
)

/** The OpenAPI document, filled by the configuration and by every route that handles calls. */
data class OpenAPIModel(
    val openapi: String = "3.0.0",
    val info: InfoModel = InfoModel(),
    val servers: MutableList<ServerModel> = mutableListOf(),
    val tags: MutableList<TagModel> = mutableListOf(),
    val paths: MutableMap<String, MutableMap<String, OperationModel>> = sortedMapOf()
)

class OpenAPIGen(config: Configuration) {
    val api: OpenAPIModel = config.api
    val globalModuleProvider = ModuleProvider<Any>().apply {
        config.modules.forEach { registerModule(it, it::class.starProjectedType) }
    }

    /** The schema of a type: from a registered schema builder that covers it, else from its Kotlin shape. */
    fun schema(type: KType, provider: ModuleProvider<*>): SchemaModel<*> = KotlinSchemaBuilder(
        provider.ofType<SchemaBuilderProviderModule>().flatMap { it.provide(this, provider) }
    ).build(type)

    class Configuration {
        internal val api = OpenAPIModel()
        internal val modules = mutableListOf<OpenAPIModule>()

        /** Kept for the callers' sake: this stand-in serves no Swagger UI either way. */
        var serveSwaggerUi = true

        fun info(configure: InfoModel.() -> Unit) = api.info.configure()

        fun server(url: String, configure: ServerModel.() -> Unit = {}) {
            api.servers += ServerModel(url).apply(configure)
        }

        fun addModules(vararg modules: OpenAPIModule) {
            this.modules += modules
        }
    }

    companion object Feature : ApplicationFeature<Application, Configuration, OpenAPIGen> {
        override val key = AttributeKey<OpenAPIGen>("OpenAPIGen")

        override fun install(pipeline: Application, configure: Configuration.() -> Unit) =
            OpenAPIGen(Configuration().apply(configure))
    }
}

val Application.openAPIGen: OpenAPIGen get() = feature(OpenAPIGen)
