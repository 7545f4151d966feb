/*
 * Ktor ApplicationCall extensions that read request bodies, either plain or wrapped in a
 * JsonApiDocument, and send responses wrapped in JsonApiDocument on success or
 * JsonApiDocumentError on error. Some receive helpers turn failures into null and others let them
 * propagate. Respond helpers set the status before sending the body.
 */
package ru.zensania.lib.jsonapi.spec

import io.ktor.application.ApplicationCall
import io.ktor.application.log
import io.ktor.http.HttpStatusCode
import io.ktor.request.receive
import io.ktor.response.respond
import kotlin.reflect.KClass

suspend inline fun <reified T : Any> ApplicationCall.receiveJsonOrNull(): T? = receiveJsonOrNull(T::class)

/**
 * Any Throwable from receive, not only a conversion error, is logged at debug level and returned
 * as null.
 */
suspend fun <T : Any> ApplicationCall.receiveJsonOrNull(type: KClass<T>): T? = try {
    receive<T>(type)
} catch (cause: Throwable) {
    application.log.debug("Conversion failed: ${cause.message}")
    null
}

/**
 * Failures propagate here, so null means only that the document's data was null.
 */
suspend inline fun <reified T> ApplicationCall.receiveJsonApi(): T? = receive<JsonApiDocument<T>>().data

/**
 * Catches Exception only, and does not log it.
 */
suspend inline fun <reified T> ApplicationCall.receiveJsonApiOrNull(): T? = try {
    receive<JsonApiDocument<T?>>().data
} catch (cause: Exception) {
    null
}

suspend inline fun ApplicationCall.respondJsonApiNoContent() {
    respond(HttpStatusCode.NoContent)
}

/**
 * Return response with body equals to JsonApiDocument with data equals to message.
 */
suspend inline fun ApplicationCall.respondJsonApi(message: Any?) = when (message) {
    is HttpStatusCode -> respondJsonApi(message, "")
    else -> respond(JsonApiDocument(data = message))
}

suspend inline fun ApplicationCall.respondJsonApi(status: HttpStatusCode, message: Any) {
    // A 2xx status such as 201 sends message as data. A status such as 404 sends
    // message.toString() as the code of a single error.
    val body: Any = if (status.value in 200..299) {
        // Success
        JsonApiDocument(data = message)
    } else {
        // Error
        JsonApiDocumentError(errors = listOf(JsonApiError(code = message.toString())))
    }
    // The status is set first because respond is given only the body.
    response.status(status)
    respond(body)
}

suspend inline fun ApplicationCall.respondJsonApiError(message: JsonApiError) {
    val status = message.status ?: HttpStatusCode.BadRequest // BadRequest is default status for error
    response.status(status)
    respond(JsonApiDocumentError(errors = listOf(message)))
}

suspend inline fun ApplicationCall.respondJsonApiError(status: HttpStatusCode, message: JsonApiError) {
    response.status(status)
    respond(JsonApiDocumentError(errors = listOf(message)))
}

suspend inline fun ApplicationCall.respondJsonApiError(status: HttpStatusCode, message: List<JsonApiError>) {
    response.status(status)
    respond(JsonApiDocumentError(errors = message))
}
