/*
 * Describes a role by the list of permissions it exposes.
 */
package ru.zensania.lib.ktor_auth.rbac

/**
 * Role entity
 */
interface RoleBase {
    val permissions: List<PermissionBase>
}
