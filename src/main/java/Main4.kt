/*
 * Builds one Swing window in which a JLayeredPane holds two overlapping panels in the same default
 * layer: a JFXPanel showing an ArcGIS street map and a see-through Compose panel covering the
 * whole window. The Compose UI reads and writes top-level MutableState values, so a Counter button
 * click updates its count and also sets openAlertDialog. That flag makes the root Box paint a dark
 * veil. The map's JavaFX scene is attached asynchronously, after main has already added the panel
 * to the layout.
 */
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposePanel
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.esri.arcgisruntime.geometry.SpatialReference
import com.esri.arcgisruntime.layers.ArcGISTiledLayer
import com.esri.arcgisruntime.mapping.ArcGISMap
import com.esri.arcgisruntime.mapping.Basemap
import com.esri.arcgisruntime.mapping.view.MapView

import java.awt.Dimension

import javafx.application.Platform
import javafx.embed.swing.JFXPanel
import javafx.scene.Scene
import javafx.scene.layout.StackPane

import javax.swing.JButton
import javax.swing.JFrame
import javax.swing.JLayeredPane
import javax.swing.SwingUtilities
import javax.swing.UIManager

/**
 * Top-level Compose state shared by every composable that reads it; writes from a click trigger
 * recomposition of those readers.
 */
val northClicks = mutableStateOf(0)
val westClicks = mutableStateOf(0)
val eastClicks = mutableStateOf(0)
/**
 * Flipped to true by any Counter button; nothing shown sets it back to false.
 */
val openAlertDialog = mutableStateOf(false)

fun main() = SwingUtilities.invokeLater {
    val window = JFrame()
    // Set before the ComposePanel below is constructed.
    System.setProperty("compose.swing.render.on.graphics", "true")

    val jLayeredPane = JLayeredPane()

    // Fully transparent (alpha 0) default background for Swing panels created after this call.
    UIManager.put("Panel.background",java.awt.Color(0,0,0,0))

    val composePanel = ComposePanel()
    window.defaultCloseOperation = JFrame.EXIT_ON_CLOSE
    window.title = "SwingComposeWindow"
    window.contentPane.add(jLayeredPane)

    val panel = addArcGisMap()
    // Covers x 400..1200 of the 1200x800 window, leaving the left 400 pixels free of the map.
    panel.setBounds(400, 0, 800, 800)  // Position and size for the panel
    jLayeredPane.add(panel, JLayeredPane.DEFAULT_LAYER)

    // Spans the whole window, so it overlaps the map panel's area.
    composePanel.setBounds(0, 0, 1200, 800)
    composePanel.background = java.awt.Color(0, 0, 0, 0)
    composePanel.isOpaque = false
    jLayeredPane.add(composePanel, JLayeredPane.DEFAULT_LAYER)

    composePanel.setContent { ComposeContent() }

    composePanel.isOpaque = false
    composePanel.background = java.awt.Color(0, 0, 0, 0)
    window.setSize(1200, 800)
    window.isVisible = true
}

/**
 * Returns the JFXPanel at once, empty; its scene is only set later on the JavaFX thread.
 */
fun addArcGisMap(): JFXPanel {
    val jfxPanel = JFXPanel()

    // Deferred to a later Swing event, then handed to the JavaFX thread, where scene and MapView
    // must be built.
    SwingUtilities.invokeLater {
        Platform.runLater {
            val jfxStackPane = StackPane()
            val jfxScene = Scene(jfxStackPane)

            val map = ArcGISMap(SpatialReference.create(102100))
            map.basemap = Basemap(ArcGISTiledLayer("https://server.arcgisonline.com/ArcGIS/rest/services/World_Street_Map/MapServer"))

            val mapView = MapView()
            mapView.map = map

            jfxStackPane.children.add(mapView)
            jfxPanel.scene = jfxScene
        }
    }

    return jfxPanel
}

@Composable
fun ComposeContent() {
    // The colour is ARGB: 0xAA is 170/255 alpha, about 67% opaque black, once openAlertDialog is
    // true.
    Box(
        modifier = Modifier.fillMaxSize().background(
            if (openAlertDialog.value) {
                Color(0xAA000000)
            } else {
                Color.Transparent
            },
        ),
        contentAlignment = Alignment.TopStart,
    ) {
        // Left column is 300dp wide; the transparent Box takes the remaining width.
        Row {
//                show menu panels:
            Column(
                modifier = Modifier.fillMaxHeight().width(300.dp)
            ) {
                Row {
                    Counter(
                        "West",
                        westClicks,
                    )
                    Spacer(modifier = Modifier.width(25.dp))
                }
            }
//                show map:
            Box(
                modifier = Modifier.fillMaxSize().background(
                    Color.Transparent,
                ),
            ) {
            }
        }
    }
}

@Composable
fun Counter(
    text: String,
    counter: MutableState<Int>,
) {
    // 130dp square: 30dp label row, 25dp spacer, and the remaining 75dp for the centred button.
    Surface(
        modifier = Modifier.size(130.dp, 130.dp),
        shape = RoundedCornerShape(4.dp),
        color = Color(180, 180, 180),
    ) {
        Column {
            Box(Modifier.height(30.dp).fillMaxWidth(), contentAlignment = Alignment.Center) {
                // For text "West" and count 3 this reads "WestClicks: 3".
                Text(
                    "${text}Clicks: ${counter.value}",
                )
            }
            Spacer(modifier = Modifier.height(25.dp))
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Button(
                    onClick = {
                        counter.value += 1
                        openAlertDialog.value = true
                    },
                ) {
                    Text(text)
                }
            }
        }
    }
}

/**
 * Creates a JButton with a 100x100 preferred size and a tooltip built from text; each click runs
 * action on the Swing event thread.
 */
fun actionButton(
    text: String,
    action: () -> Unit,
) = JButton(text).also { button ->
    button.toolTipText = "Tooltip for $text button."
    button.preferredSize = Dimension(100, 100)

    button.addActionListener { action() }
}
