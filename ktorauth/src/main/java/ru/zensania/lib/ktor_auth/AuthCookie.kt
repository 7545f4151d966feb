/*
 * Cookie payload that carries only the id that CookieBase requires.
 */
package ru.zensania.lib.ktor_auth

data class AuthCookie(override val id: Long) : CookieBase
