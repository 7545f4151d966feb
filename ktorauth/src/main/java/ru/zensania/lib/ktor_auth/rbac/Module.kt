/*
 * Adds permission-guarded route builders for plain Ktor routes and for OpenAPI routes, and
 * installs the role check that decides access. Each builder creates an always-matching child
 * route, gives its permission set to the installed RoleAuthorization feature, and then runs the
 * caller's build block on that child. Call installRoleAuthorization first, or the feature lookup
 * inside the builders fails.
 */
package ru.zensania.lib.ktor_auth.rbac

import arrow.core.Either

import com.papsign.ktor.openapigen.route.path.normal.NormalOpenAPIRoute

import io.ktor.application.Application
import io.ktor.application.feature
import io.ktor.application.install
import io.ktor.request.uri
import io.ktor.routing.Route
import io.ktor.routing.application
import io.ktor.util.KtorExperimentalAPI

import ru.zensania.lib.ktor_auth.user

/**
 * Set permissions for this path
 *
 * @param roles permissions required for this path
 * @param build route builder
 * @return route
 */
@KtorExperimentalAPI
fun Route.permissions(roles: Array<PermissionBase>, build: Route.() -> Unit): Route {
    // Routes built in the block sit under this child, so the interception registered next covers
    // all of them.
    val authorisedRoute = createChild(AuthorisedRouteSelector())
    // Converting to a set drops duplicate permissions from the array.
    application.feature(RoleAuthorization.Feature).interceptPipeline(authorisedRoute, roles = roles.toSet())
    return authorisedRoute.apply(build)
}

/**
 * Set permissions for this path
 *
 * @param roles permissions required for this path
 * @param build route builder
 * @return route
 */
@KtorExperimentalAPI
fun NormalOpenAPIRoute.permissions(roles: Array<PermissionBase>, build: NormalOpenAPIRoute.() -> Unit): NormalOpenAPIRoute {
    val authorisedRoute = ktorRoute.createChild(AuthorisedRouteSelector())
    ktorRoute.application.feature(RoleAuthorization.Feature).interceptPipeline(authorisedRoute, roles = roles.toSet())
    // The build block still gets the OpenAPI builder API, now rooted at the guarded child.
    return NormalOpenAPIRoute(
        authorisedRoute,
        provider.child()
    ).apply(build)
}

fun Application.installRoleAuthorization(): Unit {
    install(RoleAuthorization.Feature) {
        // An empty permission set leaves the route open to every user.
        validate { routePermissions ->
            if (routePermissions.isEmpty()) {
                return@validate Either.right(Unit)
            }
            // Matching is by name, and one shared permission is enough: a route needing {ADMIN,
            // EDITOR} admits a user holding only EDITOR.
            val allowed = user.permissions.any { userPerm ->
                routePermissions.any { it.name == userPerm.name }
            }
            RoleAuthorization.Feature.roleLogger.debug("uri ${request.uri} routePermissions $routePermissions userPermissions ${user.permissions} allowed $allowed\"")
            if(allowed) {
                Either.right(Unit)
            }
            else {
                // The denial message lists the title of every required permission, separated by
                // commas.
                Either.left("Недостаточно прав для \"${ routePermissions.joinToString(", ") { p -> p.title } }\"")
            }
        }
    }
}
