/*
 * Lets Jackson read a value whose Kotlin type is only known at runtime.
 */
package ru.zensania.lib.jackson

import com.fasterxml.jackson.core.type.TypeReference
import java.lang.reflect.Type
import kotlin.reflect.KType

class KTypeRefAdapter(private val kType: KType) : TypeReference<Any>() {

    override fun getType(): Type = kType.toJavaType()
}
