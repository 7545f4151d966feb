/*
 * One error entry with every field optional; status is written as a plain number through
 * HttpStatusCodeSerializer.
 */
package ru.zensania.lib.jsonapi.spec

import com.fasterxml.jackson.databind.annotation.JsonSerialize
import io.ktor.http.HttpStatusCode

data class JsonApiError(
    val id: String? = null,
    @JsonSerialize(using = HttpStatusCodeSerializer::class)
    val status: HttpStatusCode? = null,
    val code: String? = null,
    val title: String? = null,
    val detail: String? = null)
