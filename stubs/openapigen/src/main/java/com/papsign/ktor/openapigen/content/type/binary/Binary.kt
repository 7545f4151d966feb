// Stand-in for ktor-openapi-generator (com.papsign.ktor.openapigen): marks for bodies sent as raw streams.
package com.papsign.ktor.openapigen.content.type.binary

/** The request body is the raw request stream, handed to the class's constructor. */
@Target(AnnotationTarget.CLASS)
annotation class BinaryRequest(val contentTypes: Array<String>)

/** The response is the class's InputStream property, sent as it is. */
@Target(AnnotationTarget.CLASS)
annotation class BinaryResponse(val contentTypes: Array<String>)
