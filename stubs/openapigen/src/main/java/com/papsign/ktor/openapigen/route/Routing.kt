// Stand-in for ktor-openapi-generator (com.papsign.ktor.openapigen): the routing builders.
package com.papsign.ktor.openapigen.route

import com.papsign.ktor.openapigen.APITag
import com.papsign.ktor.openapigen.TagModel
import com.papsign.ktor.openapigen.modules.RouteOpenAPIModule
import com.papsign.ktor.openapigen.openAPIGen
import com.papsign.ktor.openapigen.route.path.normal.NormalOpenAPIRoute
import io.ktor.application.Application
import io.ktor.http.HttpMethod
import io.ktor.routing.HttpMethodRouteSelector
import io.ktor.routing.application
import io.ktor.routing.route
import io.ktor.routing.routing
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** The summary of the routes it is registered on. */
data class RouteInfo(val summary: String) : RouteOpenAPIModule

/** Files the routes it is registered on under a tag. */
data class TagModule(val tag: APITag) : RouteOpenAPIModule

fun info(summary: String) = RouteInfo(summary)

/** OpenAPI routes over the application's Ktor routing. */
fun Application.apiRouting(config: NormalOpenAPIRoute.() -> Unit) {
    routing { NormalOpenAPIRoute(this, openAPIGen.globalModuleProvider.child()).config() }
}

fun NormalOpenAPIRoute.route(path: String) = NormalOpenAPIRoute(ktorRoute.route(path) {}, provider.child())

fun NormalOpenAPIRoute.route(path: String, fn: NormalOpenAPIRoute.() -> Unit) = route(path).apply(fn)

fun NormalOpenAPIRoute.method(method: HttpMethod) =
    NormalOpenAPIRoute(ktorRoute.createChild(HttpMethodRouteSelector(method)), provider.child())

fun NormalOpenAPIRoute.tag(tag: APITag, fn: NormalOpenAPIRoute.() -> Unit) = child().apply {
    val tags = ktorRoute.application.openAPIGen.api.tags
    if (tags.none { it.name == tag.name }) tags += TagModel(tag.name, tag.description)
    provider.registerModule(TagModule(tag), typeOf<TagModule>())
    fn()
}

/** Applies the block to the route; the types are those that the block hands to handle. */
@Suppress("UNUSED_PARAMETER")
fun <P, R, B, T : NormalOpenAPIRoute> T.preHandle(
    paramsType: KType,
    responseType: KType,
    bodyType: KType,
    exampleResponse: R?,
    exampleRequest: B?,
    block: (T) -> Unit
) = block(this)
