/*
 * Declares user lookup by numeric id or by username and password; both lookups may return null.
 */
package ru.zensania.lib.ktor_auth

interface UserServiceBase {

    fun findById(userId: Long): UserBase?

    fun findByCredentials(username: String, password: String) : UserBase?
}
