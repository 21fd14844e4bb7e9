/*
 * Returns a Swing panel that hosts a JavaFX WebView loading the authorization URL. It reports to
 * completion either the text after "code=" or "error" whenever the location changes. The JavaFX
 * scene is built later on the FX thread, so the panel is blank until that runs.
 */
import com.sun.webkit.network.CookieManager

import java.net.CookieHandler

import javafx.application.Platform
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.embed.swing.JFXPanel
import javafx.scene.Scene
import javafx.scene.layout.StackPane
import javafx.scene.web.WebView

import javax.swing.JComponent

fun displayWebView(authorizationUrl: String, completion: (String) -> Unit)
    : JComponent {

    val authorizationCode = StringBuilder()

    // This stops the JavaFX runtime from exiting when no JavaFX window remains.
    Platform.setImplicitExit(false)
    // Constructing the JFXPanel starts the JavaFX runtime that Platform.runLater needs.
    val jfxPanel = JFXPanel()

    Platform.runLater {
        val jfxStackPane = StackPane()
        val jfxScene = Scene(jfxStackPane)
        val webView = WebView()
        val webEngine = webView.engine

        CookieHandler.setDefault(CookieManager())
        webEngine.load(authorizationUrl)

        // Watch redirects for the authorization code or an error
        webEngine.locationProperty()
            .addListener(ChangeListener { observable: ObservableValue<out String>?, oldValue: String?, newValue: String? ->
                val location = newValue as String
                if (location.contains("code=")) {
                    val parts = location.split("code=")
                    // Cleared first, so a second redirect containing a code hands on that code alone.
                    authorizationCode.setLength(0)
                    authorizationCode.append(parts[1])
                    completion(authorizationCode.toString())
                } else if (location.contains("error=")) {
                    completion("error")
                }
            })

        jfxStackPane.children.add(webView)
        jfxPanel.scene = jfxScene
    }

    return jfxPanel
}
