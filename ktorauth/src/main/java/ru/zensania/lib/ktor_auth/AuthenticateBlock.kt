/*
 * Supplies an empty route block: invoking it leaves the given OpenAPI route unchanged.
 */
package ru.zensania.lib.ktor_auth

import com.papsign.ktor.openapigen.route.path.normal.NormalOpenAPIRoute

internal object AuthenticateBlock : (NormalOpenAPIRoute) -> Unit {
  override fun invoke(route: NormalOpenAPIRoute) {
  }
}
