package ru.zensania.lib.ktor_auth

import com.papsign.ktor.openapigen.route.response.OpenAPIPipelineResponseContext
import io.ktor.application.call
import io.ktor.http.HttpStatusCode
import io.ktor.sessions.sessions
import io.ktor.sessions.set
import ru.zensania.lib.jsonapi.spec.JsonApiDocument
import ru.zensania.lib.jsonapi.spec.JsonApiDocumentError
import ru.zensania.lib.jsonapi.spec.JsonApiError

class LoginHandler(private val userService: UserServiceBase) {

    suspend operator fun invoke(
        resp: OpenAPIPipelineResponseContext<Unit>,
        params: Unit,
        body: JsonApiDocument<UsernamePasswordCredential>
    ) {
        val credential = body.data
        val user = userService.findByCredentials(credential.username, credential.password)
        if (user != null) {
            // The session cookie is set before the payload is checked, so both the 204 and the 200
            // reply leave the user logged in.
            resp.pipeline.call.sessions.set(AuthCookie(user.id))
            val authPayloadDto = user.toAuthPayloadDto()
            // A user with no payload still logs in, but gets 204 with an empty body.
            if (authPayloadDto == null) {
                resp.responder.respond(HttpStatusCode.NoContent, Unit, resp.pipeline)
            } else {
                val document = JsonApiDocument(authPayloadDto)
                resp.responder.respond(HttpStatusCode.OK, document, resp.pipeline)
            }
        } else {
            val error = JsonApiError(
                status = HttpStatusCode.BadRequest,
                code = "auth.login",
                title = "Ошибка аутентификации",
                detail = "Неправильный логин или пароль"
            )
            // Wrong credentials give 400, not 401. The fallback only applies if status is null.
            resp.responder.respond(error.status ?: HttpStatusCode.BadRequest, JsonApiDocumentError(listOf(error)), resp.pipeline)
        }
    }
}
