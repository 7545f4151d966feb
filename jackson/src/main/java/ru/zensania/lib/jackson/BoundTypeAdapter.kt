/*
 * Presents a projected Kotlin type argument as a Java wildcard, taking its bounds from the
 * variance.
 */
package ru.zensania.lib.jackson

import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import kotlin.reflect.KTypeProjection
import kotlin.reflect.KVariance

internal class BoundTypeAdapter(val type: KTypeProjection) : WildcardType {
    override fun getLowerBounds(): Array<Type> {
        // Star (null variance) and out projections get an Object lower bound; in String gets lower
        // bound String.
        return if (type.variance == null || type.variance == KVariance.OUT) {
            arrayOf(Any::class.java)
        } else {
            arrayOf(type.type!!.toJavaType())
        }
    }

    override fun getUpperBounds(): Array<Type> {
        // Mirrors the lower bound: out T gives upper bound T, while star and in give Object.
        return if (type.variance == null || type.variance == KVariance.IN) {
            arrayOf(Any::class.java)
        } else {
            arrayOf(type.type!!.toJavaType())
        }
    }
}
