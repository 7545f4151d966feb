package ru.zensania.lib.jackson

import java.lang.reflect.Type
import kotlin.jvm.javaObjectType
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.KTypeParameter

/**
 * Types with arguments go through JavaTypeAdapter; bare classes use boxed javaObjectType, e.g. Int
 * becomes Integer.
 */
fun KType.toJavaType(): Type = if (arguments.isNotEmpty()) {
    JavaTypeAdapter(this)
} else {
    when (val classifier = classifier) {
        is KClass<*> -> classifier.javaObjectType
        is KTypeParameter -> error("KType parameter classifier is not supported")
        else -> error("Unsupported type $this")
    }
}
