package com.welvavex.kmp.util

/** Log levels, lowest first. */
enum class LogLevel { DEBUG, INFO, ERROR }

/** The lowest level logged, from the system property "unityfield.logLevel"; INFO when unset. */
private val minimumLevel: LogLevel =
    LogLevel.entries.find { it.name.equals(System.getProperty("unityfield.logLevel"), ignoreCase = true) } ?: LogLevel.INFO

fun isLoggable(level: LogLevel): Boolean = level >= minimumLevel

fun debug(message: String) = log(LogLevel.DEBUG, message, null)

fun info(message: String, throwable: Throwable? = null) = log(LogLevel.INFO, message, throwable)

fun errorLog(message: String, throwable: Throwable? = null) = log(LogLevel.ERROR, message, throwable)

/** Errors go to standard error, everything else to standard output, each line with its level. */
private fun log(level: LogLevel, message: String, throwable: Throwable?) {
    if (!isLoggable(level)) return
    val stream = if (level == LogLevel.ERROR) System.err else System.out
    stream.println("[$level] $message")
    throwable?.printStackTrace(stream)
}
