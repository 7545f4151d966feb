/*
 * Attaches a login handler to an OpenAPI route that takes no parameters, reads a JSON:API
 * username/password credential body and answers with an optional auth payload document.
 */
package ru.zensania.lib.ktor_auth

import com.papsign.ktor.openapigen.route.path.normal.NormalOpenAPIRoute
import com.papsign.ktor.openapigen.route.response.OpenAPIPipelineResponseContext

import ru.zensania.lib.jsonapi.spec.JsonApiDocument

internal fun NormalOpenAPIRoute.preHandleLogin(body: suspend OpenAPIPipelineResponseContext<JsonApiDocument<AuthPayloadDto?>>.(Unit, JsonApiDocument<UsernamePasswordCredential>) -> Unit) {
    // The explicit type arguments go in the library's order of parameters, response, then request
    // body.
    this.handle<Unit, JsonApiDocument<AuthPayloadDto?>, JsonApiDocument<UsernamePasswordCredential>>(body)
}
