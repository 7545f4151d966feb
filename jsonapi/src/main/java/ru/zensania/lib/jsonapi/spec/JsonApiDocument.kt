/*
 * Wraps any payload under a single top-level data field.
 */
package ru.zensania.lib.jsonapi.spec

data class JsonApiDocument<T>(val data: T)
