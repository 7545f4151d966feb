/*
 * Permissions are matched by name; the title defaults to the name and is shown in denial messages.
 */
package ru.zensania.lib.ktor_auth.rbac

import ru.zensania.lib.ktor_auth.UserBase

interface PermissionBase {
    val name: String
    val title: String
        get() = name
}

/**
 * The user's permissions.
 */
val UserBase.permissions: Set<PermissionBase> get() = getPermissions()
