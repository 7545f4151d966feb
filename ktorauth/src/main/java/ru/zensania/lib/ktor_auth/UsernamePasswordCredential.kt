package ru.zensania.lib.ktor_auth

import io.ktor.auth.Credential

/**
 * Username and password pair used as an auth credential
 */
data class UsernamePasswordCredential(val username: String, val password: String): Credential
