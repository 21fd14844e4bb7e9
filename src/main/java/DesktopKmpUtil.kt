/*
 * Builds Swing components for the desktop app: a JavaFX panel that hosts an ArcGIS street map, and
 * a web view for the authorize URL. launchMapView forwards to createArcGISPanel, which builds the
 * scene on the JavaFX thread. It then hands the panel and the map view to the callback from that
 * thread.
 */
import com.esri.arcgisruntime.geometry.SpatialReference
import com.esri.arcgisruntime.layers.ArcGISTiledLayer
import com.esri.arcgisruntime.mapping.ArcGISMap
import com.esri.arcgisruntime.mapping.Basemap
import com.esri.arcgisruntime.mapping.view.MapView
import com.welvavex.kmp.compose.DesktopKmpUtilInterface
import javafx.application.Platform
import javafx.embed.swing.JFXPanel
import javafx.scene.Node
import javafx.scene.Scene
import javafx.scene.layout.StackPane
import javax.swing.JComponent

class DesktopKmpUtil : DesktopKmpUtilInterface {
    /**
     * andThen runs later on the JavaFX application thread, not on the caller's thread, so any
     * Swing work it does must be moved to the event dispatch thread.
     */
    fun createArcGISPanel(andThen: (JComponent, Node) -> Unit) {
        // Creating a JFXPanel starts the JavaFX runtime, which Platform.runLater needs.
        val jfxPanel = JFXPanel()
        Platform.runLater {
            val jfxStackPane = StackPane()
            val jfxScene = Scene(jfxStackPane)
            // Web Mercator (auxiliary sphere)
            val map = ArcGISMap(SpatialReference.create(102100))
            map.basemap = Basemap(ArcGISTiledLayer("https://server.arcgisonline.com/ArcGIS/rest/services/World_Street_Map/MapServer"))

            val mapView = MapView().apply {
                this.map = map
            }
            jfxStackPane.children.add(mapView)

            // The scene is attached before the callback runs, so the panel already shows the map
            // when it is handed over.
            jfxPanel.scene = jfxScene
            andThen(jfxPanel, mapView)
        }
    }

    override fun launchWebView(authorizeUrl: String, completion: (String) -> Unit): JComponent {
        return displayWebView(authorizeUrl, completion)
    }

    override fun launchMapView(callback: (JComponent, Node) -> Unit){
        createArcGISPanel(callback)
    }
}
