/*
 * Stand-in for the ArcGIS Runtime SDK for Java, which no registry here serves. The real MapView is a
 * renderer; this one is a plain JavaFX node that shows where the map would be and names its basemap.
 * It draws no tiles and fetches nothing.
 */
package com.esri.arcgisruntime.mapping.view;

import com.esri.arcgisruntime.mapping.ArcGISMap;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;

public class MapView extends StackPane {
    private final Label label = new Label("No map");
    private ArcGISMap map;

    public MapView() {
        setStyle("-fx-background-color: #cfe3c8;");
        label.setStyle("-fx-text-fill: #1f3a16; -fx-font-size: 14px;");
        getChildren().add(label);
    }

    public ArcGISMap getMap() {
        return map;
    }

    public void setMap(ArcGISMap map) {
        this.map = map;
        label.setText("Map stand-in: " + map);
    }
}
