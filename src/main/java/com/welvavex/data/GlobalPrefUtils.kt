package com.welvavex.data

import java.io.File
import java.util.Properties

/** The app's settings, a properties file in the user's home folder. */
object GlobalPrefUtils {
    private val properties: Properties by lazy {
        Properties().apply { settingsFile().takeIf { it.isFile }?.inputStream()?.use { load(it) } }
    }

    private fun settingsFile() = File(System.getProperty("user.home"), ".unity-field.properties")

    fun getStringPref(key: String, default: String): String = synchronized(this) { properties.getProperty(key, default) }

    /** Sets the value and writes the file at once. */
    fun setPref(key: String, value: String) = synchronized(this) {
        properties.setProperty(key, value)
        settingsFile().outputStream().use { properties.store(it, "Unity Field settings") }
    }
}
