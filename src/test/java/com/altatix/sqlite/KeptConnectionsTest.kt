/*
 * Tests KeptConnections, which hands out connections and keeps returned ones idle up to a limit.
 * Every physical connection comes from an in-memory SQLite URL and is recorded in made, so tests
 * can check exactly which one was reused or closed. Each in-memory connection is its own database.
 * Seeing table t again therefore proves the same physical connection came back.
 */
package com.altatix.sqlite

import java.sql.Connection
import java.sql.DriverManager
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class KeptConnectionsTest {
    /** Every physical connection the pool opened, in order. */
    private val made = mutableListOf<Connection>()

    private fun pool(keep: Int = KeptConnections.KEEP) =
        KeptConnections(keep) { DriverManager.getConnection("jdbc:sqlite::memory:").also(made::add) }

    @Test
    fun `a returned connection is taken again, its uncommitted work rolled back and auto-commit on`() {
        val pool = pool()
        // Closing a taken connection returns it to the pool instead of closing it.
        pool.take().use { it.execute("CREATE TABLE t (x INTEGER)") }
        pool.take().use {
            it.autoCommit = false
            // This insert is left uncommitted when the connection goes back.
            it.execute("INSERT INTO t VALUES (1)")
        }
        pool.take().use {
            // The count of 0 shows the insert was rolled back. Table t is still there, so this is
            // the same physical connection.
            assertEquals(listOf(0), it.query("SELECT count(*) FROM t") { rs -> rs.getInt(1) })
            it.execute("INSERT INTO t VALUES (2)")
        }
        // Row 2 was committed by auto-commit, so it survives the next return.
        pool.take().use { assertEquals(listOf(1), it.query("SELECT count(*) FROM t") { rs -> rs.getInt(1) }) }
        assertEquals(1, pool.opened)
    }

    @Test
    fun `at most keep idle connections are kept, and a dead one is dropped`() {
        val pool = pool(keep = 1)
        val first = pool.take()
        // The first connection is still out, so this take opens a second physical one.
        val second = pool.take()
        first.close()
        // With keep = 1, the first return fills the only idle slot, so the second is really
        // closed.
        second.close()
        assertFalse(made[0].isClosed)
        assertTrue(made[1].isClosed)

        // The idle connection is closed behind the pool's back. The next take drops it and opens a
        // third, so opened becomes 3.
        made[0].close()
        pool.take().use { assertEquals(listOf(1), it.query("SELECT 1") { rs -> rs.getInt(1) }) }
        assertEquals(3, pool.opened)
    }

    @Test
    fun `a closed pool closes its idle connections and those returned later`() {
        val pool = pool()
        val idle = pool.take()
        val out = pool.take()
        idle.close()
        // Closing the pool closes the idle made[0], while out stays open with its caller.
        pool.close()
        assertTrue(made[0].isClosed)
        // A connection returned after the pool closed is closed, not kept.
        out.close()
        assertTrue(made[1].isClosed)
    }
}
