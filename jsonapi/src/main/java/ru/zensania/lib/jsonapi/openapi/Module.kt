/*
 * Installs the OpenAPIGen plugin with title, version, a single server entry and
 * CustomSchemaProvider, without Swagger UI. When serveSpec is true, it also mounts routes under
 * api that serve the generated spec as JSON and a static docs page. The plugin instance is
 * returned in both cases so callers can register documented routes on it.
 */
package ru.zensania.lib.jsonapi.openapi

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.papsign.ktor.openapigen.OpenAPIGen
import io.ktor.application.Application
import io.ktor.application.call
import io.ktor.application.install
import io.ktor.http.ContentType
import io.ktor.http.content.resources
import io.ktor.http.content.static
import io.ktor.response.respondRedirect
import io.ktor.response.respondText
import io.ktor.routing.get
import io.ktor.routing.route
import io.ktor.routing.routing
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.zensania.lib.jackson.flexibleTime

@ExperimentalStdlibApi
fun Application.installOpenApi(
    url: String,
    title: String = "OpenAPI",
    description: String = "OpenAPI",
    version: String = "0.0.0",
    serveSpec: Boolean = true
): OpenAPIGen {
    val openAPIGen = install(OpenAPIGen) {
        info {
            this.title = title
            this.version = version
        }
        server(url) {
            this.description = description
        }
        this.serveSwaggerUi = false
        this.addModules(CustomSchemaProvider)
    }

    // When serveSpec is false the plugin stays installed and is still returned; only the routes
    // are skipped.
    if (!serveSpec) {
        return openAPIGen
    }

    routing {
        route("api") {
            get("openapi.json") {
                // A fresh mapper is configured on every request; NON_NULL drops null fields from
                // the spec JSON.
                val mapper = jacksonObjectMapper()
                mapper.flexibleTime()
                mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL)
                call.respondText(ContentType.Application.Json) {
                    // Serialization of openAPIGen.api runs on Dispatchers.IO, off the request's
                    // dispatcher.
                    withContext(Dispatchers.IO) {
                        mapper.writeValueAsString(openAPIGen.api)
                    }
                }
            }

            route("api-docs") {
                get {
                    // The relative target turns api/api-docs into api/api-docs/index.html. It is a
                    // permanent redirect, so browsers may cache it.
                    call.respondRedirect("api-docs/index.html", permanent = true)
                }

                static {
                    // Files from the rapidoc classpath folder are served below api/api-docs.
                    resources("rapidoc")
                }
            }
        }


    }
    return openAPIGen
}
