/*
 * Tests the JDBC helpers against a SQLite file opened from the two tables above. It covers
 * insertAll writing a large range, skipping rows when ignore is set and rejecting columns of
 * another table. It also covers positional parameters in execute and query, including booleans and
 * null.
 */
package com.altatix.sqlite

import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.jetbrains.exposed.v1.core.Table

class JdbcHelpersTest {
    object Rows : Table("rows") {
        val id = integer("id")
        val flag = bool("flag").nullable()
        override val primaryKey = PrimaryKey(id)
    }

    object Other : Table("other") {
        val id = integer("id")
    }

    private val db = SqliteDatabase.open(createTempDirectory("sqlite-test").resolve("helpers.db"), SqliteDatabase.Schema(1, listOf(Rows, Other)))

    @Test
    fun `insertAll lands every batch, skips duplicates when asked and refuses another table's columns`() {
        db.use {
            // Writes ids 1 to 1201; the count below proves none of them went missing.
            db.write { insertAll(Rows, listOf(Rows.id), 1..1201) { arrayOf(it) } }
            // Id 1 already exists, so with ignore it is skipped without failing and only 1202 is
            // added, taking the count from 1201 to 1202.
            db.write { insertAll(Rows, listOf(Rows.id), listOf(1, 1202), ignore = true) { arrayOf(it) } }
            assertEquals(listOf(1202), db.read { jdbc.query("SELECT count(*) FROM rows") { it.getInt(1) } })
            assertFailsWith<IllegalArgumentException> {
                // Other.id belongs to a different table than Rows, so insertAll throws before
                // writing.
                db.write { insertAll(Rows, listOf(Other.id), listOf(1)) { arrayOf(it) } }
            }
        }
    }

    @Test
    fun `bind, query and execute take positional parameters`() {
        db.use {
            db.write {
                jdbc.execute("INSERT INTO rows (id, flag) VALUES (?, ?), (?, ?), (?, ?)", 1, true, 2, false, 3, null)
                // execute returns the number of rows changed; only the row with id 3 matches, so
                // the result is 1.
                assertEquals(1, jdbc.execute("UPDATE rows SET id = ? WHERE id = ?", 4, 3))
            }
            val rows = db.read { jdbc.query("SELECT id, flag FROM rows WHERE id > ? ORDER BY id", 0) { it.getInt(1) to it.getObject(2) } }
            // SQLite stores booleans as integers, so getObject gives 1 and 0, and the null flag
            // stays null.
            assertEquals(listOf(1 to 1, 2 to 0, 4 to null), rows)
        }
    }
}
