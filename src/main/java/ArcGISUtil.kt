/*
 * Finds or installs the ArcGIS native runtime files and links ArcGIS authentication challenges to
 * the app's map OAuth token. initArcGIS looks first in the working directory, then in
 * ~/.arcgis/<ARCGIS_VERSION>, testing each with checkForArcGISInstall. If neither holds an
 * install, it looks for a source tree under app/resources or beside the jar and copies that tree
 * into the home location. initArcGISAuthentication registers a handler that blocks while the map
 * token is refreshed. It then reads the token through the credentials service from Koin's root
 * scope, so Koin must be started before any challenge arrives.
 */
import com.esri.arcgisruntime.internal.security.Token
import com.esri.arcgisruntime.security.AuthenticationChallenge
import com.esri.arcgisruntime.security.AuthenticationChallengeResponse
import com.esri.arcgisruntime.security.AuthenticationManager
import com.esri.arcgisruntime.security.UserCredential
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.oauth.mapAuthConfig
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import java.io.File
import java.nio.file.FileVisitOption
import java.nio.file.Files
import java.nio.file.Paths
import kotlinx.coroutines.runBlocking
import org.koin.mp.KoinPlatform

/**
 * Maps os.name to the jniLibs subfolder name, e.g. "Windows 11" gives WIN64. An unknown OS gives a
 * name no install contains, so the install check fails instead of throwing.
 */
private fun getNativeLibrarySubdirectory() : String {
    val osName = System.getProperty("os.name")
    // A missing os.name property throws IllegalStateException here.
    checkNotNull(osName)
    return when {
        osName.contains("mac", ignoreCase = true) -> "MACOS"
        osName.contains("windows", ignoreCase = true) -> "WIN64"
        osName.contains("linux", ignoreCase = true) -> "LX64"
        else -> "UNSUPPORTED_OS $osName"
    }
}

/**
 * True only when the directory, its resources and jniLibs subdirectories, and the OS folder inside
 * jniLibs all exist, e.g. jniLibs/LX64 on Linux.
 */
private fun checkForArcGISInstall(directory: File) : Boolean {
    info("Checking for ArcGIS install: ${directory.absolutePath}")
    // Check for basic directories
    if (!directory.isDirectory || !File(directory, "resources").isDirectory || !File(directory, "jniLibs").isDirectory) return false
    val jniLibs = File(directory, "jniLibs")
    // Check for right architecture
    val nativeTarget = File(jniLibs, getNativeLibrarySubdirectory())
    return nativeTarget.isDirectory
}

fun initArcGISAuthentication() {
    AuthenticationManager.setAuthenticationChallengeHandler { authenticationChallenge: AuthenticationChallenge ->
        val remoteResource = authenticationChallenge.remoteResource
        info("ArcGIS AuthenticationChallengeHandler for resource: ${remoteResource?.uri}")
        // The handler is synchronous, so it blocks this thread until the refresh finishes; the
        // token read below then sees the refreshed value.
        runBlocking {
            info(" blocking for checkAndRefreshAccessToken...")
            val oAuthFlow = OAuthFlowFactory.getOAuthFlowInterface()
            oAuthFlow.checkAndRefreshAccessTokenForMap()
            info(" blocking for checkAndRefreshAccessToken complete.")
        }
        info(" Checking if we have a token")
        val koin = KoinPlatform.getKoin()
        val rootScope = koin.scopeRegistry.rootScope
        val credentialsService = rootScope.get<CredentialsServiceInterface>()
        val tokenStorage = tokenStoreForMap(credentialsService)
        // A null storage and an empty token both fail the challenge with an
        // UnsupportedOperationException.
        if(tokenStorage?.accessToken.isNullOrEmpty()){
            errorLog("Failed to refresh access token.. failing with error")
            AuthenticationChallengeResponse(UnsupportedOperationException())
        } else {
            info(" We have a token, continue with authentication.")
            // Expiry is stored in seconds; ArcGIS expects milliseconds
            val tokenInfo = Token(tokenStorage?.accessToken!!, tokenStorage.accessTokenExpiry.toLong() * 1000L, true)
            val userCredential = UserCredential.createFromToken(tokenStorage.accessToken, mapAuthConfig.getMapAuthBaseUrl())
            userCredential.token = tokenInfo
            userCredential.password = " "
            userCredential.username = " "
            // Tells ArcGIS to retry the request with this token credential.
            AuthenticationChallengeResponse(AuthenticationChallengeResponse.Action.CONTINUE_WITH_CREDENTIAL, userCredential)
        }
    }
}

fun initArcGIS() {
    // When this JVM property is absent, the home-directory location stays null, so the home check
    // and the copy are both skipped.
    val arcgisVersion = System.getProperty("ARCGIS_VERSION")
    val currentDirectory = File(System.getProperty("user.dir"))
    val userHomeDirectory = File(System.getProperty("user.home"))
    // We're running from a program with ArcGIS install
    if (checkForArcGISInstall(currentDirectory)){
        info("Found ArcGIS Install: ${currentDirectory.absolutePath}")
        return
    }
    // We have an installed ArcGIS Native SDK already!
    var homeDirectoryArcgisLocation : File? = null
    if (arcgisVersion != null) {
        homeDirectoryArcgisLocation = File(userHomeDirectory, ".arcgis/$arcgisVersion")
        if (checkForArcGISInstall(homeDirectoryArcgisLocation)){
            info("Found ArcGIS Install: ${homeDirectoryArcgisLocation.absolutePath}")
            return
        }
    } else {
        info("arcgisVersion is null, can't check home directory for installation")
    }
    info("Did not find existing ArcGIS Install. Checking for source to install from.")
    // Haven't yet install ArcGIS, should we install ArcGIS?
    var oneMobileInstallResourcesDirectory : File = File(currentDirectory, "app/resources")
    // Otherwise falls back to a resources folder next to the jar or classes directory that
    // TreeCopier was loaded from.
    if (!checkForArcGISInstall(oneMobileInstallResourcesDirectory)){
        // We're running from a jar, should have embedded resources to copy
        val uri = TreeCopier::class.java.protectionDomain.codeSource.location.toURI()
        val path = Paths.get(uri)
        val jarDirectory = path.parent.toAbsolutePath().toString()
        oneMobileInstallResourcesDirectory = File(jarDirectory, "resources")
    }
    if (checkForArcGISInstall(oneMobileInstallResourcesDirectory)){
        // We could install ArcGIS
        info("Found installer directory, checking if we can install")
        var target : File? = null
        // Let's try the home directory.
        if (Files.isWritable(userHomeDirectory.toPath()) && homeDirectoryArcgisLocation != null) {
            // Home directory, look in .arcgis directory for version installed
            info("User home directory is writable, installing here: $homeDirectoryArcgisLocation")
            val parentDirectory = homeDirectoryArcgisLocation.parentFile
            // Creates only the .arcgis parent; the version folder itself is created by the walk.
            if (!parentDirectory.exists()){
                Files.createDirectories(parentDirectory.toPath())
            }
            target = homeDirectoryArcgisLocation
        }
        if (target != null) {
            info("Found target, attempting to copy.")
            // Copy ArcGIS Install
            val opts: MutableSet<FileVisitOption> = HashSet()
            val treeCopier = TreeCopier(oneMobileInstallResourcesDirectory.toPath(), target.toPath(), false)
            // With no options and unlimited depth, the walk visits the whole source tree without
            // following symbolic links.
            Files.walkFileTree(oneMobileInstallResourcesDirectory.toPath(), opts, Int.MAX_VALUE, treeCopier)
            info("Copying ArcGIS files complete.")
        } else {
            info("No target, not attempting to copy")
        }
    } else {
        info("Did not find source to install from, not attempting to copy")
    }
}
