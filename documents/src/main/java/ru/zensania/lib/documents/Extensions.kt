package ru.zensania.lib.documents

import kotlin.reflect.KClass
import kotlin.reflect.full.memberProperties

// Uses the runtime class so values typed only as Any still expose their properties
@Suppress("UNCHECKED_CAST")
inline fun <reified T : Any> T.asMap(): Map<String, Any?> =
    (this::class as KClass<T>).memberProperties.associateBy { it.name }.keys.associateWith {
        (this::class as KClass<T>).memberProperties
            .associateBy { it.name }[it]
            ?.get(this)
    }.filterValues { it != null }
