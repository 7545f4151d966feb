package ru.zensania.lib.ktor_auth

import kotlinx.serialization.Serializable

/**
 * email and email_verified default to null when absent; sub and name are required.
 */
@Serializable
data class OAuthPayload(
    val sub: String,
    val name: String,
    val email: String? = null,
    val email_verified: Boolean? = null,
)

/**
 * Microsoft's user info also gives the given and family names; only sub and name are required.
 */
@Serializable
data class MicrosoftOAuthPayload(
    val sub: String,
    val name: String,
    val email: String? = null,
    val given_name: String? = null,
    val family_name: String? = null,
)
