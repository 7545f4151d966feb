/*
 * Tests the JSON:API layer in two ways: through OpenAPI routes built with jsonApiRouting, and
 * through the call helpers on ordinary Ktor routes. One module serves both. Under /api sits a
 * tagged items group with one route per kind of answer, and beside it are /call routes that use
 * the receive and respond helpers directly. Tests post JSON, compare the status with the compacted
 * body, and read the generated openapi.json and the RapiDoc page. The serveSpec flag lets one test
 * start the application without the spec and docs.
 */
package ru.zensania.lib.jsonapi

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.papsign.ktor.openapigen.route.info
import com.papsign.ktor.openapigen.route.path.normal.post
import com.papsign.ktor.openapigen.route.route
import com.papsign.ktor.openapigen.route.tag
import io.ktor.application.Application
import io.ktor.application.call
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.response.respond
import io.ktor.routing.post
import io.ktor.routing.routing
import io.ktor.server.testing.TestApplicationEngine
import io.ktor.server.testing.handleRequest
import io.ktor.server.testing.setBody
import io.ktor.server.testing.withTestApplication
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import ru.zensania.lib.jackson.installJackson
import ru.zensania.lib.jsonapi.openapi.ApiTag
import ru.zensania.lib.jsonapi.openapi.StreamDto
import ru.zensania.lib.jsonapi.openapi.installOpenApi
import ru.zensania.lib.jsonapi.openapi.jsonApiRouting
import ru.zensania.lib.jsonapi.openapi.respondJsonApi
import ru.zensania.lib.jsonapi.openapi.respondJsonApiError
import ru.zensania.lib.jsonapi.openapi.respondJsonApiNoContent
import ru.zensania.lib.jsonapi.spec.JsonApiDocument
import ru.zensania.lib.jsonapi.spec.JsonApiDocumentError
import ru.zensania.lib.jsonapi.spec.JsonApiError
import ru.zensania.lib.jsonapi.spec.JsonApiException
import ru.zensania.lib.jsonapi.spec.JsonApiParseException
import ru.zensania.lib.jsonapi.spec.jsonApiError
import ru.zensania.lib.jsonapi.spec.receiveJsonApi
import ru.zensania.lib.jsonapi.spec.receiveJsonApiOrNull
import ru.zensania.lib.jsonapi.spec.receiveJsonOrNull
import ru.zensania.lib.jsonapi.spec.respondJsonApi
import ru.zensania.lib.jsonapi.spec.respondJsonApiError
import ru.zensania.lib.jsonapi.spec.respondJsonApiNoContent

class JsonApiTest {
    data class Sample(val count: Short, val status: HttpStatusCode?)

    /**
     * jsonApiRouting mounts its routes under /api, as the request paths in the tests show.
     */
    private fun Application.module(serveSpec: Boolean = true) {
        installJackson()
        installOpenApi("http://localhost:8080", title = "Test API", version = "1.2.3", serveSpec = serveSpec)
        jsonApiRouting {
            // ApiTag attaches the items tag in the spec to every route below it.
            route("items").tag(ApiTag("items")) {
                // The info summary and the tag end up on this operation in openapi.json.
                route("ok").post<Unit, JsonApiDocument<Sample>, JsonApiDocument<Sample>>(info("Echo")) { _, body -> respondJsonApi(body.data) }
                // With an explicit success status, the value is sent as data.
                route("created").post<Unit, JsonApiDocument<String>, Unit> { _, _ -> respondJsonApi(HttpStatusCode.Created, "made") }
                route("empty").post<Unit, Unit, Unit> { _, _ -> respondJsonApiNoContent() }
                // With no status given, the error document is answered with 400.
                route("error").post<Unit, JsonApiDocumentError, Unit> { _, _ -> respondJsonApiError(JsonApiError(code = "e")) }
                // The response is sent with Conflict, while the error keeps its own NotFound
                // status inside the body.
                route("conflict").post<Unit, JsonApiDocumentError, Unit> { _, _ ->
                    respondJsonApiError(HttpStatusCode.Conflict, JsonApiError(code = "e", status = HttpStatusCode.NotFound))
                }
                route("errors").post<Unit, JsonApiDocumentError, Unit> { _, _ ->
                    respondJsonApiError(HttpStatusCode.Conflict, listOf(JsonApiError(code = "a"), JsonApiError(code = "b")))
                }
                // The responder sends the received StreamDto back, so the request bytes return
                // unchanged.
                route("stream").post<Unit, StreamDto, StreamDto> { _, body -> responder.respond(HttpStatusCode.OK, body, pipeline) }
            }
        }
        routing {
            // Each result is wrapped in a list, so a null result is answered as [null].
            post("/call/json-or-null") { call.respond(listOf(call.receiveJsonOrNull<Sample>())) }
            post("/call/json-api") { call.respond(listOf(call.receiveJsonApi<Sample>())) }
            post("/call/json-api-or-null") { call.respond(listOf(call.receiveJsonApiOrNull<Sample>())) }
            post("/call/ok") { call.respondJsonApi("fine") }
            // With a non-success status, the text becomes the code of an error document, as the
            // test below expects.
            post("/call/status") { call.respondJsonApi(HttpStatusCode.NotFound, "missing") }
            // Given only a status, the answer is a data document whose data is an empty string.
            post("/call/bare-status") { call.respondJsonApi(HttpStatusCode.Accepted) }
            post("/call/error") { call.respondJsonApiError(JsonApiError(code = "e")) }
            post("/call/conflict") { call.respondJsonApiError(HttpStatusCode.Conflict, JsonApiError(code = "e")) }
            post("/call/errors") { call.respondJsonApiError(HttpStatusCode.Conflict, listOf(JsonApiError(code = "a"))) }
            post("/call/empty") { call.respondJsonApiNoContent() }
        }
    }

    /**
     * Every body is sent as application/json, and the body defaults to empty for routes that read
     * none.
     */
    private fun TestApplicationEngine.post(path: String, body: String = "") = handleRequest(HttpMethod.Post, path) {
        addHeader(HttpHeaders.ContentType, "application/json")
        setBody(body)
    }.response

    /**
     * Reparsing removes formatting, so bodies compare equal however they are laid out.
     */
    private fun compact(json: String?) = jacksonObjectMapper().readTree(json).toString()

    @Test
    fun `openapi json describes the application and its routes`() = withTestApplication({ module() }) {
        // The spec is served at /api/openapi.json.
        val api = jacksonObjectMapper().readTree(handleRequest(HttpMethod.Get, "/api/openapi.json").response.content)
        assertEquals("Test API 1.2.3 http://localhost:8080", "${api["info"]["title"].asText()} ${api["info"]["version"].asText()} ${api["servers"][0]["url"].asText()}")
        assertEquals("""[{"name":"items","description":""}]""", api["tags"].toString())
        val echo = api["paths"]["/api/items/ok"]["post"]
        assertEquals("Echo [\"items\"]", "${echo["summary"].asText()} ${echo["tags"]}")
        val sample = echo["requestBody"]["content"]["application/json"]["schema"]["properties"]["data"]["properties"]
        // A non-nullable Short field gets the Short range as its bounds, an example of 1 and
        // nullable false.
        assertEquals("""{"type":"integer","nullable":false,"minimum":-32768,"maximum":32767,"example":1}""", sample["count"].toString())
        // A nullable HttpStatusCode is described as a nullable string with an example, in the
        // request and, below, in the response too.
        assertEquals("string true", "${sample["status"]["type"].asText()} ${sample["status"]["nullable"]}")
        assertTrue(sample["status"].has("example"))
        assertEquals("string", echo["responses"]["200"]["content"]["application/json"]["schema"]["properties"]["data"]["properties"]["status"]["type"].asText())
        // A StreamDto body accepts any media type, in binary format.
        assertEquals("binary", api["paths"]["/api/items/stream"]["post"]["requestBody"]["content"]["*/*"]["schema"]["format"].asText())
    }

    @Test
    fun `the RapiDoc page is served beside the spec, and neither without serveSpec`() {
        withTestApplication({ module() }) {
            handleRequest(HttpMethod.Get, "/api/api-docs").response.let {
                // The bare docs path redirects permanently to a relative index.html.
                assertEquals(HttpStatusCode.MovedPermanently, it.status())
                assertEquals("api-docs/index.html", it.headers[HttpHeaders.Location])
            }
            val page = handleRequest(HttpMethod.Get, "/api/api-docs/index.html").response.content!!
            // Takes the page's first script src and requests it relative to api-docs, so the
            // page's assets must be served as well.
            val script = Regex("src=\"([^\"]+)\"").find(page)!!.groupValues[1]
            // The page points at the spec one level up.
            assertTrue("../openapi.json" in page)
            assertEquals(HttpStatusCode.OK, handleRequest(HttpMethod.Get, "/api/api-docs/$script").response.status())
        }
        withTestApplication({ module(serveSpec = false) }) {
            // With serveSpec off, no route answers either path.
            assertFalse(handleRequest(HttpMethod.Get, "/api/openapi.json").requestHandled)
            assertFalse(handleRequest(HttpMethod.Get, "/api/api-docs/index.html").requestHandled)
        }
    }

    @Test
    fun `json api routes answer their status and document`() = withTestApplication({ module() }) {
        // Every route gets the same body; ok echoes its count of 3, and the missing status reads
        // as null. Errors serialize all five fields, nulls included, and the default error status
        // is 400.
        mapOf(
            "ok" to (HttpStatusCode.OK to """{"data":{"count":3,"status":null}}"""),
            "created" to (HttpStatusCode.Created to """{"data":"made"}"""),
            "error" to (HttpStatusCode.BadRequest to """{"errors":[{"id":null,"status":null,"code":"e","title":null,"detail":null}]}"""),
            "conflict" to (HttpStatusCode.Conflict to """{"errors":[{"id":null,"status":404,"code":"e","title":null,"detail":null}]}"""),
            "errors" to (HttpStatusCode.Conflict to """{"errors":[{"id":null,"status":null,"code":"a","title":null,"detail":null},{"id":null,"status":null,"code":"b","title":null,"detail":null}]}"""),
        ).forEach { (path, expected) ->
            val response = post("/api/items/$path", """{"data": {"count": 3}}""")
            assertEquals(expected, response.status() to compact(response.content), path)
        }
        // An empty answer is 204 with no body.
        assertEquals(HttpStatusCode.NoContent to null, post("/api/items/empty").let { it.status() to it.content })
    }

    @Test
    fun `a StreamDto route gives back the bytes it was sent`() = withTestApplication({ module() }) {
        // Values run from 0 to 299 and toByte wraps past 127, so all 256 byte values appear.
        val bytes = ByteArray(300) { it.toByte() }
        val response = handleRequest(HttpMethod.Post, "/api/items/stream") { setBody(bytes) }.response
        assertEquals(bytes.toList(), response.byteContent!!.toList())
    }

    @Test
    fun `call helpers receive and respond json api documents`() = withTestApplication({ module() }) {
        // A body that fits Sample is read as plain JSON, not wrapped in data; "many" cannot be
        // read as a Short, so the result is null.
        assertEquals("""[{"count":2,"status":null}]""", compact(post("/call/json-or-null", """{"count": 2}""").content))
        assertEquals("[null]", compact(post("/call/json-or-null", """{"count": "many"}""").content))
        // receiveJsonApi reads the data member; a top-level array is not a document, and the
        // exception reaches the test engine.
        assertEquals("""[{"count":2,"status":null}]""", compact(post("/call/json-api", """{"data": {"count": 2}}""").content))
        assertFailsWith<Exception> { post("/call/json-api", "[]") }
        // The OrNull variant turns that same array, and a null data, into null.
        assertEquals("[null]", compact(post("/call/json-api-or-null", "[]").content))
        assertEquals("[null]", compact(post("/call/json-api-or-null", """{"data": null}""").content))
        // The status inside each error body stays null, because these errors set none of their
        // own.
        mapOf(
            "ok" to (HttpStatusCode.OK to """{"data":"fine"}"""),
            "status" to (HttpStatusCode.NotFound to """{"errors":[{"id":null,"status":null,"code":"missing","title":null,"detail":null}]}"""),
            "bare-status" to (HttpStatusCode.Accepted to """{"data":""}"""),
            "error" to (HttpStatusCode.BadRequest to """{"errors":[{"id":null,"status":null,"code":"e","title":null,"detail":null}]}"""),
            "conflict" to (HttpStatusCode.Conflict to """{"errors":[{"id":null,"status":null,"code":"e","title":null,"detail":null}]}"""),
            "errors" to (HttpStatusCode.Conflict to """{"errors":[{"id":null,"status":null,"code":"a","title":null,"detail":null}]}"""),
        ).forEach { (path, expected) ->
            val response = post("/call/$path")
            assertEquals(expected, response.status() to compact(response.content), path)
        }
        // For the empty route, only the 204 status is checked.
        assertEquals(HttpStatusCode.NoContent, post("/call/empty").status())
    }

    @Test
    fun `exceptions carry their error and join title and detail`() {
        // The arguments are taken as detail, status, title and code, in that order, and the call
        // throws instead of returning.
        val thrown = assertFailsWith<JsonApiException> { jsonApiError("нет такого", HttpStatusCode.NotFound, "Не найдено", "missing") }
        assertEquals(JsonApiError(status = HttpStatusCode.NotFound, code = "missing", title = "Не найдено", detail = "нет такого"), thrown.apiError)
        // The message joins title and detail with a colon and no space.
        assertEquals("Не найдено:нет такого", thrown.message)
        assertEquals("Некорретный формат запроса", JsonApiParseException().message)
        // The parse exception's error id is the simple name of its class.
        assertEquals("JsonApiParseException", JsonApiParseException().apiError.id)
        assertEquals("", JsonApiException().message)
    }
}
