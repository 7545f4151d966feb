/*
 * Parse failure carrying a fixed error id and detail, with no status.
 */
package ru.zensania.lib.jsonapi.spec

class JsonApiParseException :
    JsonApiException(JsonApiError(id = "JsonApiParseException", detail = "Некорретный формат запроса"))
