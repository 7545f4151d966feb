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
