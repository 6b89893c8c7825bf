package com.altatix.sqlite

import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction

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
        "INSERT $orIgnore" + "INTO \"${table.tableName}\" ($columnList) VALUES (${columns.joinToString { "?" }})",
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
