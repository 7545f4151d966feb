@file:JvmName("AuthConfigKt")

package ru.zensania.lib.ktor_auth

import java.security.SecureRandom
import javax.crypto.spec.SecretKeySpec

/**
 * Returns fresh 20 bytes on every call; nothing is stored.
 */
fun randomSecret(): ByteArray {
    val sec = SecureRandom()
    val bytes = ByteArray(20)
    sec.nextBytes(bytes)
    return bytes
}

fun ByteArray.toSecretKey(): SecretKeySpec {
   return SecretKeySpec(this, "AES");
}
