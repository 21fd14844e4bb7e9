/*
 * Location report made of GUID and timestamp parts, with coordinate and error values that anyone
 * can read but only this class can write.
 */
package com.welvavex.unity.location

class LocationEvent {
    val reportType: GUID = GUID()
    val timestamp: Timestamp = Timestamp()
    val sensorID: GUID = GUID()
    var latitude: Double = 0.0
        private set
    var longitude: Double = 0.0
        private set
    var altitude: Double = 0.0
        private set
    var errorRadius: Double = 0.0
        private set
    var altitudeError: Double = 0.0
        private set
}
