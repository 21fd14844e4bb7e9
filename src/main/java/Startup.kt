/*
 * What Unity Field's main() starts with: the download of additional components, the view models,
 * the theme and the wrappers that the window content sits in.
 */
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModel
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.welvavex.kmp.compose.KeyboardDelegateHolder
import com.welvavex.kmp.compose.theme.ColorPallet
import com.welvavex.kmp.compose.theme.ModusTheme
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import java.io.File
import java.net.URI
import java.nio.file.Paths
import java.util.Properties
import java.util.zip.ZipFile
import javax.net.ssl.SSLHandshakeException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.compose.viewmodel.koinViewModel

/** The system property that names the URL of the additional components' zip. */
const val COMPONENTS_URL_PROPERTY = "unityfield.componentsUrl"

/**
 * Prepares the app once, off the UI thread, and reports the progress: above 0 and below 100 while
 * the components download, 100 when done, -2 on a certificate error and -1 on any other failure.
 */
@Composable
fun AssetDownloaderScreen(onProgress: (Float) -> Unit) {
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) { onProgress(prepareComponents(onProgress)) }
    }
}

/**
 * Sets up SSL, downloads the components into app/resources when a URL is set and they are not
 * there yet, installs ArcGIS from them and sets up its authentication. Returns the final progress.
 */
private fun prepareComponents(onProgress: (Float) -> Unit): Float = try {
    setupSsl()
    val resources = File(System.getProperty("user.dir"), "app/resources")
    val url = System.getProperty(COMPONENTS_URL_PROPERTY)
    if (url != null && !resources.exists()) downloadComponents(url, resources, onProgress)
    initArcGIS()
    initArcGISAuthentication()
    100f
} catch (e: SSLHandshakeException) {
    errorLog("Certificate error while preparing the app.", e)
    SSL_CERTIFICATION_ERROR
} catch (e: Exception) {
    errorLog("Failed to prepare the app.", e)
    GENERIC_ERROR
}

/** Downloads the zip at url, reporting the share of bytes received, and unpacks it into target. */
private fun downloadComponents(url: String, target: File, onProgress: (Float) -> Unit) {
    info("Downloading additional components from $url")
    val connection = URI(url).toURL().openConnection()
    val length = connection.contentLengthLong
    val zip = File.createTempFile("components", ".zip")
    try {
        connection.getInputStream().use { input ->
            zip.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                var received = 0L
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    output.write(buffer, 0, count)
                    received += count
                    onProgress(if (length > 0) (received * 100f / length).coerceIn(1f, 99f) else 1f)
                }
            }
        }
        ZipFile(zip).use { zipFile ->
            zipFile.entries().asSequence().forEach { entry ->
                val file = File(target, entry.name)
                if (entry.isDirectory) {
                    file.mkdirs()
                } else {
                    file.parentFile.mkdirs()
                    zipFile.getInputStream(entry).use { input -> file.outputStream().use { input.copyTo(it) } }
                }
            }
        }
    } finally {
        zip.delete()
    }
}

/** True when checkMacOSGatekeeper() found the app running from a translocated copy. */
var isAppTranslocated = false
    private set

/** On macOS, finds out whether Gatekeeper runs the app from an App Translocation copy. */
fun checkMacOSGatekeeper() {
    if (!System.getProperty("os.name").orEmpty().contains("mac", ignoreCase = true)) return
    val location = Paths.get(TreeCopier::class.java.protectionDomain.codeSource.location.toURI()).toString()
    if (location.contains("/AppTranslocation/")) {
        errorLog("Unity Field runs from a translocated copy at $location. Move it into Applications and start it again.")
        isAppTranslocated = true
    }
}

/** The splash screen's state: the build's version. */
class SplashViewModel : ViewModel() {
    val appVersionDisplayName: State<String> = mutableStateOf(
        Properties().apply {
            SplashViewModel::class.java.getResourceAsStream("/version.properties")?.use { load(it) }
        }.getProperty("version", "")
    )
}

/** The main window's state. */
class MainViewModel : ViewModel() {
    val shouldDisplayMainScreenContent = !isAppTranslocated
}

/** The view model of type T, resolved through Koin. */
@Composable
inline fun <reified T : ViewModel> injectViewModelClass(): Lazy<T> = lazyOf(koinViewModel<T>())

/** The Modus theme in the system's dark or light setting. */
@Composable
fun AppTheme(content: @Composable () -> Unit) = ModusTheme(isSystemInDarkTheme(), ColorPallet.MODUS, content)

/** The app's main window. */
val LocalWindowState = staticCompositionLocalOf<ComposeWindow?> { null }

/** Lays out the content full size; a tap outside a focused control clears the focus and hides the keyboard. */
@Composable
fun FocusRequestOverlay(content: @Composable () -> Unit) {
    val focusManager = LocalFocusManager.current
    Box(
        Modifier.fillMaxSize().pointerInput(Unit) {
            detectTapGestures {
                focusManager.clearFocus()
                KeyboardDelegateHolder.hide()
            }
        }
    ) {
        content()
    }
}

/** The application's own life cycle, resumed while it runs, where Compose provides none (outside a window). */
private class ApplicationLifecycleOwner : LifecycleOwner {
    override val lifecycle = LifecycleRegistry.createUnsafe(this).apply { currentState = Lifecycle.State.RESUMED }
}

/**
 * Logs each change of the app's life cycle, then shows the content. The events replayed for the
 * states reached before observing starts are logged only when useRetriableEvents is true.
 */
@Composable
fun AppLifecycleWrapper(useRetriableEvents: Boolean = true, content: @Composable () -> Unit = {}) {
    val locals = currentComposer.currentCompositionLocalMap
    val lifecycle = remember(locals) {
        (runCatching { locals[LocalLifecycleOwner] }.getOrNull() ?: ApplicationLifecycleOwner()).lifecycle
    }
    DisposableEffect(lifecycle, useRetriableEvents) {
        var replaying = true
        val observer = LifecycleEventObserver { _, event ->
            if (useRetriableEvents || !replaying) info("App lifecycle: $event")
        }
        lifecycle.addObserver(observer)
        replaying = false
        onDispose { lifecycle.removeObserver(observer) }
    }
    content()
}
