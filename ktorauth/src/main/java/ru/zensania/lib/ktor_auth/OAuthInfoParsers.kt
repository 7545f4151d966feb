package ru.zensania.lib.ktor_auth

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Unknown keys are ignored, so provider responses carrying extra fields still decode into the
 * payload classes.
 */
private val json = Json { ignoreUnknownKeys = true }

/**
 * Convert oauth service information json to [OAuthUserInfo] object.
 */
fun userInfoParser(info: String, provider: String): OAuthUserInfo {
    // The match is exact and case-sensitive. Only this branch keeps given and family names, and it
    // passes email through without an email_verified check.
    if (provider == "microsoft") {
        // Parse resource info from microsoft response with json
        val data = json.decodeFromString<MicrosoftOAuthPayload>(info)
        // Convert result to [OAuthUserInfo] object.
        return OAuthUserInfo(
            id = data.sub,
            name = data.name,
            email = data.email,
            provider = provider,
            givenName = data.given_name,
            familyName = data.family_name
        )
    } else {
        // Parse resource info from provider response with json
        val data = json.decodeFromString<OAuthPayload>(info)
        // Convert result to [OAuthUserInfo] object; email is dropped when explicitly not verified.
        return OAuthUserInfo(
            id = data.sub,
            name = data.name,
            email = if (data.email_verified == null || data.email_verified == true) data.email else null,
            provider = provider
        )
    }
}
