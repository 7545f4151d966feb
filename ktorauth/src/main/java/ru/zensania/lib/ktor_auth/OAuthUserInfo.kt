package ru.zensania.lib.ktor_auth

/**
 * Standard OAuth user info object.
 */
data class OAuthUserInfo(
        val id: String,
        val name: String,
        val email: String?,
        val provider: String,
        val givenName: String? = null,
        val familyName: String? = null,
)
