/*
 * Jackson serializer that writes a Ktor HttpStatusCode as its bare integer value, not as an
 * object.
 */
package ru.zensania.lib.jsonapi.spec

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import io.ktor.http.HttpStatusCode

class HttpStatusCodeSerializer: JsonSerializer<HttpStatusCode>() {
    override fun serialize(code: HttpStatusCode, jsonGenerator: JsonGenerator, serializerProvider: SerializerProvider?) {
        // Only the numeric value is written and the description is dropped, so
        // HttpStatusCode.NotFound becomes 404.
        jsonGenerator.writeObject(code.value)
    }
}
