package ru.zensania.lib.jsonapi.spec

import io.ktor.http.HttpStatusCode

/**
 * Throws a [JsonApiException].
 *
 * Example usage:
 *    null ?: jsonApiError("The item you requested could not be found")
 */
@Suppress("unused")
fun jsonApiError(
            detail: String,
            status: HttpStatusCode? = null,
            title: String? = null,
            code: String? = null,
            id: String? = null): Nothing = throw JsonApiException(detail, id, status, code, title)
