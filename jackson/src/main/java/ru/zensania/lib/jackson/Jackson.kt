/*
 * Plugs a Jackson ObjectMapper into Ktor content negotiation: useJackson builds a mapper with a
 * pretty printer, lets the caller adjust it, then registers a JacksonConverter for the content
 * type; installJackson applies it for JSON with flexibleTime.
 */
package ru.zensania.lib.jackson

import com.fasterxml.jackson.core.util.DefaultIndenter
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import io.ktor.application.Application
import io.ktor.application.install
import io.ktor.features.ContentNegotiation
import io.ktor.http.ContentType

fun ContentNegotiation.Configuration.useJackson(
    contentType: ContentType = ContentType.Application.Json,
    block: ObjectMapper.() -> Unit = {}
) {
    val mapper = jacksonObjectMapper()
    mapper.setDefaultPrettyPrinter(DefaultPrettyPrinter().apply {
        indentArraysWith(DefaultPrettyPrinter.FixedSpaceIndenter.instance)
        // Objects indent two spaces per level on new lines, while arrays stay on one line
        // separated by spaces.
        indentObjectsWith(DefaultIndenter("  ", "\n"))
    })
    // Runs after the printer is set, so the caller's block can replace it.
    mapper.block()
    val converter = JacksonConverter(mapper)
    register(contentType, converter)
}

fun Application.installJackson() {
    install(ContentNegotiation) {
        useJackson() {
            flexibleTime()
        }
    }
}
