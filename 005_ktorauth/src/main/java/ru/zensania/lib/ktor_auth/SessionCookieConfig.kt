package ru.zensania.lib.ktor_auth

import io.ktor.sessions.CookieConfiguration

// Настройки cookie сессии остаются по умолчанию
internal object SessionCookieConfig: (CookieConfiguration) -> Unit {
  override fun invoke(configuration: CookieConfiguration) {

  }
}
