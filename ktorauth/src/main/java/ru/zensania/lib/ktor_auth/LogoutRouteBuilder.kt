/*
 * Adds a POST "logout" endpoint under the given route. It clears the AuthCookie session set at
 * login and answers 204 No Content.
 */
package ru.zensania.lib.ktor_auth

import com.papsign.ktor.openapigen.route.info
import com.papsign.ktor.openapigen.route.path.normal.NormalOpenAPIRoute
import com.papsign.ktor.openapigen.route.path.normal.post
import com.papsign.ktor.openapigen.route.route
import io.ktor.application.call
import io.ktor.http.HttpStatusCode
import io.ktor.sessions.clear
import io.ktor.sessions.sessions

/**
 * Привязка маршрута для выхода из системы
 */
object LogoutRouteBuilder : (NormalOpenAPIRoute) -> Unit {
  override fun invoke(authenticateRoute: NormalOpenAPIRoute) {
    // All three type arguments are Unit, so the endpoint takes no parameters or body and returns
    // no payload, and info supplies its OpenAPI description.
    authenticateRoute.route("logout").post<Unit, Unit, Unit>(info("Выход")) { _, _ ->
      pipeline.call.sessions.clear<AuthCookie>()
      responder.respond(HttpStatusCode.NoContent, Unit, pipeline)
    }
  }
}
