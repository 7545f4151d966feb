/*
 * Ends a request whose session is no longer accepted: it clears the AuthCookie session and
 * responds 401 with a JSON:API document holding one error.
 */
package ru.zensania.lib.ktor_auth

import io.ktor.application.ApplicationCall
import io.ktor.application.call
import io.ktor.http.HttpStatusCode
import io.ktor.response.respond
import io.ktor.sessions.clear
import io.ktor.sessions.sessions
import io.ktor.util.pipeline.PipelineContext
import ru.zensania.lib.jsonapi.spec.JsonApiDocumentError
import ru.zensania.lib.jsonapi.spec.JsonApiError

internal suspend fun PipelineContext<*,ApplicationCall>.challengeExpiredSession(cookie: AuthCookie?) {

    // The session is cleared before responding, so the removal is part of this same response.
    call.sessions.clear<AuthCookie>()


    val error = JsonApiError(
        code = "auth.session.challenge",
        status = HttpStatusCode.Unauthorized,
        detail = "Сессия истекла"
    )
    // Status is set to Unauthorized above, so the BadRequest fallback is not reached here.
    call.respond(error.status ?: HttpStatusCode.BadRequest, JsonApiDocumentError(listOf(error)))

}
