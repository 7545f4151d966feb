/*
 * Logs the caller out by clearing the session stored under the name registered for the cookie
 * class, then answers 204 No Content without a body.
 */
package ru.zensania.lib.ktor_auth

import com.papsign.ktor.openapigen.route.response.OpenAPIPipelineResponseContext
import io.ktor.application.call
import io.ktor.http.HttpStatusCode
import io.ktor.sessions.sessions
import kotlin.reflect.KClass

internal class AuthRouteLogoutHandler<TCookie : CookieBase>(
    private val cookieClass: KClass<TCookie>
) {
    suspend fun handle(post: OpenAPIPipelineResponseContext<Unit>) {
        val sessions = post.pipeline.call.sessions
        sessions.clear(sessions.findName(cookieClass))
        post.responder.respond(HttpStatusCode.NoContent, Unit, post.pipeline)
    }
}
