/*
 * Starts the desktop app: it runs the macOS check, loads the Windows location library and installs
 * keyboard and location delegates, starts Koin, and then opens the main window. A single Float,
 * progress, is shared between the asset downloader's callback and the window content. The window
 * shows LoadingView until progress equals exactly 100, and then shows App. Koin must be started
 * before the window content runs, because the window resolves view models through Koin.
 */
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.welvavex.di.dataModule
import com.welvavex.di.platformCoreModule
import com.welvavex.kmp.compose.KeyboardDelegateHolder
import com.welvavex.kmp.compose.NoOpKeyboardDelegate
import com.welvavex.kmp.compose.isWindows
import com.welvavex.kmp.compose.di.commonModule
import com.welvavex.kmp.compose.di.desktopOnlyModule
import com.welvavex.kmp.compose.theme.LocalLoginViewColors
import com.welvavex.kmp.location.compose.LocationDelegateHolder
import com.welvavex.kmp.location.compose.LocationEvent
import com.welvavex.kmp.location.compose.NoLocationDelegate
import com.welvavex.kmp.oauth.di.oAuthModule
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import com.welvavex.unity.location.FxLocationManager
import com.welvavex.unity.location.LocationDesiredAccuracy
import dev.icerock.moko.resources.compose.painterResource
import java.io.File
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.context.GlobalContext

/**
 * LoadingView treats these two values as error states rather than percentages. Being negative,
 * they cannot be confused with download progress from 0 to 100.
 */
internal const val GENERIC_ERROR = -1f
internal const val SSL_CERTIFICATION_ERROR = -2f
/**
 * The native libraries and Koin are set up before any window content is composed, because that
 * content relies on the delegates and on Koin.
 */
fun main() = application {
    checkMacOSGatekeeper()
    initNativeLibraries()
    initKoin()

    // Starts at 0, and LoadingView draws nothing for 0 because it only shows content when progress
    // is above 0, so the screen stays blank until the downloader first reports.
    var progress by remember { mutableStateOf(0f) }
    val windowState = rememberWindowState()

    // React to app life cycle state changes.
    AppLifecycleWrapper()

    // Downloads additional components and reports the download progress.
    AssetDownloaderScreen { downloaderProgress ->
        progress = downloaderProgress
    }

    // Closing this window ends the whole application, not just the window.
    Window(onCloseRequest = ::exitApplication, title = "Unity Field", state = windowState) {
        val splashViewModel: SplashViewModel = koinViewModel()
        val appVersionDisplayName by splashViewModel.appVersionDisplayName
        val mainViewModel by injectViewModelClass<MainViewModel>()
        // Early out when the main screen content shouldn't be displayed.
        if (!mainViewModel.shouldDisplayMainScreenContent) {
            // Returning here leaves the window open but with no content.
            return@Window
        }

        AppTheme {
            CompositionLocalProvider(
                LocalWindowState provides window
            ) {
                // Gives the nested content a Density receiver for converting between dp and
                // pixels.
                LocalDensity.current.run {
                    FocusRequestOverlay {
                        Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.primary)) {
                            // This is an exact float comparison. A value of 99.9, or either error
                            // sentinel, keeps LoadingView on screen, and only 100f switches to
                            // App.
                            if (progress != 100f) {
                                LoadingView(progress)
                            } else {
                                // This second wrapper covers only App and turns off retriable
                                // events. The wrapper above, outside the window, keeps the
                                // default.
                                AppLifecycleWrapper(useRetriableEvents = false) {
                                    App(applicationContext = DesktopKmpUtil(), appVersionDisplayName = appVersionDisplayName)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * This only does anything on Windows. It looks for the location DLL under the working directory,
 * trying the release layout first and then the dev build layout. If neither file exists, it logs
 * the problem and returns without installing delegates, so whatever delegates are already in place
 * stay. If loading the DLL throws, the error is logged and rethrown, which stops startup.
 */
fun initNativeLibraries() {
    if (isWindows()) {
        val locationDriverRelease = "\\app\\resources\\jniLibs\\WIN64\\FxLocationManager.dll"
        val locationDriverDev = "\\build\\libraries\\windows\\jniLibs\\WIN64\\FxLocationManager.dll"
        var file = File(System.getProperty("user.dir") + locationDriverRelease)
        if (!file.exists()) {
            info("Native library doesn't exist at path ${file.absolutePath}, trying dev build directory instead.")
            val devFile = File(System.getProperty("user.dir") + locationDriverDev)
            if (devFile.exists()) {
                file = devFile
                info("Found native library at path at path ${file.absolutePath}.")
            } else {
                info("Failed to find native library in dev build directory at path ${devFile.absolutePath}.")
            }

        }

        // If neither path exists, file still holds the release path, so the error message reports
        // that path.
        if (!file.exists()) {
            errorLog("Failed to find native library, giving up: ${file.absolutePath} and continuing. Native features on Windows will not work.")
            return
        }

        info("Attempting to load location driver from: ${file.absolutePath}")
        try {
            System.load(file.absolutePath)
        } catch (ex: Throwable) {
            errorLog("Failed to load library.", ex)
            // Rethrowing here means a DLL that exists but cannot be loaded stops the app, unlike a
            // missing DLL, which only logs.
            throw ex
        }

        // Both delegates call into FxLocationManager, so they are installed only after System.load
        // has succeeded. Any keyboard method other than hide keeps the NoOpKeyboardDelegate
        // behaviour.
        class WindowsKeyboard : NoOpKeyboardDelegate() {
            override fun hide() {
                FxLocationManager.hideTipMainWindow()
            }
        }
        KeyboardDelegateHolder.setDelegate(WindowsKeyboard())

        // Always asks for high accuracy and passes the caller's location and heading callbacks
        // straight to the manager.
        class WindowsLocation(private val locationManager: FxLocationManager) : NoLocationDelegate() {
            override fun startUpdatingLocation(
                locationCallback: (LocationEvent) -> Unit,
                headingCallback: (headingAngle: Double) -> Unit,
            ) {
                locationManager.startUpdatingLocation(
                    LocationDesiredAccuracy.LOCATION_DESIRED_ACCURACY_HIGH,
                    locationCallback,
                    headingCallback
                )
            }

            override fun stopUpdatingLocation() {
                locationManager.stopUpdatingLocation()
            }
        }
        // A new FxLocationManager is created here and kept by the delegate for the rest of the
        // session.
        LocationDelegateHolder.setDelegate(WindowsLocation(FxLocationManager()))
    }
}

/**
 * Registers the modules in Koin's global context. Koin throws if the global context is started a
 * second time, so this must run only once per process.
 */
fun initKoin() {
    GlobalContext.startKoin {
        modules(
            platformCoreModule,
            dataModule(),
            commonModule(),
            desktopOnlyModule(DesktopKmpUtil()),
            oAuthModule(),
        )
    }
}

/**
 * Maps progress to what is shown. -1 shows the generic launch error, and -2 shows the certificate
 * error. A value above 0 and below 100 shows a determinate indicator, and 100 or more shows an
 * indeterminate indicator with the launching text. Zero and any other non-positive value leave the
 * column empty. For example, 42f draws the indicator at 0.42 together with the downloading text.
 */
@Composable
fun LoadingView(progress: Float) {
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.SpaceEvenly,
    ) {
        when (progress) {
            GENERIC_ERROR -> {
                BackgroundImages()
                Text(text = text(SharedRes.strings.error_launching_welvavex_unity_field),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.headlineSmall)
            }
            SSL_CERTIFICATION_ERROR -> {
                BackgroundImages()
                Text(
                    text = text(SharedRes.strings.network_certificate_invalid_error_message),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.headlineSmall
                )
            }
            else -> {
                if (progress > 0f) {
                    BackgroundImages()
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top
                    ) {
                        if (progress < 100f) {
                            CircularProgressIndicator(
                                progress = { progress / 100 },
                            )
                            Spacer(Modifier.height(16.dp))
                            Text(text = text(SharedRes.strings.downloading_additional_components),
                                style = MaterialTheme.typography.headlineSmall)

                        } else {
                            CircularProgressIndicator()
                            Spacer(Modifier.height(16.dp))
                            Text(text = text(SharedRes.strings.launching_welvavex_unity_field),
                                style = MaterialTheme.typography.headlineSmall)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Stacks three images in a 125dp-high box, each aligned to the bottom centre. The two city layers
 * are tinted from LocalLoginViewColors, and the group image is drawn last so it sits on top.
 */
@Composable
private fun BackgroundImages() {
    // City background images
    Box(
        modifier = Modifier.fillMaxWidth().height(125.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Image(
            painter = painterResource(SharedRes.images.login_bg_city_back),
            contentDescription = "login_bg_city_back",
            modifier = Modifier.fillMaxSize(),
            alignment = Alignment.BottomCenter,
            colorFilter = ColorFilter.tint(LocalLoginViewColors.current.cityBackImageTintColor)
        )
        Image(
            painter = painterResource(SharedRes.images.login_bg_city_front),
            contentDescription = "login_bg_city_front",
            modifier = Modifier.fillMaxSize(),
            alignment = Alignment.BottomCenter,
            colorFilter = ColorFilter.tint(LocalLoginViewColors.current.cityFrontImageTintColor)
        )
        // When this image's size changes, the change animates over 600 ms and starts after a 300
        // ms delay.
        Image(
            painter = painterResource(SharedRes.images.login_bg_group),
            contentDescription = "login_bg_group",
            modifier = Modifier.fillMaxWidth().fillMaxHeight()
                .animateContentSize(animationSpec = tween(durationMillis = 600, delayMillis = 300)),
            alignment = Alignment.BottomCenter
        )
    }
}
