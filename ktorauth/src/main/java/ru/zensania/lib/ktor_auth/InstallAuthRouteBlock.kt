/*
 * Wraps a login handler as a route block that registers it on an OpenAPI route. It passes the
 * reflected types for the Unit URL parameters, the JSON:API response and the credential body, so
 * the generator can describe them. The handler's parameters match InstallAuthLoginHandler's
 * invoke.
 */
package ru.zensania.lib.ktor_auth

import com.papsign.ktor.openapigen.route.path.normal.NormalOpenAPIRoute
import com.papsign.ktor.openapigen.route.response.OpenAPIPipelineResponseContext
import ru.zensania.lib.jsonapi.spec.JsonApiDocument
import kotlin.reflect.typeOf

class InstallAuthRouteBlock(
  private val body: suspend (
    OpenAPIPipelineResponseContext<JsonApiDocument<Unit>>,
    Unit,
    JsonApiDocument<UsernamePasswordCredential>
  ) -> Unit
) : (NormalOpenAPIRoute) -> Unit {
  override fun invoke(route: NormalOpenAPIRoute) = route
    .handle(
      typeOf<Unit>(),
      typeOf<JsonApiDocument<Unit>>(),
      typeOf<JsonApiDocument<UsernamePasswordCredential>>(),
      body
    )
}
