package ru.zensania.lib.ktor_auth

import com.papsign.ktor.openapigen.route.response.OpenAPIPipelineResponseContext

import io.ktor.application.ApplicationCall
import io.ktor.http.HttpStatusCode
import io.ktor.sessions.sessions
import io.ktor.sessions.set

import ru.zensania.lib.jsonapi.spec.JsonApiDocument
import ru.zensania.lib.jsonapi.spec.JsonApiDocumentError
import ru.zensania.lib.jsonapi.spec.JsonApiError

internal suspend fun handleLogin(
    userService: UserServiceBase,
    post: OpenAPIPipelineResponseContext<JsonApiDocument<AuthPayloadDto?>>,
    body: JsonApiDocument<UsernamePasswordCredential>
) {
    val data = body.data
    val user = userService.findByCredentials(data.username, data.password)
    if(user != null) {
        val call = post.pipeline.context as ApplicationCall
        // Set the cookie before responding; headers cannot change once the response is sent.
        call.sessions.set(AuthCookie(user.id))
        // True only when AuthPayloadDto names Unit; login then answers 204 without a body.
        if(AuthPayloadDto::class == Unit::class) {
            post.responder.respond(HttpStatusCode.NoContent, Unit, post.pipeline)
        } else {
            val dto = user.toAuthPayloadDto()
            // No payload still means a successful login, answered with 204.
            if(dto == null) {
                post.responder.respond(HttpStatusCode.NoContent, Unit, post.pipeline)
            } else {
                post.responder.respond(HttpStatusCode.OK, JsonApiDocument(data = dto), post.pipeline)
            }
        }
    } else  {
        // Unknown user and wrong password get the same 400 error.
        val error = JsonApiError(
            status = HttpStatusCode.BadRequest, code = "auth.login",
            title = "Ошибка аутентификации", detail = "Неправильный логин или пароль"
        )
        post.responder.respond(error.status ?: HttpStatusCode.BadRequest, JsonApiDocumentError(listOf(error)), post.pipeline)
    }
}
