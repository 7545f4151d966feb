/*
 * Wraps a suspend handler that has no parameters, request body or response content as a function
 * that registers it on a route.
 */
package ru.zensania.lib.ktor_auth

import com.papsign.ktor.openapigen.route.path.normal.NormalOpenAPIRoute
import com.papsign.ktor.openapigen.route.response.OpenAPIPipelineResponseContext
import kotlin.reflect.typeOf

internal class AuthRouteEmptyPostConfig(
    private val body: suspend OpenAPIPipelineResponseContext<Unit>.(Unit, Unit) -> Unit
) : (NormalOpenAPIRoute) -> Unit {
    override fun invoke(route: NormalOpenAPIRoute) {
        route.handle(typeOf<Unit>(), typeOf<Unit>(), typeOf<Unit>(), body)
    }
}
