/*
 * Wraps an InputStream as a binary body of any content type, usable as both request and response.
 */
package ru.zensania.lib.jsonapi.openapi

import com.papsign.ktor.openapigen.content.type.binary.BinaryRequest
import com.papsign.ktor.openapigen.content.type.binary.BinaryResponse
import java.io.InputStream

@BinaryRequest(contentTypes = ["*/*"])
@BinaryResponse(contentTypes = ["*/*"])
data class StreamDto(val stream: InputStream)
