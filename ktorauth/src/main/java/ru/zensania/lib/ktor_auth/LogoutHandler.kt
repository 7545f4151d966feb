/*
 * Logs out by clearing the AuthCookie session and answering 204 with no body.
 */
package ru.zensania.lib.ktor_auth

import com.papsign.ktor.openapigen.route.response.OpenAPIPipelineResponseContext

import io.ktor.http.HttpStatusCode
import io.ktor.sessions.clear
import io.ktor.sessions.sessions

private object LogoutHandler {

    suspend fun OpenAPIPipelineResponseContext<Unit>.handle(
        auth: Unit,
        data: Unit
    ) {
        val call = pipeline.context
        call.sessions.clear<AuthCookie>()
        responder.respond(HttpStatusCode.NoContent, Unit, pipeline)
    }

}
