/*
 * End-to-end tests of map sign-in against the server from startStandIn. The web view is opened as
 * App opens it, a user name is typed into the page by script, and the code from the completion is
 * exchanged for tokens. The stored token is then checked against what the map's authentication
 * challenge handler answers. This covers a refused sign-in, a reused code, refresh of an expired
 * token, and a token that cannot be refreshed.
 */
import com.esri.arcgisruntime.security.AuthenticationChallenge
import com.esri.arcgisruntime.security.AuthenticationChallengeResponse
import com.esri.arcgisruntime.security.AuthenticationManager
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.core.credentials.TokenStorage
import com.welvavex.kmp.oauth.MAP_TOKEN_KEY
import java.io.IOException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javafx.application.Platform
import javafx.concurrent.Worker
import javafx.embed.swing.JFXPanel
import javafx.scene.web.WebView
import javax.swing.JComponent
import javax.swing.SwingUtilities
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.koin.core.context.GlobalContext

class SignInTest {
    /**
     * Started per test instance, since JUnit creates one instance per test by default. Its port
     * becomes the sign-in base URL, which mapAuthConfig reads on every call.
     */
    private val server = startStandIn()
    private val credentials: CredentialsServiceInterface

    init {
        System.setProperty("unityfield.signInUrl", "http://localhost:${server.port}")
        // Koin is started only once per JVM, and later test instances reuse the same global
        // context.
        if (GlobalContext.getOrNull() == null) initKoin()
        credentials = GlobalContext.get().get()
        initArcGISAuthentication()
    }

    /**
     * Runs the block on the JavaFX thread and waits up to ten seconds. If the block throws, the
     * future is never completed, so the failure shows as a timeout.
     */
    private fun <T> onFx(block: () -> T): T =
        CompletableFuture<T>().also { future -> Platform.runLater { future.complete(block()) } }.get(10, TimeUnit.SECONDS)

    /** Opens the web view as App does, signs in with the user name and gives what its completion gets. */
    private fun signInThroughWebView(username: String): String {
        val completion = CompletableFuture<String>()
        lateinit var panel: JComponent
        SwingUtilities.invokeAndWait {
            val authorizeUrl = OAuthFlowFactory.getOAuthFlowInterface().getAuthorizeUrl()
            // Built on the Swing thread, as SwingPanel's factory would be.
            panel = DesktopKmpUtil().launchWebView(authorizeUrl) { completion.complete(it) }
        }
        // Looked up on every call because the JFXPanel's scene is set later. The web view is taken
        // to be the root's first child.
        val webView = { (panel as JFXPanel).scene?.root?.childrenUnmodifiable?.firstOrNull() as WebView? }
        // Script typed before the page has loaded would find no form, so this waits until the load
        // worker succeeds.
        waitFor { onFx { webView()?.engine?.loadWorker?.state == Worker.State.SUCCEEDED } }
        onFx {
            webView()!!.engine.executeScript(
                "document.getElementById('username').value = '$username'; document.getElementById('sign-in').click()"
            )
        }
        // Gets the code, or "error" when the page refuses.
        return completion.get(30, TimeUnit.SECONDS)
    }

    /**
     * Calls the installed challenge handler directly, with a challenge built from a fixed URL.
     */
    private fun challenge(): AuthenticationChallengeResponse =
        AuthenticationManager.getAuthenticationChallengeHandler().handleChallenge(AuthenticationChallenge { "https://map.example/tiles" })

    @Test
    fun `signing in through the web view stores the map token that answers the map's challenges`() {
        val code = signInThroughWebView("bob")
        runBlocking { OAuthFlowFactory.getOAuthFlowInterface().exchangeCodeForMap(code) }
        val stored = tokenStoreForMap(credentials)!!
        val response = challenge()
        assertEquals(AuthenticationChallengeResponse.Action.CONTINUE_WITH_CREDENTIAL, response.action)
        assertEquals(stored.accessToken, response.credential.token.accessToken)
        // The stored expiry is in seconds and the credential's is in milliseconds, hence the
        // factor of 1000.
        assertEquals(stored.accessTokenExpiry * 1000, response.credential.token.expiration)
    }

    @Test
    fun `refused sign-in, reused code, expired token and missing token`() {
        // An empty user name is expected to make the page refuse, so the completion gets "error"
        // instead of a code.
        assertEquals("error", signInThroughWebView(""))
        val flow = OAuthFlowFactory.getOAuthFlowInterface()
        val code = signInThroughWebView("ann")
        runBlocking { flow.exchangeCodeForMap(code) }
        // A code works once: the second exchange gets a non-OK status and throws IOException.
        assertThrows<IOException> { runBlocking { flow.exchangeCodeForMap(code) } }

        val stored = tokenStoreForMap(credentials)!!
        // An expiry of 0 marks the token as expired, so answering the challenge is expected to
        // refresh it with the stored refresh token.
        credentials.storeTokenStorage(MAP_TOKEN_KEY, stored.copy(accessTokenExpiry = 0))
        val refreshed = challenge().credential.token
        assertNotEquals(stored.accessToken, refreshed.accessToken)
        assertTrue(refreshed.expiration > System.currentTimeMillis())

        // An empty token with no refresh token cannot be refreshed, and the handler is expected to
        // answer with an UnsupportedOperationException.
        credentials.storeTokenStorage(MAP_TOKEN_KEY, TokenStorage("", null, 0))
        assertTrue(challenge().throwable is UnsupportedOperationException)
    }
}
