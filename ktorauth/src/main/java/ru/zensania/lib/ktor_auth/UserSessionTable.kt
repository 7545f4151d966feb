package ru.zensania.lib.ktor_auth

import java.time.LocalDateTime

import org.jetbrains.exposed.dao.id.LongIdTable
import org.jetbrains.exposed.sql.javatime.datetime

open class UserSessionTable(name: String = "user_sessions"): LongIdTable(name = name) {
    /**
     * 32 characters, the length of Ktor's generated session ids; the unique index rejects a
     * duplicate session id.
     */
    val sessionId = varchar("session_id", 32).uniqueIndex()
    val sessionData = this.blob("session_data")
    val created = datetime("created").clientDefault { LocalDateTime.now() }
    /**
     * No default value, so every insert must set it.
     */
    val lastModified = datetime("last_modified")
}
