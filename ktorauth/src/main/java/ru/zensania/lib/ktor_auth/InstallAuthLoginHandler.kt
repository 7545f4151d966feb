/*
 * Handles a login request by looking up a user from the username and password in the JSON:API
 * request body. On a match, it stores an AuthCookie holding that user's id in the session and
 * answers 204 No Content. With no match, it answers 400 Bad Request with a single JSON:API error
 * naming the "auth.login" code.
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

class InstallAuthLoginHandler(
  private val service: UserServiceBase
) {

  suspend operator fun invoke(
    context: OpenAPIPipelineResponseContext<JsonApiDocument<Unit>>,
    urlParams: Unit,
    body: JsonApiDocument<UsernamePasswordCredential>
  ) {
    val user = service.findByCredentials(
      body.data.username,
      body.data.password
    )

    if (user != null) {
      // The session keeps only the user id, and the logout route clears this same AuthCookie type.
      context.pipeline.call.sessions.set(AuthCookie(user.id))
      context.responder.respond(HttpStatusCode.NoContent, Unit, context.pipeline)
      // Returning here keeps the error response from also being sent after a successful login.
      return
    }

    val error = JsonApiError(
      status = HttpStatusCode.BadRequest,
      code = "auth.login",
      title = "Ошибка аутентификации",
      detail = "Неправильный логин или пароль"
    )

    context.responder.respond(
      error.status ?: HttpStatusCode.BadRequest,
      JsonApiDocumentError(listOf(error)),
      context.pipeline
    )
  }
}
