/*
 * Runs an example Ktor server that stores login sessions in PostgreSQL and guards JSON:API routes
 * by session and permission. The module first connects the database and creates the session table.
 * It then installs JSON, OpenAPI, signed session cookies, session authentication backed by
 * ExampleUserService and role authorization, and builds the routes last. Every authenticated route
 * gets the user that ExampleUserService.findById returns for the session id, so /me can cast it to
 * ExampleUser.
 */
package ru.zensania.lib.example

import com.papsign.ktor.openapigen.route.method
import com.papsign.ktor.openapigen.route.route
import io.ktor.application.Application
import io.ktor.application.call
import io.ktor.application.install
import io.ktor.auth.Authentication
import io.ktor.http.HttpMethod
import io.ktor.sessions.Sessions
import org.jetbrains.exposed.sql.Database
import org.jetbrains.exposed.sql.SchemaUtils
import org.jetbrains.exposed.sql.transactions.transaction
import ru.zensania.lib.jackson.installJackson
import ru.zensania.lib.jsonapi.openapi.installOpenApi
import ru.zensania.lib.jsonapi.openapi.jsonApiRouting
import ru.zensania.lib.jsonapi.openapi.respondJsonApi
import ru.zensania.lib.jsonapi.spec.JsonApiDocument
import ru.zensania.lib.ktor_auth.AuthConfig
import ru.zensania.lib.ktor_auth.AuthCookie
import ru.zensania.lib.ktor_auth.AuthRoutes
import ru.zensania.lib.ktor_auth.PostgresqlSessionStorage
import ru.zensania.lib.ktor_auth.UserBase
import ru.zensania.lib.ktor_auth.UserServiceBase
import ru.zensania.lib.ktor_auth.UserSessionTable
import ru.zensania.lib.ktor_auth.authenticate
import ru.zensania.lib.ktor_auth.configureAuthCookie
import ru.zensania.lib.ktor_auth.configureSessionAuth
import ru.zensania.lib.ktor_auth.rbac.PermissionBase
import ru.zensania.lib.ktor_auth.rbac.installRoleAuthorization
import ru.zensania.lib.ktor_auth.rbac.permissions
import ru.zensania.lib.ktor_auth.toSecretKey
import ru.zensania.lib.ktor_auth.user

/**
 * Only admin holds this permission, and it gates the users route.
 */
object ViewUsers : PermissionBase {
    override val name = "users.view"
    override val title = "Просмотр пользователей"
}

/**
 * getPermissions returns grants as given, and toAuthPayloadDto hands out only the name.
 */
data class ExampleUser(override val id: Long, val name: String, val password: String, val grants: Set<PermissionBase>) : UserBase {
    override fun getPermissions() = grants
    override fun toAuthPayloadDto() = name
}

/** Two users held in memory: admin holds ViewUsers, guest does not. */
object ExampleUserService : UserServiceBase {
    val users = listOf(ExampleUser(1, "admin", "admin", setOf(ViewUsers)), ExampleUser(2, "guest", "guest", emptySet()))

    /**
     * Returns null for an unknown id; session authentication then fails and answers with the
     * session challenge.
     */
    override fun findById(userId: Long) = users.find { it.id == userId }

    override fun findByCredentials(username: String, password: String) = users.find { it.name == username && it.password == password }
}

/**
 * permissions holds the names of the granted permissions, not their titles.
 */
data class CurrentUser(val id: Long, val name: String, val permissions: List<String>)

fun Application.module() {
    val config = environment.config
    Database.connect(
        config.property("database.url").getString(),
        user = config.property("database.user").getString(),
        password = config.property("database.password").getString()
    )
    val sessionTable = UserSessionTable()
    /**
     * Creates the table that sessions are kept in, inside a transaction on the database connected
     * above.
     */
    transaction { SchemaUtils.create(sessionTable) }

    installJackson()
    installOpenApi(config.property("example.url").getString(), title = "Example")
    install(Sessions) {
        // The cookie is named session; PostgresqlSessionStorage keeps session data in
        // sessionTable, and the cookie contents are signed with AuthConfig.secretKey.
        configureAuthCookie<AuthCookie>("session", PostgresqlSessionStorage(sessionTable), AuthConfig.secretKey.toSecretKey())
    }
    install(Authentication) { configureSessionAuth<AuthCookie>(ExampleUserService) }
    installRoleAuthorization()

    jsonApiRouting {
        AuthRoutes(ExampleUserService)(this)
        // null selects the unnamed authentication provider, which is the one configureSessionAuth
        // registers under its default name.
        authenticate(null) {
            // The principal is the ExampleUser returned by ExampleUserService.findById, so the
            // cast holds while that service validates the sessions.
            route("me").method(HttpMethod.Get).handle<Unit, JsonApiDocument<CurrentUser>, Unit> { _, _ ->
                val user = pipeline.call.user as ExampleUser
                respondJsonApi(CurrentUser(user.id, user.name, user.grants.map { it.name }))
            }
            // Wraps the route in the permission check for ViewUsers; of the two users, only admin
            // holds it.
            permissions(arrayOf(ViewUsers)) {
                route("users").method(HttpMethod.Get).handle<Unit, JsonApiDocument<List<String>>, Unit> { _, _ ->
                    respondJsonApi(ExampleUserService.users.map { it.name })
                }
            }
        }
    }
}
