package ru.zensania.lib.ktor_auth

import io.ktor.sessions.CookieConfiguration

internal object SessionCookieConfig : (CookieConfiguration) -> Unit {
    /**
     * Empty body, so Ktor's cookie defaults stay unchanged.
     */
    override fun invoke(cookieConfiguration: CookieConfiguration) {
    }
}
