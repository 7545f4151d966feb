/*
 * Mounts an "auth" section on an OpenAPI-documented route tree. It adds a POST auth/login endpoint
 * whose OpenAPI info and types are registered by hand, and whose requests pass through
 * LoginPreHandler to LoginHandler. It also adds whatever LogoutRouteBuilder builds inside an
 * authenticate block. The class is itself a route-building function, so it is applied once to a
 * parent route during setup.
 */
package ru.zensania.lib.ktor_auth

import com.papsign.ktor.openapigen.modules.RouteOpenAPIModule
import com.papsign.ktor.openapigen.route.info
import com.papsign.ktor.openapigen.route.method
import com.papsign.ktor.openapigen.route.path.normal.NormalOpenAPIRoute
import com.papsign.ktor.openapigen.route.preHandle
import com.papsign.ktor.openapigen.route.route
import com.papsign.ktor.openapigen.route.tag
import io.ktor.http.HttpMethod
import kotlin.reflect.full.starProjectedType
import kotlin.reflect.typeOf
import ru.zensania.lib.jsonapi.openapi.ApiTag
import ru.zensania.lib.jsonapi.spec.JsonApiDocument

/**
 * API tag of the auth routes
 */
val authTag = ApiTag("auth", "Аутентификация")

class AuthRoutes(private val userService: UserServiceBase) : (NormalOpenAPIRoute) -> Unit {

    override operator fun invoke(jsonApiRouting: NormalOpenAPIRoute) {

        jsonApiRouting.route("auth").tag(authTag) {
            val modules = arrayOf<RouteOpenAPIModule>(info("Вход по паролю"))
            route("login").method(HttpMethod.Post).apply {
                modules.forEach { provider.registerModule(it, it::class.starProjectedType) }
                // Registers the same params, response and body types that LoginPreHandler later
                // passes to handle, so the generated spec matches what the handler actually reads
                // and writes.
                preHandle<Unit, JsonApiDocument<Nothing?>, JsonApiDocument<UsernamePasswordCredential>, NormalOpenAPIRoute>(
                    typeOf<Unit>(),
                    typeOf<JsonApiDocument<Nothing?>>(),
                    typeOf<JsonApiDocument<UsernamePasswordCredential>>(),
                    null,
                    null,
                    LoginPreHandler(LoginHandler(userService)::invoke)
                )
            }
            // Login is declared outside this call, so it is not among the authenticated routes
            // that LogoutRouteBuilder sets up.
            authenticate(null, build = LogoutRouteBuilder)
        }
    }
}
