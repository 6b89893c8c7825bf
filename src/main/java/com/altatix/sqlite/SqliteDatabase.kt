package com.altatix.sqlite

import java.nio.file.Files
import java.nio.file.Path
import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.util.Properties
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.io.path.absolute
import org.flywaydb.core.Flyway
import org.flywaydb.core.api.FlywayException
import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.DatabaseConfig
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.transactions.TransactionManager
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

/**
 * One SQLite file, and the one way it is held.
 *
 * Everything reaches the file through a [SqliteDatabase] the caller holds. Reads happen inside
 * [read] and every change inside [write]; both are explicit transactions on this file's own
 * [Database], so calling one of them can only ever mean this file. To run things atomically,
 * put them in one [write] block.
 *
 * Writes are serialized here by a lock, not by every caller remembering to.
 */
class SqliteDatabase private constructor(
    val file: Path,
    val database: Database,
    /** Hands out the connection every statement on this file runs over. */
    private val connections: KeptConnections,
) : AutoCloseable {

    /**
     * @param version the schema version this code reads and writes. Must be bumped whenever the
     *   layout changes ([tables] or [statements]). Used to decide whether a file that already
     *   exists must be thrown away instead of opened, or refused as newer than this build:
     *   Exposed creates missing tables and adds missing columns, but it does not migrate the
     *   shape of ones it finds.
     * @param cache whether a file at another version is thrown away and recreated. Only correct
     *   for data that can be fetched again; leave it false for anything that would lose work.
     * @param migrations the folder, under `resources/db/sqlite`, of versioned SQL this file is
     *   built from. When set, [version] is not compared and the upgrade path is the migrations.
     *   Never set for a [cache], which is rebuilt rather than upgraded.
     */
    data class Schema(
        val version: Int,
        val tables: List<Table>,
        val statements: List<String> = emptyList(),
        val cache: Boolean = false,
        val migrations: String? = null,
    ) {
        init {
            require(migrations == null || !cache) {
                "A cache is made from its tables and thrown away; it has no migrations."
            }
        }
    }

    private val writeLock = ReentrantLock()

    /** A read: one consistent snapshot. Not for mutating the database. */
    fun <T> read(block: JdbcTransaction.() -> T): T = transaction(database) { block() }

    /** A write: atomic, and serialized with every other write on this file. */
    fun <T> write(block: JdbcTransaction.() -> T): T = writeLock.withLock {
        // Only writes take the lock; under WAL, reads run alongside a write and see the last
        // commit.
        transaction(database) { block() }
    }

    /**
     * Fold the write-ahead log back into the database file and empty the log.
     *
     * Runs under the write lock, outside any transaction, on a connection with auto-commit on.
     */
    fun checkpoint() {
        writeLock.withLock {
            val connection = connections.take()
            try {
                // The checkpoint must run outside a transaction, so auto-commit is set rather than
                // assumed.
                connection.autoCommit = true
                connection.createStatement().use { it.execute("PRAGMA wal_checkpoint(TRUNCATE)") }
            } finally {
                connection.close()
            }
        }
    }

    override fun close() {
        // Unregistering may fail; the connections are closed regardless.
        runCatching { TransactionManager.closeAndUnregister(database) }
        connections.close()
    }

    /** How many physical connections this file has opened for this process's lifetime. */
    val connectionsOpened: Int get() = connections.opened

    companion object {
        private const val MIGRATIONS = "db/sqlite"

        /** The page cache per connection, in KiB. */
        const val CACHE_KB = 2000

        /**
         * Every migrated file in this process, as a count rather than a bool — it says how
         * many were migrated.
         */
        internal val migrated = AtomicInteger()

        /**
         * The fingerprint of each packaged migration folder, read from `fingerprints.properties`.
         * A file stamped with its folder's fingerprint skips the migrator.
         */
        private val FINGERPRINTS: Map<String, Long> by lazy {
            val listed = Properties()
            SqliteDatabase::class.java.classLoader
                .getResourceAsStream("$MIGRATIONS/fingerprints.properties")
                ?.use(listed::load)
            listed.stringPropertyNames()
                .associateWith { name -> java.lang.Long.parseUnsignedLong(listed.getProperty(name).take(16), 16) }
        }

        /**
         * Open the file, bringing it to [schema].
         *
         * One [Database] is made here for the file, and nothing else has a handle to it.
         */
        fun open(file: Path, schema: Schema): SqliteDatabase {
            // absolute() gives a bare file name a parent directory to create.
            Files.createDirectories(file.absolute().parent)

            // Under migrations, user_version holds half of the fingerprint stamp, not a schema
            // version, so it is not read as one. A missing file reads 0, and an unreadable one
            // reads -1.
            val found = if (schema.migrations == null && Files.exists(file)) version(file) else 0

            // A cache at another version is rebuilt, never migrated: there is nothing in it
            // that cannot be fetched again.
            val mismatched = schema.cache && found != 0 && found != schema.version
            // A cache that cannot be read reads -1, so it is deleted too unless its version is -1.
            if (mismatched) delete(file)

            // A database newer than this build knows: stop, rather than run it.
            if (!schema.cache && schema.migrations == null && found > schema.version) {
                throw UnopenableDatabase(
                    file,
                    "${file.fileName} has schema $found; this build knows ${schema.version}. Update the app.",
                )
            }

            val url = "jdbc:sqlite:${file.absolute()}"
            // A folder absent from the fingerprints gets no hash, so it is never stamped and goes
            // through the migrator on every open.
            val hash = schema.migrations?.let(FINGERPRINTS::get)
            // A file stamped with the folder's current fingerprint is up to date and skips the
            // migrator.
            val stamped = hash != null && Files.exists(file) && stamp(file) == hash
            val repaired = schema.migrations?.takeIf { !stamped }?.let { folder ->
                migrate(file, url, folder, schema.tables)
            } ?: false

            val connections = KeptConnections { DriverManager.getConnection(url).also(::configure) }
            val database = Database.connect({ connections.take() }, DatabaseConfig { defaultIsolationLevel = Connection.TRANSACTION_SERIALIZABLE })
            val db = SqliteDatabase(file, database, connections)

            // Under migrations, the migrations make the shape. What is checked here is that the
            // shape the code reads is there, so a missing table or column is caught when the
            // file is opened rather than on the first statement made against it.
            if (schema.migrations != null) {
                if (repaired) {
                    // The migrations were repaired: create what the tables have and the file lacks.
                    // A failure closes the file first, so it leaves no connection open.
                    runCatching { db.write {
                        // A repaired migration is not run again, so what its edit added is created
                        // here from the tables instead.
                        SchemaUtils.create(*schema.tables.toTypedArray())
                        for (ddl in SchemaUtils.addMissingColumnsStatements(*schema.tables.toTypedArray())) exec(ddl)
                    } }.onFailure { db.close() }.getOrThrow()
                }
                // Closed before failing, so the refused file leaves no connection open.
                db.read { lacking(schema.tables) }?.let {
                    db.close()
                    error(
                        "${file.fileName} lacks $it, which the code reads. Its migrations " +
                            "(module/schema/sqlite/${schema.migrations}) do not make it: " +
                            "add one that does.",
                    )
                }
                // Record the folder's fingerprint on the file, so the next open can skip the
                // migrator.
                if (!stamped && hash != null) db.write { stamp(hash) }
                return db
            }

            // Missing tables are created; missing columns are added. Types are never altered.
            // A failure closes the file first, so it leaves no connection open.
            runCatching { db.write {
                SchemaUtils.create(*schema.tables.toTypedArray())
                for (ddl in SchemaUtils.addMissingColumnsStatements(*schema.tables.toTypedArray())) exec(ddl)
                schema.statements.forEach { exec(it) }
                // Record the version, or the next open cannot tell an old layout from a new one.
                jdbc.createStatement().use { it.execute("PRAGMA user_version = ${schema.version}") }
            } }.onFailure { db.close() }.getOrThrow()
            return db
        }

        /**
         * Bring a migrated file up to this build's migrations.
         *
         * When validation fails, because an applied migration was edited, the recorded
         * checksums are repaired before migrating — unless a column the edit added cannot be
         * added to the rows already there.
         *
         * Returns whether a repair was needed, so the caller knows to add what the file lacks.
         */
        private fun migrate(file: Path, url: String, folder: String, tables: List<Table>): Boolean {
            // With baselineOnMigrate set, a file with no migration history is baselined at 0, so
            // every migration above 0 then runs on it.
            val flyway = Flyway
                .configure(SqliteDatabase::class.java.classLoader)
                .dataSource(url, null, null)
                .locations("classpath:$MIGRATIONS/$folder")
                .baselineOnMigrate(true)
                // Where an existing, un-migrated file begins to be migrated.
                .baselineVersion("0")
                // Migrations not yet applied are not a validation failure; migrate() runs them.
                .ignoreMigrationPatterns("*:pending")
                .load()
            // An empty list means the folder holds no migrations at all, most often a wrong folder
            // name.
            check(flyway.info().all().isNotEmpty()) { "There are no migrations for ${file.fileName} in $MIGRATIONS/$folder." }

            // A failed validation is a result, not an exception; it is what marks an edited,
            // already applied migration.
            val repair = unopenable(file) { !flyway.validateWithResult().validationSuccessful }
            if (repair) {
                // Name a column that SQLite cannot add to the existing rows, rather than fail on it.
                DriverManager.getConnection(url).use { unaddable(it, tables) }?.let {
                    throw UnopenableDatabase(
                        file,
                        "${file.fileName} lacks the column $it, which an edited migration added. " +
                            "SQLite cannot add a NOT NULL column without a default to the rows already " +
                            "there: give it a default in its table, as the migration does.",
                    )
                }
                // Realign the recorded checksums with the edited migrations.
                unopenable(file) { flyway.repair() }
            }
            unopenable(file) { flyway.migrate() }
            // This counts every run of the migrator, even one with nothing pending.
            migrated.incrementAndGet()
            return repair
        }

        /**
         * Turn a Flyway failure into an [UnopenableDatabase] that names the file, so the app can
         * say what went wrong instead of crashing.
         */
        private fun <T> unopenable(file: Path, block: () -> T): T = try {
            block()
        } catch (e: FlywayException) {
            throw UnopenableDatabase(
                file,
                "${file.fileName} could not be brought up to this build's migrations: ${e.message}",
                e,
            )
        }

        /**
         * The fingerprint this file was stamped with, or 0 for one never stamped or unreadable.
         *
         * Its 64 bits are split across two 32-bit header fields: the low half in `user_version`
         * and the high half in `application_id`.
         */
        private fun stamp(file: Path): Long = runCatching {
            // A plain connection, without configure(), opened before the file's own connections
            // exist.
            DriverManager.getConnection("jdbc:sqlite:${file.absolute()}").use { c ->
                val low = c.query("PRAGMA user_version") { it.getInt(1) }.firstOrNull() ?: 0
                val high = c.query("PRAGMA application_id") { it.getInt(1) }.firstOrNull() ?: 0
                (high.toLong() shl 32) or (low.toLong() and 0xFFFFFFFFL)
            }
        }.getOrDefault(0L)

        /**
         * The first table or column the code reads that the file lacks, or null where the
         * migrations made them all.
         */
        private fun JdbcTransaction.lacking(tables: List<Table>): String? = tables.firstNotNullOfOrNull { table ->
            val present = jdbc.query("SELECT name FROM pragma_table_info(?)", table.tableName) {
                it.getString(1)
            }.toSet()
            when {
                present.isEmpty() -> "the table ${table.tableName}"
                else -> table.columns
                    .firstOrNull { it.name.trim('"') !in present }
                    ?.let { "the column ${table.tableName}.${it.name.trim('"')}" }
            }
        }

        /**
         * The first column, of a table the file already has, that the file lacks and that
         * cannot be added to existing rows: NOT NULL and without a default. Null if there is none.
         */
        private fun unaddable(connection: Connection, tables: List<Table>): String? = tables.firstNotNullOfOrNull { table ->
            val present = connection.query("SELECT name FROM pragma_table_info(?)", table.tableName) {
                it.getString(1)
            }.toSet()
            when {
                // A missing table is skipped: it is created whole, so none of its columns are
                // added to existing rows.
                present.isEmpty() -> null
                else -> table.columns.firstOrNull {
                    it.name.trim('"') !in present &&
                        !it.columnType.nullable &&
                        it.defaultValueInDb() == null
                }?.let { "${table.tableName}.${it.name.trim('"')}" }
            }
        }

        private fun JdbcTransaction.stamp(fingerprint: Long): Boolean = jdbc.createStatement().use { s ->
            s.execute("PRAGMA user_version = ${fingerprint.toInt()}")
            // toInt() keeps the low 32 bits and ushr 32 the high ones, so stamp(file) reads back
            // exactly this value.
            s.execute("PRAGMA application_id = ${(fingerprint ushr 32).toInt()}")
        }

        /** The settings every connection to the file runs with. */
        private fun configure(connection: Connection) {
            connection.createStatement().use { s ->
                s.execute("PRAGMA journal_mode=WAL")
                // Under WAL, NORMAL can lose the last commits on power loss but does not corrupt
                // the file.
                s.execute("PRAGMA synchronous=NORMAL")
                // SQLite turns foreign keys off on every new connection, so each one is set here.
                s.execute("PRAGMA foreign_keys=ON")
                // A locked file is waited on for up to 5000 ms before the statement fails as busy.
                s.execute("PRAGMA busy_timeout=5000")
                s.execute("PRAGMA temp_store=MEMORY")
                // A negative cache_size is a size in KiB rather than a page count.
                s.execute("PRAGMA cache_size=-$CACHE_KB")
            }
        }

        private fun version(file: Path): Int = runCatching {
            DriverManager.getConnection("jdbc:sqlite:${file.absolute()}").use { c ->
                c.query("PRAGMA user_version") { it.getInt(1) }.firstOrNull() ?: 0
            }
        }.getOrDefault(-1)

        /** The file, its write-ahead log and its shared-memory file. */
        private fun delete(file: Path) {
            // The log and shared-memory files go with it, so none of the old database is left
            // beside the new one.
            listOf("", "-wal", "-shm").forEach { Files.deleteIfExists(file.resolveSibling("${file.fileName}$it")) }
        }
    }
}

// ---------------------------------------------------------------------------------------------
// Raw JDBC helpers: positional binding, queries, updates and batched inserts.
// ---------------------------------------------------------------------------------------------

/** The raw JDBC connection behind the current JDBC transaction. */
val JdbcTransaction.jdbc: Connection get() = connection.connection as Connection

/** Bind positional parameters onto a prepared statement. */
fun PreparedStatement.bind(vararg args: Any?): PreparedStatement = apply {
    // JDBC parameters are 1-based, so argument i binds to placeholder i + 1. Booleans are written
    // as 1 or 0.
    args.forEachIndexed { i, a ->
        when (a) {
            null -> setObject(i + 1, null)
            is Int -> setInt(i + 1, a)
            is Long -> setLong(i + 1, a)
            is Double -> setDouble(i + 1, a)
            is Boolean -> setInt(i + 1, if (a) 1 else 0)
            is String -> setString(i + 1, a)
            is ByteArray -> setBytes(i + 1, a)
            else -> setString(i + 1, a.toString())
        }
    }
}

/** Run a query with positional parameters and map each row. */
fun <T> Connection.query(sql: String, vararg args: Any?, row: (ResultSet) -> T): List<T> =
    prepareStatement(sql).use { stmt ->
        stmt.bind(*args).executeQuery().use { rs -> buildList { while (rs.next()) add(row(rs)) } }
    }

/** Run an update/DDL statement; returns the number of affected rows. */
fun Connection.execute(sql: String, vararg args: Any?): Int =
    prepareStatement(sql).use { stmt -> stmt.bind(*args).executeUpdate() }

/**
 * Insert many rows for [table]'s [columns], taking each row's values from [values].
 * Rows are batched in chunks of 500. Pass [ignore] for INSERT OR IGNORE to skip
 * duplicates. [columns] must be non-empty and all belong to [table].
 */
fun <T> JdbcTransaction.insertAll(
    table: Table,
    columns: List<Column<*>>,
    rows: Iterable<T>,
    ignore: Boolean = false,
    values: (T) -> Array<Any?>,
) {
    require(columns.isNotEmpty() && columns.all { it.table == table }) { "The columns must be ${table.tableName}'s" }
    // Names are double-quoted so mixed case and reserved words still work as identifiers.
    val columnList = columns.joinToString { "\"${it.name}\"" }
    // The trailing space keeps "OR IGNORE" apart from "INTO".
    val orIgnore = if (ignore) "OR IGNORE " else ""
    jdbc.batch(
        "INSERT ${orIgnore}INTO \"${table.tableName}\" ($columnList) VALUES (${columns.joinToString { "?" }})",
        rows,
        values,
    )
}

/** Execute a prepared batch in chunks of 500 rows. */
fun <T> Connection.batch(sql: String, rows: Iterable<T>, args: (T) -> Array<Any?>) {
    prepareStatement(sql).use { stmt ->
        var pending = 0
        for (row in rows) {
            // The array from args must hold one value per placeholder, in column order.
            stmt.bind(*args(row)).addBatch()
            // Flush every 500 rows so at most 500 rows are held in the batch at once; 1,201 rows
            // run as batches of 500, 500 and 201.
            if (++pending == 500) { stmt.executeBatch(); pending = 0 }
        }
        // Sends the remaining rows; with no rows at all, nothing is executed.
        if (pending > 0) stmt.executeBatch()
    }
}
