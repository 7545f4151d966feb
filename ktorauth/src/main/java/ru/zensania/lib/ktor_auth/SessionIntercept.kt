// validator and challenge are internal to Ktor; this function calls them as SessionAuthenticationProvider would.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ru.zensania.lib.ktor_auth

import io.ktor.application.ApplicationCall
import io.ktor.application.call
import io.ktor.auth.AuthenticationContext
import io.ktor.auth.AuthenticationFailedCause
import io.ktor.auth.SessionAuthenticationProvider
import io.ktor.sessions.get
import io.ktor.sessions.sessions
import io.ktor.util.pipeline.PipelineContext

 internal suspend fun PipelineContext<AuthenticationContext, ApplicationCall>.interceptSessionAuth(
    provider: SessionAuthenticationProvider<AuthCookie>,
    context: AuthenticationContext
) {
    val session = call.sessions.get<AuthCookie>()
    // The validator runs only when a cookie is present. A null result means the session was
    // rejected.
    val principal = session?.let { provider.validator.invoke(call, it) }
    if (principal != null) {
        context.principal(principal)
    } else {
        // A missing cookie gives NoCredentials. A cookie the validator rejected gives
        // InvalidCredentials.
        val cause = if (session == null) AuthenticationFailedCause.NoCredentials else AuthenticationFailedCause.InvalidCredentials
        context.challenge("SessionAuth", cause) {
            // On this branch principal is always null.
            provider.challenge.invoke(this, principal)
            // the challenge counts as handled once a response status has been set
            if (!it.completed && call.response.status() != null) {
                it.complete()
            }
        }
    }
}
