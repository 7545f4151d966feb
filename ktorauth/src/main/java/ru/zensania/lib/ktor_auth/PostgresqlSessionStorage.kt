/*
 * Keeps Ktor session bytes in a database table through Exposed, one row per session id holding a
 * blob and a last-modified time. write first reads all of the provider's output into a byte array,
 * then opens a transaction to update or insert the row. read loads the row in its own transaction
 * and hands the consumer a channel over the stored bytes. invalidate deletes the row. ttl only
 * filters reads, so an expired row stays stored until it is rewritten or invalidated.
 */
package ru.zensania.lib.ktor_auth

import io.ktor.sessions.SessionStorage
import io.ktor.util.toByteArray
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.writer
import java.time.Duration
import java.time.LocalDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.select
import org.jetbrains.exposed.sql.statements.api.ExposedBlob
import org.jetbrains.exposed.sql.transactions.experimental.newSuspendedTransaction
import org.jetbrains.exposed.sql.update
import org.slf4j.LoggerFactory

class PostgresqlSessionStorage(
    private val sessionTable: UserSessionTable,
    private val ttl: Duration? = null,
) : SessionStorage {

    override suspend fun <R> read(id: String, consumer: suspend (ByteReadChannel) -> R): R {
        return newSuspendedTransaction {
            // A missing row, or one last modified longer ago than ttl, yields null, which turns
            // into NoSuchElementException; a consumer that returns null is treated the same way.
            sessionTable.select { sessionTable.sessionId eq id }.singleOrNull()?.takeIf {
                // With a ttl of 30 minutes, a row last modified 31 minutes ago fails this check. A
                // row modified exactly 30 minutes ago still passes.
                ttl == null || it[sessionTable.lastModified] >= LocalDateTime.now() - ttl
            }?.let {
                consumer(ByteReadChannel(it[sessionTable.sessionData].bytes))
            }
        } ?: throw NoSuchElementException("Session $id not found")
    }

    override suspend fun write(id: String, provider: suspend (ByteWriteChannel) -> Unit) {
        coroutineScope {
            // toByteArray waits until the writer's channel closes, so the whole payload is
            // buffered before the transaction starts.
            val data = writer(Dispatchers.IO, true) {
                provider(channel)
            }.channel.toByteArray()
            newSuspendedTransaction {
                // Update the existing session row; insert a new one if none matched
                val count = sessionTable.update({ sessionTable.sessionId eq id }) {
                    it[sessionData] = ExposedBlob(data)
                    it[lastModified] = LocalDateTime.now()
                }
                if (count == 0) {
                    sessionTable.insert {
                        it[sessionId] = id
                        it[sessionData] = ExposedBlob(data)
                        it[lastModified] = LocalDateTime.now()
                    }
                }
            }
        }
    }

    override suspend fun invalidate(id: String) {
        newSuspendedTransaction {
            // An id with no row deletes nothing and leaves the table unchanged.
            sessionTable.deleteWhere { sessionTable.sessionId eq id }
        }
    }

    companion object {
        private val log = LoggerFactory.getLogger(PostgresqlSessionStorage::class.qualifiedName)
    }
}
