/*
 * Unity Field's screens after start-up: sign-in through the web view, then the map with the latest
 * location.
 */
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.unit.dp
import com.welvavex.kmp.compose.DesktopKmpUtilInterface
import com.welvavex.kmp.compose.modus.ButtonType
import com.welvavex.kmp.compose.modus.ModusButton
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.core.credentials.TokenStorage
import com.welvavex.kmp.location.compose.LocationDelegateHolder
import com.welvavex.kmp.location.compose.LocationEvent
import com.welvavex.kmp.oauth.MAP_TOKEN_KEY
import com.welvavex.kmp.oauth.OAuthFlowInterface
import com.welvavex.kmp.util.errorLog
import java.io.IOException
import javax.swing.JComponent
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import org.koin.mp.KoinPlatform

/** Gives the OAuth flow that Koin holds. */
object OAuthFlowFactory {
    /**
     * Looks the flow up in Koin's global context on each call, so it works outside composition, as
     * in SwingPanel's factory, but Koin must be started first. Where oAuthModule is loaded, every
     * call returns the same OAuthFlow.
     */
    fun getOAuthFlowInterface(): OAuthFlowInterface = KoinPlatform.getKoin().get()
}

/** The stored map token, or null before sign-in. */
fun tokenStoreForMap(credentialsService: CredentialsServiceInterface): TokenStorage? =
    credentialsService.getTokenStorage(MAP_TOKEN_KEY)

/** The sign-in screen while no map token is stored, then the map screen. */
@Composable
fun App(applicationContext: DesktopKmpUtilInterface, appVersionDisplayName: String) {
    // Resolved from Koin within composition. dataModule binds it to the in-memory
    // CredentialsService, so a stored token lasts only for the run.
    val credentialsService = koinInject<CredentialsServiceInterface>()
    // Read once, when App is first composed. Only the sign-in callback below changes it, and it
    // only ever sets it to true, so nothing here returns the user to the sign-in screen.
    var signedIn by remember { mutableStateOf(tokenStoreForMap(credentialsService) != null) }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        if (signedIn) {
            MapScreen(applicationContext)
        } else {
            // The callback runs only after exchangeCodeForMap has stored the token, so MapScreen
            // starts with a map token present.
            SignInScreen(applicationContext, appVersionDisplayName) { signedIn = true }
        }
    }
}

/** The version and a Sign in button that shows the sign-in page; a code from it is exchanged for tokens. */
@Composable
private fun SignInScreen(applicationContext: DesktopKmpUtilInterface, appVersionDisplayName: String, onSignedIn: () -> Unit) {
    // While this is true, the web view panel takes the place of the version and the button. It is
    // reset before the code is handled, so a failed exchange returns to the button with a message.
    var showWebView by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    // The web view's completion is called from outside composition. Launching in this scope runs
    // the state changes and the suspend exchange in composition's context, and cancels them if the
    // screen leaves.
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("Unity Field", Modifier.padding(16.dp), style = MaterialTheme.typography.headlineMedium)
        if (showWebView) {
            // SwingPanel calls its factory when the panel is first composed, so the authorize URL
            // is built and the web view opened once each time showWebView turns true.
            SwingPanel(modifier = Modifier.fillMaxSize(), factory = {
                val flow = OAuthFlowFactory.getOAuthFlowInterface()
                applicationContext.launchWebView(flow.getAuthorizeUrl()) { result ->
                    scope.launch {
                        showWebView = false
                        // The web view reports a refused or cancelled sign-in as the literal
                        // "error" instead of a code.
                        if (result == "error") {
                            message = "Sign-in was cancelled or refused."
                        } else {
                            try {
                                // Posts the code on the IO dispatcher. A non-OK answer throws
                                // IOException before anything is stored, so onSignedIn is skipped
                                // and the message is shown.
                                flow.exchangeCodeForMap(result)
                                onSignedIn()
                            } catch (e: IOException) {
                                errorLog("Failed to exchange the authorization code.", e)
                                message = "Sign-in failed."
                            }
                        }
                    }
                }
            })
        } else {
            Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("Version $appVersionDisplayName")
                message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // Clearing the message first means a new attempt does not show the previous error
                // under the web view's return.
                ModusButton(text = "Sign in", type = ButtonType.PILL) {
                    message = null
                    showWebView = true
                }
            }
        }
    }
}

/** The map panel, with the latest location's latitude and longitude over it while it shows. */
@Composable
private fun MapScreen(applicationContext: DesktopKmpUtilInterface) {
    // Filled in later by launchMapView's callback. Until then only the location text shows.
    var mapPanel by remember { mutableStateOf<JComponent?>(null) }
    var location by remember { mutableStateOf<LocationEvent?>(null) }
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the map view is requested once each time the screen enters
        // composition. The map Node is ignored, and only the Swing panel is embedded.
        applicationContext.launchMapView { panel, _ -> mapPanel = panel }
    }
    // Starts location updates when the screen enters composition and stops them when it leaves.
    DisposableEffect(Unit) {
        // Heading reports are dropped. With the default NoLocationDelegate no report arrives, and
        // the text stays on "Waiting for a location...".
        LocationDelegateHolder.startUpdatingLocation({ location = it }, {})
        onDispose { LocationDelegateHolder.stopUpdatingLocation() }
    }
    Column(Modifier.fillMaxSize()) {
        Text(
            location?.let { "Latitude ${it.latitude}, longitude ${it.longitude}" } ?: "Waiting for a location...",
            Modifier.padding(8.dp),
        )
        // The factory returns the panel already built, so the map is embedded rather than
        // recreated.
        mapPanel?.let { panel -> SwingPanel(modifier = Modifier.fillMaxSize(), factory = { panel }) }
    }
}
