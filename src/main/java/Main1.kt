/*
 * Builds a desktop window that layers Compose UI panels and a JavaFX-hosted ArcGIS map inside one
 * Swing JLayeredPane. main starts JavaFX, then on the Swing event thread it creates the frame,
 * wraps it in a SwingContainer, adds a left Compose panel with a button, and later adds the map
 * panel once the JavaFX thread has built its scene. showDialog and hideDialog push and pop a
 * full-size Compose overlay through the shared swingContainer, hopping onto the Swing thread
 * first. The lateinit globals are set only inside main's Swing callback, so anything that reads
 * them must run after it.
 */
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposePanel
import androidx.compose.ui.graphics.Color
import com.esri.arcgisruntime.geometry.SpatialReference
import com.esri.arcgisruntime.layers.ArcGISTiledLayer
import com.esri.arcgisruntime.mapping.ArcGISMap
import com.esri.arcgisruntime.mapping.Basemap
import com.esri.arcgisruntime.mapping.view.MapView
import com.welvavex.kmp.compose.modus.ButtonType
import com.welvavex.kmp.compose.modus.ModusButton
import com.welvavex.kmp.compose.theme.ColorPallet
import com.welvavex.kmp.compose.theme.ModusTheme
import javafx.application.Platform
import javafx.embed.swing.JFXPanel
import javafx.scene.Scene
import javafx.scene.layout.StackPane
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.JLayeredPane
import javax.swing.SwingUtilities

lateinit var jFrame: JFrame
lateinit var swingLayeredPane: JLayeredPane
private const val SCREEN_WIDTH: Int = 1200
private const val SCREEN_HEIGHT: Int = 800
private const val LEFT_PANEL_WIDTH: Int = 400
lateinit var swingContainer: SwingContainer

fun main() {
    // Set before any ComposePanel is created so Compose renders through Swing graphics, which lets
    // the non-opaque panels be layered over other Swing content.
    System.setProperty("compose.swing.render.on.graphics", "true")

    // ignore all uncaught exceptions
    Thread.setDefaultUncaughtExceptionHandler { _, _ ->
        // nop
    }
    // Platform.startup initializes the JavaFX toolkit and runs this lambda on the JavaFX thread,
    // so all Swing work is re-posted to the event dispatch thread.
    Platform.startup {
        SwingUtilities.invokeLater {
            swingLayeredPane = JLayeredPane()
            swingLayeredPane.setSize(SCREEN_WIDTH, SCREEN_HEIGHT)
            swingLayeredPane.isVisible = true
            jFrame = JFrame("JavaFX Hello World").apply {
                defaultCloseOperation = JFrame.EXIT_ON_CLOSE
                setSize(SCREEN_WIDTH, SCREEN_HEIGHT)
                isVisible = true
                // The layered pane becomes the content pane, so every panel added later through
                // swingContainer sits inside it.
                contentPane = swingLayeredPane
            }
            swingContainer = SwingContainer(jFrame)
            val leftPanel = createComposePanel(content = {
                ModusTheme(isDarkTheme = false, colorPallet = ColorPallet.MODUS) {
                    ModusButton(text = "Show dialog", type = ButtonType.PILL) { showDialog() }
                }
            })
            leftPanel.isVisible = true
            leftPanel.isOpaque = false
            swingContainer.putLeft(leftPanel, 0)

            // The map panel arrives later through the callback, which runs on the JavaFX thread,
            // so the inner invokeLater moves the Swing changes back to the event thread.
            createArcGISPanel() {
                SwingUtilities.invokeLater {
                    it.isVisible = true
                    swingContainer.putRight(it, 40)
                }
            }
        }
    }
}

/**
 * Runs from the Compose button click, and the overlay is built and added on the Swing thread
 * rather than inside the click handler.
 */
fun showDialog() {
    println("Showing dialog")
    SwingUtilities.invokeLater {
        swingContainer.putFull(createDialogPanel(), 0)
    }
}

/**
 * Makes the same swingContainer.pop call as the dialog's Close Me button, also posted to the Swing
 * thread.
 */
fun hideDialog() {
    println("Hiding dialog")
    SwingUtilities.invokeLater {
        swingContainer.pop()
    }
}


@Composable
fun LeftContent() {
    ModusTheme(isDarkTheme = false, colorPallet = ColorPallet.MODUS) {
    }
}

@Composable
fun AnotherComposeScreen(alphaBackground: Float = 1.0f) {
    ModusTheme(isDarkTheme = true, colorPallet = ColorPallet.MODUS) {
        Column(
            Modifier.fillMaxSize().background(Color.LightGray.copy(alpha = alphaBackground)),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            ModusButton(text = "Close Me", type = ButtonType.PILL) {
                swingContainer.pop()
            }
        }
    }
}

/**
 * The panel is made non-opaque so Swing still paints whatever lies beneath areas the composable
 * leaves transparent.
 */
fun createComposePanel(content: @Composable () -> Unit): JComponent {
    val panel = ComposePanel()
    panel.setContent(content)
    panel.setOpaque(false)
    return panel
}

/**
 * Uses AnotherComposeScreen with its default alpha of 1.0, so the dialog's background is fully
 * opaque even though the panel itself is not.
 */
fun createDialogPanel(): JComponent {
    val panel = ComposePanel()
    panel.setContent {
        AnotherComposeScreen()
    }
    panel.setOpaque(false)
    return panel
}

/**
 * The JFXPanel is created on the Swing thread, while its scene, map and MapView are built on the
 * JavaFX thread. andThen is then invoked from the JavaFX thread.
 */
fun createArcGISPanel(andThen: (JComponent) -> Unit) {
    SwingUtilities.invokeLater {
        val jfxPanel = JFXPanel()
        Platform.runLater {
            val jfxStackPane = StackPane()
            val jfxScene = Scene(jfxStackPane)
            val map = ArcGISMap(SpatialReference.create(102100)).apply {
                basemap = Basemap(
                    ArcGISTiledLayer("https://server.arcgisonline.com/ArcGIS/rest/services/World_Street_Map/MapServer")
                )
            }
            val mapView = MapView().apply {
                setMap(map)
            }
            jfxStackPane.children.add(mapView)
            // The scene is attached before andThen runs, so the panel handed to the caller already
            // holds the map view.
            jfxPanel.scene = jfxScene
            andThen(jfxPanel)
        }
    }
}
