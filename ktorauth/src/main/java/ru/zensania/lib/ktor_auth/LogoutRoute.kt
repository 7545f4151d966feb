package ru.zensania.lib.ktor_auth

import com.papsign.ktor.openapigen.route.info
import com.papsign.ktor.openapigen.route.path.normal.NormalOpenAPIRoute
import com.papsign.ktor.openapigen.route.path.normal.post
import com.papsign.ktor.openapigen.route.route
import io.ktor.application.call
import io.ktor.http.HttpStatusCode
import io.ktor.sessions.clear
import io.ktor.sessions.sessions

object LogoutRoute : (NormalOpenAPIRoute) -> Unit {
    override fun invoke(authenticateRoute: NormalOpenAPIRoute) {
        // Adds POST logout under the given route. The handler clears the AuthCookie session
        // and answers 204 with no body.
        authenticateRoute.route("logout") {
            post<Unit, Unit, Unit>(
                info("Выход")
            ) { _, _ ->
                pipeline.call.sessions.clear<AuthCookie>()
                responder.respond(HttpStatusCode.NoContent, Unit, pipeline)
            }
        }
    }
}
