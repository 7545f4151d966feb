/*
 * Route selector whose evaluation always succeeds with constant quality, creating a child route
 * that adds no path matching of its own.
 */
package ru.zensania.lib.ktor_auth.rbac

import io.ktor.routing.RouteSelector
import io.ktor.routing.RouteSelectorEvaluation
import io.ktor.routing.RoutingResolveContext

class AuthorisedRouteSelector : RouteSelector(RouteSelectorEvaluation.qualityConstant) {
    override fun evaluate(context: RoutingResolveContext, segmentIndex: Int): RouteSelectorEvaluation {
        return RouteSelectorEvaluation.Constant
    }
}
