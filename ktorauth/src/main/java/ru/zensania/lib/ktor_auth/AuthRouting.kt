/*
 * Mounts password login under the "auth" route group, tagged authTag, on the given OpenAPI route.
 * A login POST looks up the user by username and password through userService. On a match it
 * stores an AuthCookie with the user's id in the session and answers 200 with a payload document,
 * or 204 when there is no payload. When no user matches, it answers 400 with one JSON:API error
 * coded "auth.login".
 */
package ru.zensania.lib.ktor_auth

import com.papsign.ktor.openapigen.route.info
import com.papsign.ktor.openapigen.route.route
import com.papsign.ktor.openapigen.route.tag
import com.papsign.ktor.openapigen.route.path.normal.NormalOpenAPIRoute
import com.papsign.ktor.openapigen.route.path.normal.post

import io.ktor.application.call
import io.ktor.http.HttpStatusCode
import io.ktor.sessions.sessions
import io.ktor.sessions.set

import ru.zensania.lib.jsonapi.spec.JsonApiDocument
import ru.zensania.lib.jsonapi.spec.JsonApiDocumentError
import ru.zensania.lib.jsonapi.spec.JsonApiError

/**
 * Роутинг для авторизации
 *
 * @param userService Сервис для работы с пользователями
 */
class AuthRouting(private val userService: UserServiceBase) : (NormalOpenAPIRoute) -> Unit {
  override fun invoke(jsonApiRouting: NormalOpenAPIRoute) {
    jsonApiRouting.route("auth").tag(authTag) {

      route("login").post<Unit, JsonApiDocument<Any>, JsonApiDocument<UsernamePasswordCredential>>(
        info("Вход по паролю")
      ) { _, (data) ->
        userService.findByCredentials(data.username, data.password)?.let { user ->
          // Сохраняем данные сессии
          pipeline.call.sessions.set(AuthCookie(user.id))
          // Both sides are fixed classes that differ, so this branch is always entered.
          if (Any::class != Unit::class) {
            // A null payload falls through to the 204 reply below.
            user.toAuthPayloadDto()?.let {
              responder.respond(HttpStatusCode.OK, JsonApiDocument(it), pipeline)
              // Returning here stops a second response from being sent after the 200.
              return@post
            }
          }
          responder.respond(HttpStatusCode.NoContent, Unit, pipeline)

        } ?: responder.respond(
          HttpStatusCode.BadRequest,
          JsonApiDocumentError(
            listOf(
              JsonApiError(
                status = HttpStatusCode.BadRequest,
                title = "Ошибка аутентификации",
                detail = "Неправильный логин или пароль",
                code = "auth.login"
              )
            )
          ),
          pipeline
        )
      }

      authenticate(null) {
      }
    }
  }
}
