package ru.zensania.lib.ktor_auth

/**
 * Session cookie that names the logged-in user by id.
 */
interface CookieBase {
    val id: Long
}
