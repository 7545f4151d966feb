/*
 * Checks a username and password from a JSON:API request body against UserServiceBase and answers
 * the login call. On a match it stores an AuthCookie holding the user's id in the session. It then
 * replies 200 with the user's auth payload wrapped as data, or 204 when that payload is null. On
 * no match it replies 400 with a single JSON:API error. LoginHandler is the form that AuthRoutes
 * wires in through LoginPreHandler, while handleLogin runs the same steps against a response
 * context typed for the payload document.
 */
package ru.zensania.lib.ktor_auth

import com.papsign.ktor.openapigen.route.response.OpenAPIPipelineResponseContext
import io.ktor.application.call
import io.ktor.http.HttpStatusCode
import io.ktor.sessions.sessions
import io.ktor.sessions.set
import ru.zensania.lib.jsonapi.spec.JsonApiDocument
import ru.zensania.lib.jsonapi.spec.JsonApiDocumentError
import ru.zensania.lib.jsonapi.spec.JsonApiError

/**
 * The login payload: whatever UserBase.toAuthPayloadDto gives.
 */
typealias AuthPayloadDto = Any

class LoginHandler(private val userService: UserServiceBase) {

    suspend operator fun invoke(
        resp: OpenAPIPipelineResponseContext<Unit>,
        params: Unit,
        body: JsonApiDocument<UsernamePasswordCredential>
    ) {
        val credential = body.data
        val user = userService.findByCredentials(credential.username, credential.password)
        if (user != null) {
            // The session must be set before respond, because the cookie travels in the response
            // headers.
            resp.pipeline.call.sessions.set(AuthCookie(user.id))
            val authPayloadDto = user.toAuthPayloadDto()
            if (authPayloadDto == null) {
                resp.responder.respond(HttpStatusCode.NoContent, Unit, resp.pipeline)
            } else {
                val document = JsonApiDocument(authPayloadDto)
                resp.responder.respond(HttpStatusCode.OK, document, resp.pipeline)
            }
        } else {
            // Reached whenever findByCredentials returns null; the status is set right here, so
            // the elvis fallback below never changes the result.
            val error = JsonApiError(
                status = HttpStatusCode.BadRequest,
                code = "auth.login",
                title = "Ошибка аутентификации",
                detail = "Неправильный логин или пароль"
            )
            resp.responder.respond(error.status ?: HttpStatusCode.BadRequest, JsonApiDocumentError(listOf(error)), resp.pipeline)
        }
    }
}

internal suspend fun handleLogin(
    userService: UserServiceBase,
    post: OpenAPIPipelineResponseContext<JsonApiDocument<AuthPayloadDto?>>,
    body: JsonApiDocument<UsernamePasswordCredential>
) {
    val data = body.data
    val user = userService.findByCredentials(data.username, data.password)
    if(user != null) {
        // pipeline.context is the ApplicationCall, the same object LoginHandler reaches through
        // pipeline.call.
        val call = post.pipeline.context
        call.sessions.set(AuthCookie(user.id))
        if(AuthPayloadDto::class == Unit::class) {
            post.responder.respond(HttpStatusCode.NoContent, Unit, post.pipeline)
        } else {
            val dto = user.toAuthPayloadDto()
            if(dto == null) {
                post.responder.respond(HttpStatusCode.NoContent, Unit, post.pipeline)
            } else {
                post.responder.respond(HttpStatusCode.OK, JsonApiDocument(data = dto), post.pipeline)
            }
        }
    } else  {
        val error = JsonApiError(
            status = HttpStatusCode.BadRequest, code = "auth.login",
            title = "Ошибка аутентификации", detail = "Неправильный логин или пароль"
        )
        post.responder.respond(error.status ?: HttpStatusCode.BadRequest, JsonApiDocumentError(listOf(error)), post.pipeline)
    }
}
