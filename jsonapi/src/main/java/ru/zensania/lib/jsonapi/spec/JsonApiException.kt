/*
 * Exception carrying a JsonApiError, built directly or from loose fields.
 */
package ru.zensania.lib.jsonapi.spec

import io.ktor.http.HttpStatusCode

open class JsonApiException(val apiError: JsonApiError) : Exception() {
    constructor(detail: String? = null, id: String? = null, status: HttpStatusCode? = null, code: String? = null, title: String? = null) :
        this(JsonApiError(id = id, status = status, code = code, title = title, detail = detail))

    /**
     * Joins the non-null title and detail with a colon, so title "Bad" and detail "Missing id"
     * give "Bad:Missing id"; both null give an empty string.
     */
    override val message: String get() = listOfNotNull(apiError.title, apiError.detail).joinToString(":")
}
