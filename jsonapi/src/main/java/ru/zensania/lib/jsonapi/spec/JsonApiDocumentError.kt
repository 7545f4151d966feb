/*
 * Error response body holding a list of errors.
 */
package ru.zensania.lib.jsonapi.spec

data class JsonApiDocumentError(val errors: List<JsonApiError>)
