/*
 * Tests startup against a local component server. downloadProgress points the components URL
 * property at that server, runs AssetDownloaderScreen and records each progress value until 100
 * (done) or -1 (failed). The download tests then check those values and the files left in the
 * temporary work and home folders, which the constructor makes user.dir and user.home. The other
 * tests check LoadingView's text and the keyboard hide on a tap.
 */
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import com.esri.arcgisruntime.security.AuthenticationManager
import com.welvavex.kmp.compose.KeyboardDelegate
import com.welvavex.kmp.compose.KeyboardDelegateHolder
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class StartupTest {
    /**
     * The served zip holds an empty jniLibs/LX64 folder and 300,000 random bytes in
     * resources/data.bin; JUnit makes a new instance for each test by default, so each test gets
     * its own server and folders.
     */
    private val server = startStandIn()
    private val work: Path = Files.createTempDirectory("work")
    private val home: Path = Files.createTempDirectory("home")

    init {
        System.setProperty("user.dir", work.toString())
        System.setProperty("user.home", home.toString())
        // The success test expects the install under home/.arcgis/100.15.0, so this value and that
        // path must change together.
        System.setProperty("ARCGIS_VERSION", "100.15.0")
    }

    private fun downloadProgress(path: String): List<Float> {
        System.setProperty(COMPONENTS_URL_PROPERTY, "http://localhost:${server.port}$path")
        // A thread-safe list, since the screen's callback and the waitUntil check can use it from
        // different threads.
        val progress = CopyOnWriteArrayList<Float>()
        runComposeUiTest {
            setContent { AssetDownloaderScreen { progress.add(it) } }
            // Throws after 30 s, failing the test, if the last value is neither 100 nor -1.
            waitUntil(timeoutMillis = 30_000) { progress.lastOrNull().let { it == 100f || it == -1f } }
        }
        return progress
    }

    @Test
    fun `components download with progress, unpack into app resources and install into the home folder`() {
        val progress = downloadProgress("/components.zip")
        assertEquals(100f, progress.last())
        // Requires at least one value strictly between 0 and 100 before the final 100: [37.5,
        // 81.2, 100] passes, while [100] or [0, 100] fails.
        assertTrue(progress.size > 2 && progress.dropLast(1).all { it > 0f && it < 100f }, "$progress")
        assertTrue(Files.isRegularFile(work.resolve("app/resources/resources/data.bin")))
        assertTrue(Files.isRegularFile(home.resolve(".arcgis/100.15.0/resources/data.bin")))
        assertNotNull(AuthenticationManager.getAuthenticationChallengeHandler())
    }

    @Test
    fun `a failed download reports the generic error`() {
        assertEquals(listOf(-1f), downloadProgress("/missing.zip"))
        // The server has no context for /missing.zip and answers 404; -1 must be the only report,
        // and nothing may be unpacked.
        assertFalse(Files.exists(work.resolve("app/resources")))
    }

    @Test
    fun `the loading view shows the text of each progress state`() = runComposeUiTest {
        var progress by mutableStateOf(42f)
        setContent { AppTheme { LoadingView(progress) } }
        onNodeWithText("Downloading additional components...").assertExists()
        progress = 100f
        onNodeWithText("Launching Unity Field...").assertExists()
        // -2 and -1 are different failures: an untrusted certificate and the generic launch error.
        progress = -2f
        onNodeWithText("certificate is not trusted", substring = true).assertExists()
        progress = -1f
        onNodeWithText("could not be launched", substring = true).assertExists()
    }

    @Test
    fun `a tap outside a control hides the keyboard`() = runComposeUiTest {
        var hides = 0
        KeyboardDelegateHolder.setDelegate(object : KeyboardDelegate {
            override fun hide() {
                hides++
            }
        })
        setContent { FocusRequestOverlay {} }
        onRoot().performTouchInput { click() }
        assertEquals(1, hides)
    }
}
