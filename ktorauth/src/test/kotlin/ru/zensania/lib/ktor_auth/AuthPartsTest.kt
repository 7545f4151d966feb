/*
 * Tests three parts of the auth library without an HTTP server: the Postgres session storage, the
 * secret key that AuthConfig resolves, and the OAuth user info parser. The storage test runs
 * against the table that connectTestDatabase recreates. AuthConfig fixes its key once the object
 * is initialised, so each key case loads AuthConfig afresh in its own class loader. The system
 * properties set for one case are cleared before the next.
 */
package ru.zensania.lib.ktor_auth

import com.typesafe.config.ConfigFactory
import io.ktor.util.hex
import io.ktor.util.toByteArray
import io.ktor.utils.io.writeStringUtf8
import java.io.File
import java.net.URLClassLoader
import java.time.Duration
import java.time.LocalDateTime
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlinx.coroutines.runBlocking
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.update

class AuthPartsTest {
    @Test
    fun `session storage writes, reads, updates, drops a session older than ttl and invalidates`() = runBlocking<Unit> {
        connectTestDatabase()
        val storage = PostgresqlSessionStorage(sessionTable)
        // The same id is written twice, so the second write has to replace the first value.
        val id = "0123456789abcdef0123456789abcdef"
        suspend fun read() = storage.read(id) { it.toByteArray().decodeToString() }
        // close(null) ends the channel normally, marking the end of the written data.
        storage.write(id) { it.writeStringUtf8("первая"); it.close(null) }
        assertEquals("первая", read())
        storage.write(id) { it.writeStringUtf8("вторая"); it.close(null) }
        assertEquals("вторая", read())
        // with a ttl, a session last modified longer ago is gone; without one, it stays
        transaction { sessionTable.update { it[lastModified] = LocalDateTime.now().minusDays(2) } }
        // A one-day ttl against a row last modified two days ago makes read throw, as for an id
        // that was never written.
        assertFailsWith<NoSuchElementException> { PostgresqlSessionStorage(sessionTable, Duration.ofDays(1)).read(id) { it } }
        // The storage without a ttl still reads the row, so the ttl filters rows on read and
        // leaves them in place.
        assertEquals("вторая", read())
        storage.invalidate(id)
        assertFailsWith<NoSuchElementException> { read() }
    }

    /** AuthConfig as a fresh process would resolve it, under the given system properties. */
    private fun secretKey(vararg properties: Pair<String, String>): ByteArray {
        properties.forEach { (key, value) -> System.setProperty(key, value) }
        try {
            // Typesafe Config caches the system properties it has read, so the cache is dropped to
            // let the next load see the ones just set.
            ConfigFactory.invalidateCaches()
            // Only AuthConfig and classes whose names extend its name are loaded child-first, anew
            // from the same code source, so the object's initialiser runs again. All other classes
            // come from the parent and stay shared.
            val loader = object : URLClassLoader(arrayOf(AuthConfig::class.java.protectionDomain.codeSource.location), javaClass.classLoader) {
                override fun loadClass(name: String, resolve: Boolean): Class<*> =
                    if (name.startsWith(AuthConfig::class.java.name)) findLoadedClass(name) ?: findClass(name) else super.loadClass(name, resolve)
            }
            val config = loader.loadClass(AuthConfig::class.java.name)
            // A Kotlin object keeps its instance in the static INSTANCE field. The key is read by
            // reflection because this class is not the AuthConfig that the test code links
            // against.
            return config.getMethod("getSecretKey").invoke(config.getField("INSTANCE").get(null)) as ByteArray
        } finally {
            // Clearing and invalidating again leaves no property behind for later cases.
            properties.forEach { System.clearProperty(it.first) }
            ConfigFactory.invalidateCaches()
        }
    }

    @Test
    fun `secret key comes from the key file, else from auth secretKey, else is random`() {
        val file = File.createTempFile("secret", ".key").apply { writeText(" a1b2c3\n"); deleteOnExit() }
        // The file wins over auth.secretKey, and its text is trimmed before hex decoding: "
        // a1b2c3\n" gives the bytes a1 b2 c3.
        assertEquals("a1b2c3", hex(secretKey("auth.secretKeyFile" to file.path, "auth.secretKey" to "ffff")))
        assertEquals("d4e5", hex(secretKey("auth.secretKeyFile" to file.path + ".missing", "auth.secretKey" to "d4e5")))
        // With neither property set, the key is 20 random bytes, new for each load.
        assertEquals(20, secretKey().size)
        assertNotEquals(hex(secretKey()), hex(secretKey()))
    }

    @Test
    fun `user info parsers keep names for microsoft and drop unverified email elsewhere`() {
        val info = """{"sub": "1", "name": "Иван", "email": "i@x.ru", "email_verified": false, "given_name": "Иван", "family_name": "Петров", "extra": 1}"""
        // For microsoft, the email is kept although email_verified is false, and the given and
        // family names are filled. The extra field is ignored.
        assertEquals(OAuthUserInfo("1", "Иван", "i@x.ru", "microsoft", "Иван", "Петров"), userInfoParser(info, "microsoft"))
        // For google, the unverified email becomes null, and the names keep their defaults.
        assertEquals(OAuthUserInfo("1", "Иван", null, "google"), userInfoParser(info, "google"))
        // A google email is kept when email_verified is true or absent.
        assertEquals("i@x.ru", userInfoParser(info.replace("false", "true"), "google").email)
        assertEquals("i@x.ru", userInfoParser("""{"sub": "1", "name": "Иван", "email": "i@x.ru"}""", "google").email)
    }
}
