// Stand-in for ktor-openapi-generator (com.papsign.ktor.openapigen): its module registry.
package com.papsign.ktor.openapigen.modules

import kotlin.reflect.KType
import kotlin.reflect.full.isSubtypeOf
import kotlin.reflect.typeOf

interface OpenAPIModule

interface DefaultOpenAPIModule : OpenAPIModule

/** A module that describes the route it is registered on and the routes below it. */
interface RouteOpenAPIModule : OpenAPIModule

/**
 * The modules registered on a route, each under a type, and through the parent those of the routes
 * above it. THIS is the kind of route that owns the provider.
 */
class ModuleProvider<THIS>(private val parent: ModuleProvider<*>? = null) {
    private val modules = mutableListOf<Pair<KType, OpenAPIModule>>()

    fun registerModule(module: OpenAPIModule, type: KType) {
        modules += type to module
    }

    fun <T> child() = ModuleProvider<T>(this)

    fun all(): List<Pair<KType, OpenAPIModule>> = parent?.all().orEmpty() + modules

    @Suppress("UNCHECKED_CAST")
    inline fun <reified M : OpenAPIModule> ofType(): List<M> =
        all().filter { (type, _) -> type.isSubtypeOf(typeOf<M>()) }.map { it.second as M }
}
