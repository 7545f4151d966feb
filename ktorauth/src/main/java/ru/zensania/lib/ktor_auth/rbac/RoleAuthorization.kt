/*
 * Adds role-based permission checks to Ktor call pipelines. Installing the feature only stores the
 * check given to validate. interceptPipeline must then be called per pipeline with its required
 * permissions. It runs the check after the authentication challenge phase. A Left result ends the
 * call with a 403 JSON:API error, and a Right lets it continue.
 */
package ru.zensania.lib.ktor_auth.rbac

import arrow.core.Either
import arrow.core.right
import io.ktor.application.ApplicationCall
import io.ktor.application.ApplicationCallPipeline
import io.ktor.application.ApplicationFeature
import io.ktor.auth.Authentication
import io.ktor.http.HttpStatusCode
import io.ktor.response.respond
import io.ktor.util.AttributeKey
import io.ktor.util.KtorExperimentalAPI
import io.ktor.util.pipeline.PipelinePhase
import org.slf4j.LoggerFactory
import ru.zensania.lib.jsonapi.spec.JsonApiDocumentError
import ru.zensania.lib.jsonapi.spec.JsonApiError

class RoleAuthorization(config: Configuration) {
    /**
     * The instance keeps its own copy of the configuration object, but the copy still shares the
     * same provider.
     */
    private var config = config.copy()

    constructor(provider: RoleBasedAuthorizer) : this(Configuration(provider))

    class Configuration(var provider: RoleBasedAuthorizer) {
        internal fun copy(): Configuration = Configuration(provider)
    }

    class RoleBasedAuthorizer {
        /**
         * By default every call is allowed, so a feature installed without calling validate
         * enforces nothing.
         */
        internal var authorizationFunction: suspend ApplicationCall.(Set<PermissionBase>) -> Either<String, Unit> = { Unit.right() }

        /**
         * Sets the function that checks whether the call is allowed for the given permissions.
         */
        fun validate(body: suspend ApplicationCall.(Set<PermissionBase>) -> Either<String, Unit>) {
            authorizationFunction = body
        }
    }

    @KtorExperimentalAPI
    fun interceptPipeline(pipeline: ApplicationCallPipeline, roles: Set<PermissionBase>) {
        // The challenge phase must be present in the pipeline before insertPhaseAfter can place
        // the authorization phase relative to it.
        pipeline.addPhase(Authentication.ChallengePhase)
        pipeline.insertPhaseAfter(Authentication.ChallengePhase, authorizationPhase)
        pipeline.intercept(authorizationPhase) {
            val call = context

            // The same permission set passed to interceptPipeline is handed to the check for every
            // call through this pipeline.
            val result = config.provider.authorizationFunction(call, roles)

            when (result) {
                is Either.Right -> {
                    return@intercept
                }
                is Either.Left -> {
                    val reason = result.a
                    roleLogger.debug("Responding unauthorized because of error: $reason")
                    val error = JsonApiError(
                        status = HttpStatusCode.Forbidden,
                        code = "auth.rbac",
                        title = "Доступ запрещен",
                        detail = reason.ifEmpty { null }
                    )
                    // The response status is taken from the error, which is set to Forbidden here.
                    call.respond(error.status ?: HttpStatusCode.BadRequest, JsonApiDocumentError(listOf(error)))
                }
            }

            // Only a rejected call reaches here, since Right returns earlier. finish stops later
            // interceptors from handling a call that has already been answered.
            finish()
        }
    }

    companion object Feature : ApplicationFeature<ApplicationCallPipeline, RoleBasedAuthorizer, RoleAuthorization> {
        internal val roleLogger = LoggerFactory.getLogger(RoleAuthorization::class.java)
        private val authorizationPhase = PipelinePhase("authorization")
        override val key = AttributeKey<RoleAuthorization>("RoleAuthorization")

        @KtorExperimentalAPI
        override fun install(pipeline: ApplicationCallPipeline, configure: RoleBasedAuthorizer.() -> Unit): RoleAuthorization {
            // No interceptors are added here, so nothing is checked until interceptPipeline is
            // called.
            val configuration = RoleBasedAuthorizer().apply(configure)

            return RoleAuthorization(configuration)
        }
    }
}
