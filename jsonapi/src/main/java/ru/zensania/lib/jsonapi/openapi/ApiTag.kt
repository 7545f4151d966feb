/*
 * Declares an OpenAPI tag with a name and an optional description, empty by default.
 */
package ru.zensania.lib.jsonapi.openapi

import com.papsign.ktor.openapigen.APITag

data class ApiTag(override val name: String, override val description: String = "") : APITag
