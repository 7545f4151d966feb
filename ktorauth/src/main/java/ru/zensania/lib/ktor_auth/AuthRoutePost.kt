/*
 * Adapts a login handler into a function that registers it on an OpenAPI route with no parameters,
 * a JSON:API document as the response and a JSON:API document of username and password credentials
 * as the request body.
 */
package ru.zensania.lib.ktor_auth

import com.papsign.ktor.openapigen.route.path.normal.NormalOpenAPIRoute
import com.papsign.ktor.openapigen.route.response.OpenAPIPipelineResponseContext
import kotlin.reflect.typeOf
import ru.zensania.lib.jsonapi.spec.JsonApiDocument

/**
 * The handler of a login post: no parameters, the credential document as body.
 */
internal typealias LoginRouteBody =
    suspend OpenAPIPipelineResponseContext<JsonApiDocument<*>>.(Unit, JsonApiDocument<UsernamePasswordCredential>) -> Unit

internal class AuthRoutePost(private val body: LoginRouteBody) : (NormalOpenAPIRoute) -> Unit {
    override fun invoke(route: NormalOpenAPIRoute) {
        // The KType arguments repeat the three type arguments, so the route also receives them as
        // runtime values.
        route.handle<Unit, JsonApiDocument<*>, JsonApiDocument<UsernamePasswordCredential>>(
            typeOf<Unit>(),
            typeOf<JsonApiDocument<*>>(),
            typeOf<JsonApiDocument<UsernamePasswordCredential>>(),
            body
        )
    }
}
