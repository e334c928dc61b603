package com.altatix.sqlite

import java.nio.file.Files
import java.nio.file.Path
import java.sql.Connection
import java.sql.DriverManager
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.transactions.TransactionManager
import org.jetbrains.exposed.v1.jdbc.transactions.transaction
import org.sqlite.SQLiteConfig

/**
 * One SQLite file reached through Exposed. Reads run as they come; writes take one lock, so two
 * writers in this process never meet SQLite's busy error.
 */
class SqliteDatabase private constructor(private val database: Database) : AutoCloseable {

    /** The tables [open] creates when they are missing, and the version it stamps on the file. */
    data class Schema(val version: Int, val tables: List<Table>, val walMode: Boolean = true)

    private val writeLock = ReentrantLock()

    fun <T> transaction(block: JdbcTransaction.() -> T): T =
        transaction(database, Connection.TRANSACTION_SERIALIZABLE, statement = block)

    fun <T> writeTransaction(block: JdbcTransaction.() -> T): T = writeLock.withLock { transaction(block) }

    override fun close() = TransactionManager.closeAndUnregister(database)

    companion object {
        fun open(file: Path, schema: Schema): SqliteDatabase {
            file.toAbsolutePath().parent?.let(Files::createDirectories)
            val config = SQLiteConfig().apply {
                if (schema.walMode) setJournalMode(SQLiteConfig.JournalMode.WAL)
                setBusyTimeout(5_000)
                setUserVersion(schema.version)
            }
            val url = "jdbc:sqlite:${file.toAbsolutePath()}"
            val database = Database.connect({ DriverManager.getConnection(url, config.toProperties()) })
            return SqliteDatabase(database).apply {
                writeTransaction { SchemaUtils.create(*schema.tables.toTypedArray()) }
            }
        }
    }
}
