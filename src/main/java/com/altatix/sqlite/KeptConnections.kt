package com.altatix.sqlite

import java.sql.Connection
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

// At most `keep` idle connections survive returning; any beyond that are closed.
//
// Connections are opened lazily on take(), never at construction time.
class KeptConnections(private val keep: Int = KEEP, private val open: () -> Connection) : AutoCloseable {
    private val openedCount = AtomicInteger()
    private val closed = AtomicBoolean(false)

    fun take(): Connection {
        while (true) {
            val drawn = idle.pollFirst() ?: break
            idleCount.decrementAndGet()
            // dead idle connections are dropped and the loop draws again
            if (runCatching { !drawn.isClosed }.getOrDefault(false)) return KeptConnection(drawn)
        }
        // counts only fresh opens, never reuses
        openedCount.incrementAndGet()
        return KeptConnection(open())
    }

    override fun close() {
        closed.set(true)
        drain()
    }

    val opened: Int
        get() = openedCount.get()

    private val idle = ConcurrentLinkedDeque<Connection>()
    private val idleCount = AtomicInteger()

    private inner class KeptConnection(private val connection: Connection) : Connection by connection {
        private val given = AtomicBoolean(false)

        override fun close() {
            // only the first close() hands the connection back; repeated closes do nothing
            if (given.compareAndSet(false, true)) this@KeptConnections.give(connection)
        }

        // once given back, this wrapper reports closed even though its connection may live on in the pool
        override fun isClosed(): Boolean = given.get() || connection.isClosed
    }

    private fun give(connection: Connection) {
        val reusable =
            runCatching {
                // roll back any open transaction and turn auto-commit back on, so the next taker
                // never inherits uncommitted work nor a connection whose plain updates never commit
                if (!connection.autoCommit) {
                    connection.rollback()
                    connection.autoCommit = true
                }
                !connection.isClosed
            }.getOrDefault(false)

        // once the pool is closed, returned connections are closed instead of kept
        if (!reusable || closed.get()) {
            discard(connection)
            return
        }
        // increment first to reserve a slot, so concurrent returns can't push the idle count past
        // keep; the loser undoes its increment
        if (idleCount.incrementAndGet() <= keep) {
            idle.offerFirst(connection)
            // close() raced the offer → the drainer's poll may have missed it, so drain again
            if (closed.get()) drain()
        } else {
            idleCount.decrementAndGet()
            discard(connection)
        }
    }

    private fun discard(connection: Connection) {
        runCatching { connection.close() }
    }

    private fun drain() {
        while (true) discard(idle.pollFirst() ?: return)
    }

    companion object {
        const val KEEP = 6
    }
}
