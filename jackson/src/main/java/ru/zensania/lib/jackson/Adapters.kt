/*
 * Turns Kotlin KTypes into java.lang.reflect.Types for Java reflection consumers such as Jackson,
 * recursing through each generic argument.
 */
package ru.zensania.lib.jackson

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import kotlin.jvm.javaObjectType
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.KTypeParameter
import kotlin.reflect.KVariance

fun KType.toJavaType(): Type = if (arguments.isNotEmpty()) {
    JavaTypeAdapter(this)
} else {
    // Without arguments a class maps to its boxed Java class, so Int becomes java.lang.Integer,
    // while a type parameter such as T throws.
    when (val classifier = classifier) {
        is KClass<*> -> classifier.javaObjectType
        is KTypeParameter -> error("KType parameter classifier is not supported")
        else -> error("Unsupported type $this")
    }
}

/**
 * The ParameterizedType of a KType with arguments: invariant arguments as their own Java types,
 * star and in/out projections as wildcards.
 */
class JavaTypeAdapter(private val kType: KType) : ParameterizedType {
    override fun getRawType(): Type = (kType.classifier as KClass<*>).java

    override fun getOwnerType(): Type? = null

    /**
     * Invariant arguments recurse through toJavaType, e.g. Map<String, List<Int>> nests a second
     * adapter; any projected or star argument becomes a wildcard.
     */
    override fun getActualTypeArguments(): Array<Type> = kType.arguments.map {
        if (it.variance == KVariance.INVARIANT) it.type!!.toJavaType() else BoundTypeAdapter(it)
    }.toTypedArray()
}
