import java.nio.file.Files
import kotlin.random.Random

/** Waits up to timeoutMillis for the condition to hold. */
fun waitFor(timeoutMillis: Long = 30_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out waiting" }
        Thread.sleep(50)
    }
}

/** The sign-in stand-in on a free loopback port, serving components laid out as an ArcGIS install. */
fun startStandIn(): SignInStandInServer {
    val components = Files.createTempDirectory("components")
    Files.createDirectories(components.resolve("jniLibs/LX64"))
    Files.createDirectories(components.resolve("resources"))
    Files.write(components.resolve("resources/data.bin"), Random(1).nextBytes(300_000))
    return SignInStandInServer(0, components)
}
