package ru.zensania.lib.ktor_auth.rbac

import ru.zensania.lib.ktor_auth.UserBase

/**
 * The user's permissions.
 */
val UserBase.permissions: Set<PermissionBase> get() = getPermissions()
