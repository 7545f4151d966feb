/*
 * Wraps a login body function as a route-building function that registers it as the route's
 * handler. The handler takes Unit params, has a JsonApiDocument<Nothing?> response type and reads
 * a UsernamePasswordCredential document body; AuthRoutes passes it to preHandle for the login
 * route.
 */
package ru.zensania.lib.ktor_auth

import com.papsign.ktor.openapigen.route.path.normal.NormalOpenAPIRoute
import com.papsign.ktor.openapigen.route.response.OpenAPIPipelineResponseContext
import kotlin.reflect.typeOf
import ru.zensania.lib.jsonapi.spec.JsonApiDocument

class LoginPreHandler(
    private val body: suspend (OpenAPIPipelineResponseContext<Unit>, Unit, JsonApiDocument<UsernamePasswordCredential>) -> Unit
) : (NormalOpenAPIRoute) -> Unit {
    override fun invoke(route: NormalOpenAPIRoute) {
        route.handle(
            typeOf<Unit>(),
            typeOf<JsonApiDocument<Nothing?>>(),
            typeOf<JsonApiDocument<UsernamePasswordCredential>>(),
            body
        )
    }
}
