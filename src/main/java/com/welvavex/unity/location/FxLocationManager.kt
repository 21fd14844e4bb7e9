/*
 * Bridges a native location service to Kotlin callbacks. startUpdatingLocation stores a location
 * callback and a heading callback, then hands this instance to native code. Native code calls back
 * into onLocationChanged, onMagneticHeading and onStatusChanged, which log the data and forward it
 * to the callbacks. Locations are converted to the compose LocationEvent type first, while status
 * codes are only logged. stopUpdatingLocation halts the native side and by default drops the
 * callbacks.
 */
package com.welvavex.unity.location

import com.welvavex.kmp.location.compose.LocationEvent as ComposeLocationEvent
import com.welvavex.kmp.util.LogLevel
import com.welvavex.kmp.util.debug
import com.welvavex.kmp.util.info
import com.welvavex.kmp.util.isLoggable
import com.welvavex.unity.location.factory.toLocationEvent

class FxLocationManager {
    /**
     * Null until startUpdatingLocation runs; reports that arrive while it is null are logged but
     * discarded.
     */
    private var onLocationChangedCallback: ((ComposeLocationEvent) -> Unit)? = null
    private var onHeadingChangedCallback: ((Double) -> Unit)? = null

    fun startUpdatingLocation(desiredAccuracy: LocationDesiredAccuracy, locationCallback: (ComposeLocationEvent) -> Unit, headingCallback: (Double) -> Unit) {
        onLocationChangedCallback = locationCallback
        onHeadingChangedCallback = headingCallback
        // The callbacks are set before the native start so that a report delivered at once already
        // finds them, and this instance is passed so native code knows which object to call back.
        startUpdatingLocation(this,desiredAccuracy.intCode)
    }

    private external fun startUpdatingLocation(locationManager: FxLocationManager, desiredAccuracy: Int)

    fun stopUpdatingLocation(removeCallbacks: Boolean = true) {
        // Clearing the callbacks first drops reports that race with the native stop; passing false
        // keeps them, so late reports still reach the old callbacks.
        if (removeCallbacks) {
            onLocationChangedCallback = null
            onHeadingChangedCallback = null
        }
        stopUpdatingLocation()
    }

    private external fun stopUpdatingLocation()

    // Invoked from native code with each new location report.
    private fun onLocationChanged(event: LocationEvent) {
        onLocationChangedDebug(event)
        val locationData = event.toLocationEvent()
        onLocationChangedCallback?.invoke(locationData)
    }

    /**
     * Never reset, not even by stopUpdatingLocation, so only the first heading in the object's
     * life is logged at info level.
     */
    private var magneticHeadingAvailable = false

    fun onMagneticHeading(magneticHeading: Double) {
        if (!magneticHeadingAvailable) {
            magneticHeadingAvailable = true
            info("Magnetic heading update: $magneticHeading")
        } else {
            debug("Magnetic heading update: $magneticHeading")
        }
        onHeadingChangedCallback?.invoke(magneticHeading)
    }

    fun onStatusChanged(status: Int) {
        // Codes are mapped explicitly rather than through intCode, and any unknown value, such as
        // 7 or -1, is treated as REPORT_ERROR and logs "Report error."
        val statusEnum = when (status) {
            0 -> LocationReportStatus.REPORT_NOT_SUPPORTED
            1 -> LocationReportStatus.REPORT_ERROR
            2 -> LocationReportStatus.REPORT_ACCESS_DENIED
            3 -> LocationReportStatus.REPORT_INITIALIZING
            4 -> LocationReportStatus.REPORT_RUNNING
            else -> LocationReportStatus.REPORT_ERROR
        }
        printLocationReportStatus(statusEnum)
    }

    private fun onLocationChangedDebug(event: LocationEvent) {
        // Skips all the string building below when debug output would be discarded.
        if (!isLoggable(LogLevel.DEBUG)) return
        val timestamp = "YY:%d, MM:%d, DD:%d, HH:%d, MM:%d, SS:%d, MS:%d".format(
            event.timestamp.year,
            event.timestamp.month,
            event.timestamp.day,
            event.timestamp.hour,
            event.timestamp.minute,
            event.timestamp.second,
            event.timestamp.milliseconds
        )
        // Each byte prints as two uppercase hex digits, so 10 becomes 0A and the 8 bytes give 16
        // characters.
        val reportTypeData4 = event.reportType.data4.joinToString("") { "%02X".format(it) }
        val sensorIDData4 = event.sensorID.data4.joinToString("") { "%02X".format(it) }
        // The first three GUID parts use toString(16) with no zero padding, so a data2 of 0x0042
        // prints as 42.
        val logString = "Location update:\n" +
                "ReportType: " + event.reportType.data1.toString(16) + "-" + event.reportType.data2.toString(16) + "-" + event.reportType.data3.toString(16) + "-" + reportTypeData4 + "\n" +
                "Timestamp: " + timestamp  + "\n" +
                "SensorID: " + event.sensorID.data1.toString(16) + "-" + event.sensorID.data2.toString(16) + "-" + event.sensorID.data3.toString(16) + "-" + sensorIDData4 + "\n" +
                "Latitude: " + event.latitude  + "\n" +
                "Longitude: " + event.longitude  + "\n" +
                "Altitude: " + event.altitude  + "\n" +
                "Error Radius: " + event.errorRadius  + "\n" +
                "Altitude Radius: " + event.altitudeError  + "\n"
        debug(logString)
    }

    private fun printLocationReportStatus(status: LocationReportStatus) {
        val stringStatus = when (status) {
            LocationReportStatus.REPORT_NOT_SUPPORTED -> "No bluetoothDevices detected."
            LocationReportStatus.REPORT_ERROR -> "Report error."
            LocationReportStatus.REPORT_ACCESS_DENIED -> "Access denied to reports."
            LocationReportStatus.REPORT_INITIALIZING -> "Report is initializing."
            LocationReportStatus.REPORT_RUNNING -> "Running."
        }
        info("Location report onStatusChanged = $stringStatus")
    }

    fun setDesiredAccuracy(desiredAccuracy: LocationDesiredAccuracy) {
        // Only the numeric intCode crosses to native code, as in startUpdatingLocation.
        setDesiredAccuracy(desiredAccuracy.intCode)
    }

    private external fun setDesiredAccuracy(desiredAccuracy: Int)

    /**
     * Static natives that can be called without a started manager.
     */
    companion object {
        @JvmStatic
        external fun scanBluetoothDevices(locationManager: FxLocationManager)

        @JvmStatic
        external fun isKeyboardPresent(minNumKeyboards: Int): Boolean

        @JvmStatic
        external fun hideTipMainWindow()
    }
}
