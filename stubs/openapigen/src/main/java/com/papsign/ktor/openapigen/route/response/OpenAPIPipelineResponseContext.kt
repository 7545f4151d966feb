// Stand-in for ktor-openapi-generator (com.papsign.ktor.openapigen): what a handler answers through.
package com.papsign.ktor.openapigen.route.response

import com.papsign.ktor.openapigen.content.type.binary.BinaryResponse
import io.ktor.application.ApplicationCall
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.response.respond
import io.ktor.response.respondOutputStream
import io.ktor.util.pipeline.PipelineContext
import java.io.InputStream
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.memberProperties

/** R is the response type that the route declares. */
class OpenAPIPipelineResponseContext<R>(
    val pipeline: PipelineContext<Unit, ApplicationCall>,
    val responder: Responder = Responder
)

object Responder {
    /** Unit answers the bare status; a @BinaryResponse value sends its stream; any other goes through content negotiation. */
    suspend fun respond(statusCode: HttpStatusCode, response: Any, pipeline: PipelineContext<Unit, ApplicationCall>) {
        val call = pipeline.context
        val binary = response::class.findAnnotation<BinaryResponse>()
        when {
            response == Unit -> call.respond(statusCode)
            binary != null -> {
                val stream = response::class.memberProperties.map { it.getter.call(response) }.filterIsInstance<InputStream>().first()
                val type = binary.contentTypes.first().takeUnless { '*' in it }?.let(ContentType::parse) ?: ContentType.Application.OctetStream
                call.respondOutputStream(type, statusCode) { stream.use { it.copyTo(this) } }
            }
            else -> call.respond(statusCode, response)
        }
    }
}
