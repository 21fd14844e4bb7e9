package com.welvavex.kmp.oauth

import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.core.credentials.TokenStorage
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The key under which the map's tokens are stored. */
const val MAP_TOKEN_KEY = "map"

private const val CLIENT_ID = "unity-field"

/** Where the map's sign-in service is. */
object mapAuthConfig {
    /** The service's base URL, from the system property "unityfield.signInUrl". */
    fun getMapAuthBaseUrl(): String = System.getProperty("unityfield.signInUrl").orEmpty().trimEnd('/')
}

/** The map's OAuth sign-in: authorization code grant and token refresh. */
interface OAuthFlowInterface {
    /** The page that signs the user in and redirects with a code. */
    fun getAuthorizeUrl(): String

    /** Exchanges an authorization code for the map's tokens and stores them. */
    suspend fun exchangeCodeForMap(code: String)

    /** Refreshes the stored map token when it has expired and a refresh token is stored. */
    suspend fun checkAndRefreshAccessTokenForMap()
}

class OAuthFlow(private val credentialsService: CredentialsServiceInterface) : OAuthFlowInterface {
    private fun encode(value: String) = URLEncoder.encode(value, Charsets.UTF_8)

    /** Where the sign-in page sends the code; the web view watches for it. */
    private fun redirectUri() = "${mapAuthConfig.getMapAuthBaseUrl()}/oauth/callback"

    override fun getAuthorizeUrl(): String =
        "${mapAuthConfig.getMapAuthBaseUrl()}/oauth/authorize?response_type=code" +
            "&client_id=$CLIENT_ID&redirect_uri=${encode(redirectUri())}"

    override suspend fun exchangeCodeForMap(code: String) {
        requestTokens("grant_type=authorization_code&code=${encode(code)}&redirect_uri=${encode(redirectUri())}")
    }

    override suspend fun checkAndRefreshAccessTokenForMap() {
        val stored = credentialsService.getTokenStorage(MAP_TOKEN_KEY) ?: return
        val refreshToken = stored.refreshToken ?: return
        if (stored.accessTokenExpiry > System.currentTimeMillis() / 1000) return
        info("Map access token expired, refreshing.")
        try {
            requestTokens("grant_type=refresh_token&refresh_token=${encode(refreshToken)}")
        } catch (e: IOException) {
            errorLog("Failed to refresh the map access token.", e)
        }
    }

    /** Posts the grant to the token endpoint and stores the answer; a refresh token not sent again stays. */
    private suspend fun requestTokens(grant: String) = withContext(Dispatchers.IO) {
        val connection = URI("${mapAuthConfig.getMapAuthBaseUrl()}/oauth/token").toURL().openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        connection.outputStream.use { it.write("$grant&client_id=$CLIENT_ID".toByteArray()) }
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            throw IOException("Token request failed: HTTP ${connection.responseCode}")
        }
        val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        val previous = credentialsService.getTokenStorage(MAP_TOKEN_KEY)
        credentialsService.storeTokenStorage(
            MAP_TOKEN_KEY,
            TokenStorage(
                accessToken = json.getString("access_token"),
                refreshToken = json.optString("refresh_token").ifEmpty { previous?.refreshToken },
                accessTokenExpiry = System.currentTimeMillis() / 1000 + json.getLong("expires_in"),
            )
        )
    }
}
