/*
 * Checks a username and password against the user service and, on a match, stores a new session
 * cookie and answers with either no content or the user's payload. When no user matches, it
 * answers with a single JSON:API error. The KClass arguments let the handler look up the session
 * name and check the response type at runtime.
 */
package ru.zensania.lib.ktor_auth

import com.papsign.ktor.openapigen.route.response.OpenAPIPipelineResponseContext
import io.ktor.application.call
import io.ktor.http.HttpStatusCode
import io.ktor.sessions.sessions
import kotlin.reflect.KClass
import kotlin.reflect.safeCast
import ru.zensania.lib.jsonapi.spec.JsonApiDocument
import ru.zensania.lib.jsonapi.spec.JsonApiDocumentError
import ru.zensania.lib.jsonapi.spec.JsonApiError

internal class AuthRouteLoginHandler<TCookie : CookieBase, TLoginResponse : Any>(
    private val userService: UserServiceBase,
    private val createSession: (userId: Long) -> TCookie,
    private val cookieClass: KClass<TCookie>,
    private val loginResponseClass: KClass<TLoginResponse>
) {
    suspend fun handle(post: OpenAPIPipelineResponseContext<JsonApiDocument<TLoginResponse>>, body: JsonApiDocument<UsernamePasswordCredential>) {
        val (data) = body
        val user = userService.findByCredentials(data.username, data.password)
        if (user != null) {
            val sessions = post.pipeline.call.sessions
            val session = createSession(user.id)
            // The session is stored under the name registered for cookieClass, so that class must
            // be configured in the Sessions feature.
            sessions.set(sessions.findName(cookieClass), session)
            // A Unit response type means the login is answered without a body
            if (loginResponseClass == Unit::class) {
                return post.responder.respond(HttpStatusCode.NoContent, Unit, post.pipeline)
            }
            // If the user's payload DTO is not an instance of the requested response class,
            // safeCast yields null and the reply falls back to 204 with no body.
            val responseDto = loginResponseClass.safeCast(user.toAuthPayloadDto())
                ?: return post.responder.respond(HttpStatusCode.NoContent, Unit, post.pipeline)
            return post.responder.respond(HttpStatusCode.OK, JsonApiDocument(responseDto), post.pipeline)
        } else {
            val error = JsonApiError(
                status = HttpStatusCode.BadRequest,
                code = "auth.login",
                title = "Ошибка аутентификации",
                detail = "Неправильный логин или пароль"
            )
            post.responder.respond(error.status ?: HttpStatusCode.BadRequest, JsonApiDocumentError(listOf(error)), post.pipeline)
        }
    }
}
