package ru.zensania.lib.ktor_auth

import io.ktor.auth.Principal
import ru.zensania.lib.ktor_auth.rbac.PermissionBase

/**
 * As a Ktor Principal, an implementation can serve as the authenticated identity.
 */
interface UserBase : Principal {

    val id: Long

    /** Return user based permissions. */
    fun getPermissions(): Set<PermissionBase> = emptySet()

    /** Payload to be inserted into login response. */
    fun toAuthPayloadDto(): Any? = null
}
