/*
 * Supplies an empty Ktor route block: invoking it adds nothing to the given route.
 */
package ru.zensania.lib.ktor_auth

import io.ktor.routing.Route

internal object AuthenticatedRouteBlock : (Route) -> Unit {
  override fun invoke(route: Route) {
  }
}
