/*
 * Tests SqliteDatabase.open on files in one temporary directory. When a Schema lists tables, open
 * creates or extends them and records the version in user_version. A cache schema is rebuilt on a
 * version change or an unreadable file. A migrations folder under db/sqlite/<name> is baselined,
 * repaired when edited, and then checked against the columns the code declares. The Items variants
 * share the table name items, so each one models that table at a different state of the code. The
 * small helpers write through insertAll in one transaction and read through jdbc.query.
 */
package com.altatix.sqlite

import java.nio.file.Files
import java.nio.file.Path
import java.sql.DriverManager
import kotlin.io.path.createTempDirectory
import kotlin.io.path.fileSize
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction

class SqliteDatabaseTest {
    private val dir = createTempDirectory("sqlite-test")

    object Items : Table("items") {
        val id = integer("id")
        val name = varchar("name", 50)
        override val primaryKey = PrimaryKey(id)
    }

    /** The same table after it gained a column. */
    object ItemsWithQty : Table("items") {
        val id = integer("id")
        val name = varchar("name", 50)
        val qty = integer("qty").default(0)
        override val primaryKey = PrimaryKey(id)
    }

    /** The column the edited migration adds, with the default it gives it. */
    object ItemsWithNote : Table("items") {
        val id = integer("id")
        val name = varchar("name", 50)
        val note = text("note").default("")
        override val primaryKey = PrimaryKey(id)
    }

    /** A column that cannot be added to rows already there. */
    object ItemsWithRequiredQty : Table("items") {
        val id = integer("id")
        val name = varchar("name", 50)
        val qty = integer("qty")
        override val primaryKey = PrimaryKey(id)
    }

    /**
     * Each row gets the name "item N" for its id N.
     */
    private fun JdbcTransaction.insertItems(vararg ids: Int) =
        insertAll(Items, listOf(Items.id, Items.name), ids.toList()) { arrayOf(it, "item $it") }

    /**
     * Each call is a separate write transaction.
     */
    private fun SqliteDatabase.add(vararg ids: Int) = write { insertItems(*ids) }

    private fun SqliteDatabase.ints(sql: String): List<Int> = read { jdbc.query(sql) { it.getInt(1) } }

    private fun SqliteDatabase.ids() = ints("SELECT id FROM items ORDER BY id")

    private fun SqliteDatabase.columns(): List<String> =
        read { jdbc.query("SELECT name FROM pragma_table_info('items')") { it.getString(1) } }

    @Test
    fun `open by tables makes the file, adds what it lacks and keeps its rows`() {
        val file = dir.resolve("a/b/app.db")
        // The a/b folders do not exist yet; this open succeeding shows open creates them.
        SqliteDatabase.open(file, SqliteDatabase.Schema(1, listOf(Items))).use { it.add(1, 2) }
        // Version 2 adds qty with its default of 0 to the existing rows and runs the extra index
        // statement.
        val schema = SqliteDatabase.Schema(2, listOf(ItemsWithQty), listOf("CREATE INDEX IF NOT EXISTS items_name ON items(name)"))
        SqliteDatabase.open(file, schema).use { db ->
            assertEquals(listOf(1, 2), db.ids())
            assertEquals(listOf("id", "name", "qty"), db.columns())
            assertEquals(listOf(2), db.ints("PRAGMA user_version"))
            assertEquals(listOf(1), db.ints("SELECT count(*) FROM sqlite_master WHERE name = 'items_name'"))
        }
    }

    @Test
    fun `a file newer than the build is refused`() {
        val file = dir.resolve("new.db")
        SqliteDatabase.open(file, SqliteDatabase.Schema(3, listOf(Items))).close()
        // The file records version 3, which is newer than the code's version 2, so open refuses it
        // and names the file.
        val e = assertFailsWith<UnopenableDatabase> { SqliteDatabase.open(file, SqliteDatabase.Schema(2, listOf(Items))) }
        assertEquals(file, e.file)
    }

    @Test
    fun `a cache is rebuilt at another version or unreadable and kept at its own`() {
        val file = dir.resolve("cache.db")
        SqliteDatabase.open(file, SqliteDatabase.Schema(1, listOf(Items), cache = true)).use { it.add(1) }
        SqliteDatabase.open(file, SqliteDatabase.Schema(1, listOf(Items), cache = true)).use { assertEquals(listOf(1), it.ids()); it.add(2) }
        // At a different version, a cache is emptied instead of migrated.
        SqliteDatabase.open(file, SqliteDatabase.Schema(2, listOf(Items), cache = true)).use { assertEquals(emptyList(), it.ids()) }

        // Left in place, a directory where the log or shared-memory file goes would stop the open.
        Files.writeString(file, "not a database")
        listOf("-wal", "-shm").forEach { Files.createDirectory(dir.resolve("cache.db$it")) }
        // An unreadable file with directories at both sidecar paths still opens as an empty cache.
        SqliteDatabase.open(file, SqliteDatabase.Schema(2, listOf(Items), cache = true)).use { assertEquals(emptyList(), it.ids()) }

        // A cache schema cannot also name a migrations folder.
        assertFailsWith<IllegalArgumentException> { SqliteDatabase.Schema(1, listOf(Items), cache = true, migrations = "app") }
    }

    @Test
    fun `open by migrations makes or baselines the file and checks what the code reads`() {
        val made = dir.resolve("made.db")
        // At version 0 with migrations, the tables come from the app folder's migrations instead
        // of from the listed tables.
        SqliteDatabase.open(made, SqliteDatabase.Schema(0, listOf(Items), migrations = "app")).use { it.add(1) }

        // A file made before its migrations: baselined at 0, so V1 still runs on it.
        val old = dir.resolve("old.db")
        DriverManager.getConnection("jdbc:sqlite:$old").use { it.execute("CREATE TABLE other (x INTEGER)") }
        SqliteDatabase.open(old, SqliteDatabase.Schema(0, listOf(Items), migrations = "app")).use { db ->
            assertEquals(emptyList(), db.ids())
            // Baselining keeps the table that already existed.
            assertEquals(listOf(1), db.ints("SELECT count(*) FROM sqlite_master WHERE name = 'other'"))
        }

        val none = assertFailsWith<IllegalStateException> {
            // A folder with no migrations fails, and the message names its resource path.
            SqliteDatabase.open(dir.resolve("none.db"), SqliteDatabase.Schema(0, listOf(Items), migrations = "missing"))
        }
        assertTrue("db/sqlite/missing" in none.message!!, none.message)

        val lacking = assertFailsWith<IllegalStateException> {
            // The app migrations never add qty, so the check after migrating reports items.qty.
            SqliteDatabase.open(dir.resolve("lacking.db"), SqliteDatabase.Schema(0, listOf(ItemsWithQty), migrations = "app"))
        }
        assertTrue("items.qty" in lacking.message!!, lacking.message)
    }

    @Test
    fun `an edited migration is repaired unless its column cannot be added`() {
        val file = dir.resolve("edited.db")
        SqliteDatabase.open(file, SqliteDatabase.Schema(0, listOf(Items), migrations = "app")).use { it.add(1) }
        // The edited migration differs from the one already applied. Repair adds note with its
        // default, and row 1 survives.
        SqliteDatabase.open(file, SqliteDatabase.Schema(0, listOf(ItemsWithNote), migrations = "edited")).use { db ->
            assertEquals(listOf("id", "name", "note"), db.columns())
            assertEquals(listOf(1), db.ids())
        }

        val refused = dir.resolve("refused.db")
        SqliteDatabase.open(refused, SqliteDatabase.Schema(0, listOf(Items), migrations = "app")).use { it.add(1) }
        val e = assertFailsWith<UnopenableDatabase> {
            // qty has no default, so it cannot be added to a table that already has a row, and
            // open refuses with the column's name.
            SqliteDatabase.open(refused, SqliteDatabase.Schema(0, listOf(ItemsWithRequiredQty), migrations = "unaddable"))
        }
        assertTrue("items.qty" in e.message!!, e.message)
    }

    @Test
    fun `a listed folder stamps the file and the next open skips the migrator`() {
        val file = dir.resolve("stamped.db")
        val schema = SqliteDatabase.Schema(0, listOf(Items), migrations = "app")
        // migrated counts migrator runs across every open, so the test compares against the value
        // read first.
        val before = SqliteDatabase.migrated.get()
        SqliteDatabase.open(file, schema).close()
        assertEquals(before + 1, SqliteDatabase.migrated.get())
        // The first open stamped the file, so this open leaves the counter unchanged.
        SqliteDatabase.open(file, schema).close()
        assertEquals(before + 1, SqliteDatabase.migrated.get())
    }

    @Test
    fun `writes are atomic, a checkpoint empties the log, and one connection serves all`() {
        val file = dir.resolve("rw.db")
        SqliteDatabase.open(file, SqliteDatabase.Schema(1, listOf(Items))).use { db ->
            db.add(1)
            assertFailsWith<IllegalStateException> {
                db.write {
                    insertItems(2)
                    // The exception escapes write and undoes the insert of 2, so only id 1
                    // remains.
                    error("undone")
                }
            }
            assertEquals(listOf(1), db.ids())

            // The write-ahead log sits next to the file with a -wal suffix and is non-empty after
            // the writes above.
            val wal = Path.of("$file-wal")
            assertTrue(wal.fileSize() > 0)
            db.checkpoint()
            assertEquals(0, wal.fileSize())
            // Every read and write in this test ran on a single physical connection.
            assertEquals(1, db.connectionsOpened)
        }
    }
}
