/*
 * Converts Ktor call bodies to and from Kotlin objects with one ObjectMapper: outgoing values are
 * written into an output stream in a charset chosen for the call, and incoming byte channels are
 * parsed into the requested type through KTypeRefAdapter. Both directions move onto the IO
 * dispatcher.
 */
package ru.zensania.lib.jackson

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import io.ktor.application.ApplicationCall
import io.ktor.application.call
import io.ktor.features.ContentConverter
import io.ktor.features.suitableCharset
import io.ktor.http.ContentType
import io.ktor.http.content.OutputStreamContent
import io.ktor.http.withCharset
import io.ktor.request.ApplicationReceiveRequest
import io.ktor.request.contentCharset
import io.ktor.util.KtorExperimentalAPI
import io.ktor.util.pipeline.PipelineContext
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.jvm.javaio.toInputStream
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class JacksonConverter(
    private val objectMapper: ObjectMapper = jacksonObjectMapper()
) : ContentConverter {

    override suspend fun convertForSend(context: PipelineContext<Any, ApplicationCall>, contentType: ContentType, value: Any): Any? {
        return withContext(Dispatchers.IO) {
            // Ktor picks the charset from the request's Accept-Charset, falling back to UTF-8.
            val charset = context.call.suitableCharset()

            OutputStreamContent(
                {
                    // For UTF-8, Jackson's own encoding, bytes go straight to the stream; any
                    // other charset passes through a writer so the text comes out encoded in it.
                    if (charset == Charsets.UTF_8)
                        objectMapper.writeValue(this, value)
                    else
                        objectMapper.writeValue(writer(charset), value)
                },
                contentType.withCharset(charset)
            )
        }
    }

    @KtorExperimentalAPI
    override suspend fun convertForReceive(context: PipelineContext<ApplicationReceiveRequest, ApplicationCall>): Any? {
        val request = context.subject
        // A body that is not a byte channel is left to other converters by returning null.
        val channel = request.value as? ByteReadChannel ?: return null

        return withContext(Dispatchers.IO) {
            // Without a charset in Content-Type the body is decoded as UTF-8.
            val reader = channel.toInputStream().reader(context.call.request.contentCharset() ?: Charsets.UTF_8)
            // The adapter keeps generic arguments, so List<Foo> is read as Foo elements rather
            // than maps.
            objectMapper.readValue(reader, KTypeRefAdapter(request.typeInfo))
        }
    }
}
