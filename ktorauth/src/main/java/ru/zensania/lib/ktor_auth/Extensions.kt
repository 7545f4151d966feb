/*
 * Sets up cookie-session login for Ktor. configureAuthCookie registers a signed session cookie of
 * type TCookie, and configureSessionAuth registers an auth provider that turns that cookie into a
 * user, or clears it and answers 401. The same TCookie type should be passed to both so that the
 * provider reads the cookie the session config writes.
 */
package ru.zensania.lib.ktor_auth

import com.papsign.ktor.openapigen.route.path.normal.NormalOpenAPIRoute
import io.ktor.application.ApplicationCall
import io.ktor.application.call
import io.ktor.auth.Authentication
import io.ktor.auth.authenticate
import io.ktor.auth.principal
import io.ktor.auth.session
import io.ktor.http.HttpStatusCode
import io.ktor.response.respond
import io.ktor.sessions.CookieConfiguration
import io.ktor.sessions.SessionStorage
import io.ktor.sessions.SessionTransportTransformerMessageAuthentication
import io.ktor.sessions.Sessions
import io.ktor.sessions.clear
import io.ktor.sessions.cookie
import io.ktor.sessions.sessions
import javax.crypto.spec.SecretKeySpec
import ru.zensania.lib.jsonapi.spec.JsonApiDocumentError
import ru.zensania.lib.jsonapi.spec.JsonApiError

/**
 * Функция расширения для удобной конфигурации аутентификации по кукам.
 *
 * @param cookieName - Имя куки, которую создает аутентификация
 * @param sessionsStorage - Хранилище сессий
 * @param secretKeySpec - Секретный ключ, для подписи содержимого куки
 * @param cookieConfiguration - Коллбек для тонкой настройки куки
 */
inline fun <reified TCookie: CookieBase> Sessions.Configuration.configureAuthCookie(
        cookieName: String,
        sessionsStorage: SessionStorage,
        secretKeySpec: SecretKeySpec,
        noinline cookieConfiguration: CookieConfiguration.() -> Unit = {}
) {
    cookie<TCookie>(cookieName, sessionsStorage) {
        with(cookie) {
            // Sets the cookie path to /api, so browsers send the cookie only to API routes.
            path = "/api"
            extensions["SameSite"] = "Lax"
        }

        // Runs after the defaults, so the caller's callback can override the path or SameSite.
        cookieConfiguration(cookie)
        // Adds an HmacSHA512 signature to the cookie value, so a cookie whose content was changed
        // fails the check and gives no session.
        transform(
                SessionTransportTransformerMessageAuthentication(secretKeySpec, "HmacSHA512")
        )
    }
}

inline fun <reified TCookie: CookieBase> Authentication.Configuration.configureSessionAuth(
        userService: UserServiceBase,
        name: String? = null) {
    session<TCookie>(name) {
        // Called when no valid session is found; clearing the cookie stops the client from sending
        // a stale one again.
        challenge { _ ->
            call.sessions.clear<TCookie>()
            val apiError = JsonApiError(
                    detail = "Сессия истекла",
                    code = "auth.session.challenge",
                    status = HttpStatusCode.Unauthorized
            )
            // The status is always Unauthorized here, so the BadRequest fallback is never used.
            call.respond(apiError.status ?: HttpStatusCode.BadRequest, JsonApiDocumentError(listOf(apiError)))
        }

        // Whatever findById returns becomes the principal; null rejects the session and leads to
        // the challenge above.
        validate { session -> userService.findById(session.id) }
    }
}

/**
 * The routes built inside sit under Ktor's authenticate(name).
 */
fun NormalOpenAPIRoute.authenticate(name: String?, build: NormalOpenAPIRoute.() -> Unit): NormalOpenAPIRoute =
    NormalOpenAPIRoute(ktorRoute.authenticate(name) {}, provider.child()).apply(build)

/**
 * The call's authenticated user.
 */
val ApplicationCall.user: UserBase get() = principal<UserBase>()!!
