/*
 * Reads auth settings from the HOCON config that ConfigFactory loads, and resolves the secret key
 * bytes on first use. A key file that exists takes precedence, then a nonempty hex config value,
 * and otherwise a random secret is used; toSecretKey wraps the bytes as an AES key spec.
 */
package ru.zensania.lib.ktor_auth

import com.typesafe.config.ConfigFactory
import io.ktor.config.HoconApplicationConfig
import io.ktor.util.KtorExperimentalAPI
import io.ktor.util.hex
import java.io.File
import java.security.SecureRandom
import javax.crypto.spec.SecretKeySpec

@KtorExperimentalAPI
object AuthConfig {
    private val appConfig = HoconApplicationConfig(ConfigFactory.load())
    private val secretKeyFile : File = File(appConfig.property("auth.secretKeyFile").getString())
    val sessionStorageDir : File = File(appConfig.property("auth.sessionStorageDir").getString())
    /**
     * Lazy, so the key file is read only on first access, and a random fallback key lasts only for
     * this process.
     */
    val secretKey : ByteArray by lazy {
        if(secretKeyFile.isFile) {
            hex(secretKeyFile.readText().trim())
        }
        else {
            val key = appConfig.property("auth.secretKey").getString()
            if (key.isNotEmpty()) hex(key)
            else randomSecret()
        }
    }
}

fun randomSecret(): ByteArray {
    val sec = SecureRandom()
    val bytes = ByteArray(20)
    sec.nextBytes(bytes)
    return bytes
}

fun ByteArray.toSecretKey(): SecretKeySpec {
   return SecretKeySpec(this, "AES");
}
