// Stand-in for ktor-openapi-generator (com.papsign.ktor.openapigen): a route that documents what it handles.
package com.papsign.ktor.openapigen.route.path.normal

import com.papsign.ktor.openapigen.MediaTypeModel
import com.papsign.ktor.openapigen.OperationModel
import com.papsign.ktor.openapigen.RequestBodyModel
import com.papsign.ktor.openapigen.ResponseModel
import com.papsign.ktor.openapigen.content.type.binary.BinaryRequest
import com.papsign.ktor.openapigen.content.type.binary.BinaryResponse
import com.papsign.ktor.openapigen.model.schema.DataFormat
import com.papsign.ktor.openapigen.model.schema.DataType
import com.papsign.ktor.openapigen.model.schema.SchemaModel
import com.papsign.ktor.openapigen.modules.ModuleProvider
import com.papsign.ktor.openapigen.modules.RouteOpenAPIModule
import com.papsign.ktor.openapigen.openAPIGen
import com.papsign.ktor.openapigen.route.RouteInfo
import com.papsign.ktor.openapigen.route.TagModule
import com.papsign.ktor.openapigen.route.method
import com.papsign.ktor.openapigen.route.response.OpenAPIPipelineResponseContext
import io.ktor.application.call
import io.ktor.http.HttpMethod
import io.ktor.request.receive
import io.ktor.request.receiveStream
import io.ktor.routing.HttpMethodRouteSelector
import io.ktor.routing.PathSegmentConstantRouteSelector
import io.ktor.routing.PathSegmentParameterRouteSelector
import io.ktor.routing.Route
import io.ktor.routing.application
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.typeOf

class NormalOpenAPIRoute(val ktorRoute: Route, val provider: ModuleProvider<NormalOpenAPIRoute>) {
    fun child() = NormalOpenAPIRoute(ktorRoute, provider.child())

    inline fun <reified P, reified R, reified B> handle(noinline body: suspend OpenAPIPipelineResponseContext<R>.(P, B) -> Unit) =
        handle(typeOf<P>(), typeOf<R>(), typeOf<B>(), body)

    /**
     * Documents the operation and handles the route's calls: the body is received as bodyType (the
     * raw stream for a @BinaryRequest class, nothing for Unit); params are always Unit.
     */
    @Suppress("UNCHECKED_CAST")
    fun <P, R, B> handle(paramsType: KType, responseType: KType, bodyType: KType, body: suspend OpenAPIPipelineResponseContext<R>.(P, B) -> Unit) {
        // This stub accepts only Unit parameters. ktor-openapi-generator instead parses annotated
        // path, query and header parameters into P.
        require(paramsType.classifier == Unit::class) { "Only Unit parameters are handled, not $paramsType" }
        document(responseType, bodyType)
        val bodyClass = bodyType.classifier as KClass<*>
        ktorRoute.handle {
            val received: Any = when {
                bodyClass == Unit::class -> Unit
                bodyClass.findAnnotation<BinaryRequest>() != null -> bodyClass.primaryConstructor!!.call(call.receiveStream())
                else -> call.receive(bodyType)
            }
            OpenAPIPipelineResponseContext<R>(this).body(Unit as P, received as B)
        }
    }

    private fun document(responseType: KType, bodyType: KType) {
        val apiGen = ktorRoute.application.openAPIGen
        val route = generateSequence(ktorRoute) { it.parent }.toList().asReversed()
        val method = route.mapNotNull { (it.selector as? HttpMethodRouteSelector)?.method }.lastOrNull() ?: return
        val path = route.mapNotNull {
            when (val selector = it.selector) {
                is PathSegmentConstantRouteSelector -> selector.value
                is PathSegmentParameterRouteSelector -> "{${selector.name}}"
                else -> null
            }
        }.joinToString("/", "/")

        fun content(type: KType, binary: Array<String>?) = (binary?.toList() ?: listOf("application/json")).associateWith {
            MediaTypeModel(if (binary != null) SchemaModel.SchemaModelLitteral<Any>(DataType.string, DataFormat.binary) else apiGen.schema(type, provider))
        }

        val modules = provider.ofType<RouteOpenAPIModule>()
        val requestClass = bodyType.classifier as KClass<*>
        val responseClass = responseType.classifier as KClass<*>
        apiGen.api.paths.getOrPut(path) { sortedMapOf() }[method.value.lowercase()] = OperationModel(
            summary = modules.filterIsInstance<RouteInfo>().lastOrNull()?.summary,
            tags = modules.filterIsInstance<TagModule>().map { it.tag.name }.ifEmpty { null },
            requestBody = if (requestClass == Unit::class) null
            else RequestBodyModel(content(bodyType, requestClass.findAnnotation<BinaryRequest>()?.contentTypes)),
            responses = mapOf("200" to ResponseModel("OK", if (responseClass == Unit::class) null
            else content(responseType, responseClass.findAnnotation<BinaryResponse>()?.contentTypes)))
        )
    }
}

inline fun <reified P, reified R, reified B> NormalOpenAPIRoute.post(
    vararg modules: RouteOpenAPIModule,
    noinline body: suspend OpenAPIPipelineResponseContext<R>.(P, B) -> Unit
) = method(HttpMethod.Post).apply {
    modules.forEach { provider.registerModule(it, typeOf<RouteOpenAPIModule>()) }
    handle(body)
}
