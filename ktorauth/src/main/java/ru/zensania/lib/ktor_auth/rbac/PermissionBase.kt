package ru.zensania.lib.ktor_auth.rbac

/**
 * Checks match on name; title defaults to name and appears in denial messages.
 */
interface PermissionBase {
    val name: String
    val title: String
        get() = name
}
