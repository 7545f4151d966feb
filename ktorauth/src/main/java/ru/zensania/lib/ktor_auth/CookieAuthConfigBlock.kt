/*
 * Supplies an empty cookie setup block: the given CookieConfiguration keeps whatever settings it
 * already has.
 */
package ru.zensania.lib.ktor_auth

import io.ktor.sessions.CookieConfiguration

object CookieAuthConfigBlock : (CookieConfiguration)-> Unit {
  override fun invoke(config: CookieConfiguration) {
  }
}
