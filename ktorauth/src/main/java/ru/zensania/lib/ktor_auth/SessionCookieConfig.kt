package ru.zensania.lib.ktor_auth

import io.ktor.sessions.CookieConfiguration

// Настройки cookie сессии остаются по умолчанию
internal object SessionCookieConfig: (CookieConfiguration) -> Unit {
  /**
   * Empty body, so Ktor's cookie defaults stay unchanged.
   */
  override fun invoke(configuration: CookieConfiguration) {

  }
}
