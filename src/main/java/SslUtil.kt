import com.welvavex.data.GlobalPrefUtils
import com.welvavex.kmp.compose.isWindows
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info

import javax.net.SocketFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLSocket

/**
 * This lets detect cases where we have valid certificates, but they are in services we can lookup in the OS key and
 * truststore but not in the default Java keystore we ship with (e.g. company installed root certificates).
 *
 * To use this you call setupSsl() early in the flow - it will detect network\certificate errors when it makes the first
 * SSL connections in the startup flow, but it will only do that once. We persist the settings that worked back to our
 * settings so we don't do this check again. To force a re-check you can clear the keys
 * "javax.net.ssl.trustStore" and "javax.net.ssl.trustStoreType" in the settings file.
 */
private const val TRUST_STORE_NOT_SET = "TRUST_STORE_NOT_SET"

/**
 * Quick spin through a small list of domains we need to be able to access via HTTPS to see if we can establish SSL
 * connections. This is used to detect when the network blocks SSL traffic, or when we
 * need to use the OS trust store instead of the java trust store.
 */
private fun testSsl() : SSLTestResult {
    // SSLContext.init with all-null arguments uses the default trust managers, which read the
    // javax.net.ssl.trustStore properties as currently set, so each call picks up whatever store
    // the caller just switched to.
    val sslContext = SSLContext.getInstance("SSL")
    sslContext.init(null, null, null)
    val factory = sslContext.socketFactory

    // Hosts are tried in order and the first failure wins, so a handshake error on the first host
    // hides the result for the second.
    val toPing = listOf("directory.service.example",
        "cache-redirector.jetbrains.com")

    toPing.forEach { hostname ->
        val result = testSsl(factory, hostname)
        if (result != SSLTestResult.Success) return result
    }
    return SSLTestResult.Success
}

/**
 * Really simple - create an SSLSocket to make the http connection and bail if the handshake fails. The socket is
 * closed automatically by use {}.
 */
private fun testSsl(
    factory: SocketFactory,
    hostname: String
): SSLTestResult {
    // Only SSLHandshakeException counts as a certificate problem; DNS, timeout or refused
    // connections become OtherError so the caller does not switch stores on a network outage.
    return try {
        info("Creating server socket: $hostname")
        (factory.createSocket(hostname, 443) as SSLSocket).use { socket ->
            info("Socket created")
            socket.startHandshake()
            info("Handshake done")
        }
        SSLTestResult.Success
    } catch (e: SSLHandshakeException) {
        info("Handshake failed ${e.message} ${e.stackTraceToString()}")
        SSLTestResult.SSLError
    } catch (e: Exception) {
        info("Non SSL Failure failed ${e.message} ${e.stackTraceToString()}")
        SSLTestResult.OtherError
    }
}

private fun setProperty(name: String, value: String?) {
    // A null or blank value clears the property instead of setting it to "", so the JVM falls back
    // to its built-in trust store rather than an empty path.
    if (value.isNullOrBlank()) System.clearProperty(name) else System.setProperty(name, value)
}

private fun testAndSetSSLStores(
    initialStore: String?, initialStoreType: String?,
    fallbackStore: String, fallbackStoreType: String
) {

    // Properties are set before testSsl so the fresh SSLContext built there sees them.
    setProperty("javax.net.ssl.trustStore", initialStore)
    setProperty("javax.net.ssl.trustStoreType", initialStoreType)

    val testInternalResult = testSsl()

    if (testInternalResult == SSLTestResult.Success) {
        info("SSL: Successfully established connection using store '$initialStore' type '$initialStoreType'.")
        // No errors testing with this, save it as default
        GlobalPrefUtils.setPref("javax.net.ssl.trustStore", initialStore ?: "")
        // A null launch-time value is saved as "", which no longer equals TRUST_STORE_NOT_SET, so
        // later launches skip detection and setProperty clears the property again.
        GlobalPrefUtils.setPref("javax.net.ssl.trustStoreType", initialStoreType ?: "")

    } else if (testInternalResult == SSLTestResult.SSLError) {
        info("SSL: Error establishing connection using store '$initialStore' type '$initialStoreType'.")
        // These settings look like they don't work, hitting an SSL error suggests we are not trusting
        // the certificates in the default java key store so we can try asking the OS, as we may have
        // company specific certificates installed we need to trust.
        info("SSL: Will try with trust store '$fallbackStore' and trust store type '$fallbackStoreType'.")

        // With an empty fallback pair, as passed when a store was set at launch, both properties
        // are cleared and the JVM default store is tested.
        setProperty("javax.net.ssl.trustStore", fallbackStore)
        setProperty("javax.net.ssl.trustStoreType", fallbackStoreType)

        // If this second test fails, the fallback properties stay set for the rest of the run but
        // are not saved, so the next launch detects again.
        val testOSResult = testSsl()
        when (testOSResult) {
            SSLTestResult.Success -> {
                info("SSL: Successfully established connection using store '$fallbackStore' type '$fallbackStoreType', " +
                        "saving as default.")
                GlobalPrefUtils.setPref("javax.net.ssl.trustStore", fallbackStore)
                GlobalPrefUtils.setPref("javax.net.ssl.trustStoreType", fallbackStoreType)
            }
            SSLTestResult.SSLError -> {
                errorLog("SSL: Failed to establish SSL connection, looks like we don't trust the certificate. " +
                        "Have tried both internal store and OS  store but both failed, giving up.")

            }
            SSLTestResult.OtherError -> {
                // something else happened - maybe no network connection
                // Leave settings untouched, worst case we ask again
                info("Unable to test for working SSL connection, maybe no network.")
            }
        }

    }
}

fun setupSsl() {
    val savedTrustStore = GlobalPrefUtils.getStringPref("javax.net.ssl.trustStore", TRUST_STORE_NOT_SET)
    val savedTrustStoreType = GlobalPrefUtils.getStringPref("javax.net.ssl.trustStoreType", TRUST_STORE_NOT_SET)

    val currentTrustStore = System.getProperty("javax.net.ssl.trustStore")
    val currentTrustStoreType = System.getProperty("javax.net.ssl.trustStoreType")

    info("SSL: Launch time trust store: '$currentTrustStore' type: '$currentTrustStoreType'.")
    info("SSL: Saved trust store: '$savedTrustStore' type: '$savedTrustStoreType'.")

    // Detection runs only when neither key has been saved; if just one is missing, the other saved
    // value is applied as-is.
    if (savedTrustStore == TRUST_STORE_NOT_SET && savedTrustStoreType == TRUST_STORE_NOT_SET) {
        info("SSL: No saved trust store configuration, begin auto-detection.")

        // A store given at launch is tested first; its fallback is the JVM default rather than the
        // OS store.
        if (!currentTrustStore.isNullOrEmpty() || !currentTrustStoreType.isNullOrEmpty()) {
            // A trust store was set at launch time, test it without falling back to the OS store.
            testAndSetSSLStores(currentTrustStore, currentTrustStoreType, "", "")

        } else {
            // If we want to use the OS trust store, these are the way we do it:
            // "NUL" with "Windows-ROOT" is the Windows OS trust store,
            // "KeychainStore" is the macOS keychain.
            val osTrustStore = if (isWindows()) "NUL" else ""
            // On Windows the store path is "NUL" with type Windows-ROOT; elsewhere the path is
            // left empty, which clears the property, and KeychainStore is used.
            val osTrustStoreType = if (isWindows()) "Windows-ROOT" else "KeychainStore"

            testAndSetSSLStores(currentTrustStore, currentTrustStoreType, osTrustStore, osTrustStoreType)
        }
    } else {
        info("SSL: Using saved trust store configuration. Store: '$savedTrustStore' Type: '$savedTrustStoreType'.")
        // Saved empty strings clear the properties, so a saved "" pair restores the JVM default
        // store.
        setProperty("javax.net.ssl.trustStore", savedTrustStore)
        setProperty("javax.net.ssl.trustStoreType", savedTrustStoreType)
    }
}
