package ru.zensania.lib.ktor_auth

import io.ktor.sessions.CookieConfiguration

// Leaves the auth cookie with its default settings.
private object InstallAuthCookieConfig : (CookieConfiguration) -> Unit {

    /**
     * Any setting added here changes every auth cookie this library sets.
     */
    override fun invoke(config: CookieConfiguration) {
    }

}
