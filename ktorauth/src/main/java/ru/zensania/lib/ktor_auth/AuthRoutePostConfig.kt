/*
 * Wraps a login handler as a route-registering function with no parameters, a JSON:API
 * username-and-password request body and the caller's response type.
 */
package ru.zensania.lib.ktor_auth

import com.papsign.ktor.openapigen.route.path.normal.NormalOpenAPIRoute
import com.papsign.ktor.openapigen.route.response.OpenAPIPipelineResponseContext
import kotlin.reflect.KType
import kotlin.reflect.typeOf
import ru.zensania.lib.jsonapi.spec.JsonApiDocument

internal class AuthRoutePostConfig<TLoginResponse : Any>(
    // type of JsonApiDocument<TLoginResponse>, resolved by the caller
    private val responseType: KType,
    private val body: suspend OpenAPIPipelineResponseContext<JsonApiDocument<TLoginResponse>>.(Unit, JsonApiDocument<UsernamePasswordCredential>) -> Unit
) : (NormalOpenAPIRoute) -> Unit {
    override fun invoke(route: NormalOpenAPIRoute) {
        // The response type comes from the constructor rather than typeOf because TLoginResponse
        // is not reified here.
        route.handle(typeOf<Unit>(), responseType, typeOf<JsonApiDocument<UsernamePasswordCredential>>(), body)
    }
}
