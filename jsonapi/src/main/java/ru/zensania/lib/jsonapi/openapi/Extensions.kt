/*
 * Provides Ktor helpers that mount OpenAPI routes under an api prefix and send replies wrapped in
 * JSON:API documents. Success helpers wrap the payload in JsonApiDocument, and error helpers wrap
 * it in JsonApiDocumentError. Each helper sends through the context's responder with the current
 * pipeline.
 */
package ru.zensania.lib.jsonapi.openapi

import com.papsign.ktor.openapigen.route.apiRouting
import com.papsign.ktor.openapigen.route.route
import com.papsign.ktor.openapigen.route.response.OpenAPIPipelineResponseContext
import com.papsign.ktor.openapigen.route.path.normal.NormalOpenAPIRoute

import io.ktor.application.Application
import io.ktor.http.HttpStatusCode
import io.ktor.util.pipeline.ContextDsl

import ru.zensania.lib.jsonapi.spec.JsonApiDocument
import ru.zensania.lib.jsonapi.spec.JsonApiDocumentError
import ru.zensania.lib.jsonapi.spec.JsonApiError

@ContextDsl
fun Application.jsonApiRouting(config: NormalOpenAPIRoute.() -> Unit) {
    this.apiRouting {
        // Every route declared in config sits under the api path segment.
        route("api", config)
    }
}

/**
 * Delegates to the two-argument form with 200 OK.
 */
suspend inline fun <R> OpenAPIPipelineResponseContext<JsonApiDocument<R>>.respondJsonApi(response: R) {
    respondJsonApi(HttpStatusCode.OK, response)
}

suspend inline fun <R> OpenAPIPipelineResponseContext<JsonApiDocument<R>>.respondJsonApi(
    statusCode: HttpStatusCode,
    response: R
) {
    responder.respond(
        statusCode,
        JsonApiDocument<R>(response),
        pipeline
    )
}

/**
 * Sends Unit with status 204, so no JSON:API document wraps the reply.
 */
suspend inline fun OpenAPIPipelineResponseContext<*>.respondJsonApiNoContent() {
    responder.respond(
        HttpStatusCode.NoContent,
        Unit,
        pipeline
    )
}

/**
 * Takes the status from the error itself. If the error's status is null, the reply goes out as 400
 * Bad Request.
 */
suspend inline fun OpenAPIPipelineResponseContext<*>.respondJsonApiError(response: JsonApiError) {
    responder.respond(
        response.status ?: HttpStatusCode.BadRequest,
        JsonApiDocumentError(listOf(response)),
        pipeline
    )
}

/**
 * The given statusCode is used even when the error carries its own status.
 */
suspend inline fun OpenAPIPipelineResponseContext<*>.respondJsonApiError(
    statusCode: HttpStatusCode,
    response: JsonApiError
) {
    responder.respond(
        statusCode,
        JsonApiDocumentError(listOf(response)),
        pipeline
    )
}

/**
 * Sends several errors in one document under a single status. The list is passed unchanged, so an
 * empty list produces an error document with no entries.
 */
suspend inline fun OpenAPIPipelineResponseContext<*>.respondJsonApiError(
    statusCode: HttpStatusCode,
    response: List<JsonApiError>
) {
    responder.respond(
        statusCode,
        JsonApiDocumentError(response),
        pipeline
    )
}
