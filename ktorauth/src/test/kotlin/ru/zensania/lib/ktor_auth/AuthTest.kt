/*
 * Runs the auth library end to end over HTTP inside a Ktor test application. Each application that
 * module builds first recreates the session table. It then installs Jackson, OpenAPI, cookie
 * sessions stored in Postgres, session authentication over Users and role authorization. Last it
 * mounts the login routes under test next to a few guarded routes. The helpers send JSON requests
 * and log in with the one password Users accepts. They also cut the name=value part out of
 * Set-Cookie, so a later request can send it back as the session cookie. One test removes a user
 * from the shared Users list mid-run, to check sessions of users that are gone.
 */
package ru.zensania.lib.ktor_auth

import com.fasterxml.jackson.databind.ObjectMapper
import com.papsign.ktor.openapigen.route.method
import com.papsign.ktor.openapigen.route.path.normal.NormalOpenAPIRoute
import com.papsign.ktor.openapigen.route.path.normal.post
import com.papsign.ktor.openapigen.route.route
import io.ktor.application.Application
import io.ktor.application.call
import io.ktor.application.install
import io.ktor.auth.Authentication
import io.ktor.auth.authenticate
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.response.respondText
import io.ktor.routing.get
import io.ktor.routing.routing
import io.ktor.server.testing.TestApplicationEngine
import io.ktor.server.testing.handleRequest
import io.ktor.server.testing.setBody
import io.ktor.server.testing.withTestApplication
import io.ktor.sessions.Sessions
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.jetbrains.exposed.sql.Database
import org.jetbrains.exposed.sql.SchemaUtils
import org.jetbrains.exposed.sql.transactions.transaction
import ru.zensania.lib.jackson.installJackson
import ru.zensania.lib.jsonapi.openapi.installOpenApi
import ru.zensania.lib.jsonapi.openapi.jsonApiRouting
import ru.zensania.lib.jsonapi.openapi.respondJsonApi
import ru.zensania.lib.jsonapi.spec.JsonApiDocument
import ru.zensania.lib.ktor_auth.rbac.PermissionBase
import ru.zensania.lib.ktor_auth.rbac.installRoleAuthorization
import ru.zensania.lib.ktor_auth.rbac.permissions

object Admin : PermissionBase {
    override val name = "admin"
    override val title = "Администрирование"
}

/**
 * payload is what login returns as data, and null gives 204. perms is what the permission checks
 * see.
 */
data class User(override val id: Long, val login: String, val payload: Any? = null, val perms: Set<PermissionBase> = emptySet()) : UserBase {
    override fun getPermissions() = perms
    override fun toAuthPayloadDto() = payload
}

class Users : UserServiceBase {
    /**
     * ivan has a payload and an unnamed permission whose name is admin but which is not the Admin
     * object. petr has neither.
     */
    val all = mutableListOf(User(1, "ivan", mapOf("name" to "Иван"), setOf(object : PermissionBase { override val name = "admin" })), User(2, "petr"))
    override fun findById(userId: Long) = all.find { it.id == userId }
    /**
     * Any listed login is accepted with the password secret. Anything else gives null, so an
     * unknown user and a wrong password look the same.
     */
    override fun findByCredentials(username: String, password: String) = all.find { it.login == username && password == "secret" }
}

val sessionTable = UserSessionTable("test_user_sessions")

/**
 * Connects to the database named by TEST_DB_URL, TEST_DB_USER and TEST_DB_PASSWORD, or else to a
 * local default. It then drops and recreates the session table, so each call starts with no
 * sessions.
 */
fun connectTestDatabase() {
    Database.connect(
        System.getenv("TEST_DB_URL") ?: "jdbc:postgresql://localhost:5432/test",
        user = System.getenv("TEST_DB_USER") ?: "postgres",
        password = System.getenv("TEST_DB_PASSWORD") ?: ""
    )
    transaction { SchemaUtils.drop(sessionTable); SchemaUtils.create(sessionTable) }
}

class AuthTest {
    private val users = Users()

    /**
     * authRoutes mounts the login and logout routes under test; the rest is the same for every
     * test.
     */
    private fun Application.module(authRoutes: (NormalOpenAPIRoute) -> Unit) {
        connectTestDatabase()
        installJackson()
        installOpenApi("http://localhost")
        install(Sessions) { configureAuthCookie<AuthCookie>("session", PostgresqlSessionStorage(sessionTable), AuthConfig.secretKey.toSecretKey()) }
        install(Authentication) { configureSessionAuth<AuthCookie>(users) }
        installRoleAuthorization()
        jsonApiRouting {
            authRoutes(this)
            // authenticate(null) uses the default provider, the session auth configured above, so
            // every route inside needs a valid session.
            authenticate(null) {
                // The tests reach these routes under /api, as /api/me, /api/admin and
                // /api/x/logout.
                route("me").post<Unit, JsonApiDocument<String>, Unit> { _, _ -> respondJsonApi((pipeline.call.user as User).login) }
                permissions(arrayOf(Admin)) { route("admin").post<Unit, JsonApiDocument<String>, Unit> { _, _ -> respondJsonApi("ok") } }
                // LogoutRoute is mounted a second time, under x and inside authenticate, so logout
                // is tested at /api/x/logout as well.
                route("x") { LogoutRoute(this) }
            }
        }
        // A plain Ktor route outside the OpenAPI builders checks the same permission, at
        // /api/plain.
        routing { authenticate { permissions(arrayOf(Admin)) { get("/api/plain") { call.respondText("ok") } } } }
    }

    /**
     * Every request is sent as JSON. The cookie, when given, is the name=value pair that cookieOf
     * returns.
     */
    private fun TestApplicationEngine.call(method: HttpMethod, path: String, cookie: String? = null, body: String = "") =
        handleRequest(method, path) {
            addHeader(HttpHeaders.ContentType, "application/json")
            cookie?.let { addHeader(HttpHeaders.Cookie, it) }
            setBody(body)
        }.response

    private fun TestApplicationEngine.login(username: String, password: String = "secret") =
        call(HttpMethod.Post, "/api/auth/login", body = """{"data": {"username": "$username", "password": "$password"}}""")

    /**
     * A known login with a wrong password, reduced to the status and the Set-Cookie header, so
     * tests can expect 400 and no cookie.
     */
    private val TestApplicationEngine.loginError get() = login("ivan", "wrong").let { it.status() to it.headers[HttpHeaders.SetCookie] }

    /**
     * Keeps only the name=value pair before the first ';' and drops the cookie's attributes.
     */
    private fun cookieOf(response: io.ktor.server.testing.TestApplicationResponse) = response.headers[HttpHeaders.SetCookie]!!.substringBefore(';')

    @Test
    fun `login through AuthRoutes sets the cookie and answers the payload, 204 without one, 400 for wrong credentials`() =
        withTestApplication({ module(AuthRoutes(users)) }) {
            val ivan = login("ivan")
            // Whitespace is stripped because the JSON may be pretty-printed. ivan's payload map
            // becomes the data object.
            assertEquals(HttpStatusCode.OK to """{"data":{"name":"Иван"}}""", ivan.status() to ivan.content!!.replace(Regex("\\s"), ""))
            // The cookie from login authenticates /api/me, which answers ivan's login. The value
            // is cut from between ': "' and the next quote.
            assertEquals("ivan", call(HttpMethod.Post, "/api/me", cookieOf(ivan)).content!!.substringAfter(": \"").substringBefore('"'))
            // petr has no payload, so he gets 204, yet the next line shows that he still gets a
            // session cookie.
            assertEquals(HttpStatusCode.NoContent, login("petr").status())
            assertTrue(cookieOf(login("petr")).startsWith("session="))
            assertEquals(HttpStatusCode.BadRequest to null, loginError)
            assertTrue("\"auth.login\"" in login("nobody").content!!)
            // the JsonApiDocument<Nothing?> answer documents data as an object with no fixed properties
            val api = ObjectMapper().readTree(handleRequest(HttpMethod.Get, "/api/openapi.json").response.content)
            // In the JSON pointer ~1 stands for '/', so this reads the data properties of the 200
            // schema at /api/auth/login.
            assertEquals("{}", api.at("/paths/~1api~1auth~1login/post/responses/200/content/application~1json/schema/properties/data/properties").toString())
        }

    @Test
    fun `AuthRouting and InstallAuthLoginHandler log in the same way`() {
        val installed: (NormalOpenAPIRoute) -> Unit = {
            it.route("auth").route("login").method(HttpMethod.Post).apply(InstallAuthRouteBlock(InstallAuthLoginHandler(users)::invoke))
        }
        // AuthRouting answers ivan's payload with 200. The installed handler answers 204 for him
        // despite his payload. Both set a working cookie and refuse a wrong password with 400 and
        // no cookie.
        listOf(AuthRouting(users) to HttpStatusCode.OK, installed to HttpStatusCode.NoContent).forEach { (routes, status) ->
            withTestApplication({ module(routes) }) {
                val ivan = login("ivan")
                assertEquals(status, ivan.status())
                assertEquals(HttpStatusCode.OK, call(HttpMethod.Post, "/api/me", cookieOf(ivan)).status())
                assertEquals(HttpStatusCode.BadRequest to null, loginError)
            }
        }
    }

    @Test
    fun `sessions fail without a cookie, with a tampered one or for a user that is gone, and end at logout`() =
        withTestApplication({ module(AuthRoutes(users)) }) {
            val ivan = cookieOf(login("ivan"))
            val petr = cookieOf(login("petr"))
            // petr's cookie now names a user that Users no longer finds.
            users.all.removeIf { it.login == "petr" }
            // Ktor clears only a session that it could read: here the one of the user that is gone
            listOf(null to null, ivan.dropLast(1) + (if (ivan.last() == '0') '1' else '0') to null, petr to "session=;").forEach { (cookie, cleared) ->
                val response = call(HttpMethod.Post, "/api/me", cookie)
                // The three cases are no cookie, ivan's cookie with its last character changed (to
                // '1' if it was '0', else to '0'), and petr's cookie. All are refused with 401 and
                // the auth.session.challenge error.
                assertEquals(HttpStatusCode.Unauthorized, response.status())
                assertTrue("\"auth.session.challenge\"" in response.content!!)
                // Only petr's case clears the cookie. Its Set-Cookie begins "session=;", and
                // cutting at the first space drops the attributes.
                assertEquals(cleared, response.headers[HttpHeaders.SetCookie]?.substringBefore(' '))
            }
            listOf("/api/auth/logout", "/api/x/logout").forEach { path ->
                val session = cookieOf(login("ivan"))
                val logout = call(HttpMethod.Post, path, session)
                assertEquals(HttpStatusCode.NoContent to "", logout.status() to logout.content.orEmpty())
                assertTrue(logout.headers[HttpHeaders.SetCookie]!!.startsWith("session=;"))
                // The old cookie is sent again after logout, so the 401 shows that the session is
                // gone on the server, not just that the cookie was cleared.
                assertEquals(HttpStatusCode.Unauthorized, call(HttpMethod.Post, "/api/me", session).status())
            }
        }

    @Test
    fun `permissions let through a user holding one by name and refuse others with 403`() =
        withTestApplication({ module(AuthRoutes(users)) }) {
            val ivan = cookieOf(login("ivan"))
            val petr = cookieOf(login("petr"))
            // ivan passes although his permission is not the Admin object, because only its name,
            // admin, matches.
            assertEquals(HttpStatusCode.OK, call(HttpMethod.Post, "/api/admin", ivan).status())
            assertEquals("ok", call(HttpMethod.Get, "/api/plain", ivan).content)
            listOf(call(HttpMethod.Post, "/api/admin", petr), call(HttpMethod.Get, "/api/plain", petr)).forEach {
                assertEquals(HttpStatusCode.Forbidden, it.status())
                // The message names the permission's title. In the raw JSON its quotes are
                // escaped, hence the backslashes.
                assertTrue("\"auth.rbac\"" in it.content!! && "Недостаточно прав для \\\"Администрирование\\\"" in it.content!!, it.content)
            }
        }
}
