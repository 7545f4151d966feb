/*
 * Handles a login request: checks the JSON:API credentials through userService, answers 400 with a
 * JSON:API error on a miss, otherwise sets an AuthCookie session holding the user's id and returns
 * the user's auth payload.
 */
package ru.zensania.lib.ktor_auth

import com.papsign.ktor.openapigen.route.response.OpenAPIPipelineResponseContext

import io.ktor.http.HttpStatusCode
import io.ktor.sessions.sessions
import io.ktor.sessions.set

import ru.zensania.lib.jsonapi.spec.JsonApiDocument
import ru.zensania.lib.jsonapi.spec.JsonApiDocumentError
import ru.zensania.lib.jsonapi.spec.JsonApiError

private class LoginPostHandler(
    private val userService: UserServiceBase
) {

    suspend fun OpenAPIPipelineResponseContext<Any>.handle(
        auth: Unit,
        body: JsonApiDocument<UsernamePasswordCredential>
    ) {
        // Destructuring takes the document's first component, the credential data.
        val (data) = body
        val user = userService.findByCredentials(data.username, data.password)

        if (user == null) {
            val err = JsonApiError(
                status = HttpStatusCode.BadRequest,
                code = "auth.login",
                title = "Ошибка аутентификации",
                detail = "Неправильный логин или пароль"
            )
            // The early return means a failed login never sets a session; err.status is set just
            // above, so the fallback is the same 400.
            return responder.respond(
                err.status ?: HttpStatusCode.BadRequest,
                JsonApiDocumentError(listOf(err)),
                pipeline
            )
        }

        val call = pipeline.context
        // The session is set before the payload is built, so the cookie is issued even when the
        // answer is 204.
        call.sessions.set(AuthCookie(user.id))
        val response = user.toAuthPayloadDto()

        // A null payload gives 204 with no body instead of an empty document.
        if (response == null) responder.respond(HttpStatusCode.NoContent, Unit, pipeline)
        else responder.respond(HttpStatusCode.OK, JsonApiDocument(response), pipeline)
    }

}
