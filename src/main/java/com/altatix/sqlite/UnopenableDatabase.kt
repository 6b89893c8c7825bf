package com.altatix.sqlite

import java.nio.file.Path

/**
 * Thrown when the database at [file] exists but cannot be opened.
 */
class UnopenableDatabase(
    /** The path of the database that could not be opened. */
    val file: Path,
    /** Human-readable reason. */
    message: String,
    cause: Throwable? = null,
) : IllegalStateException(message, cause)
