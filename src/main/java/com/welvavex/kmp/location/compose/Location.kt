package com.welvavex.kmp.location.compose

/** A location report: time in ms since 1970, degrees, metres. */
data class LocationEvent(
    val timestamp: Long,
    val latitude: Double,
    val longitude: Double,
    val altitude: Double,
    val errorRadius: Double,
    val altitudeError: Double,
)

/** A location delegate for platforms with no location source: it reports nothing. */
open class NoLocationDelegate {
    open fun startUpdatingLocation(
        locationCallback: (LocationEvent) -> Unit,
        headingCallback: (headingAngle: Double) -> Unit,
    ) {}

    open fun stopUpdatingLocation() {}
}

/** Holds the location delegate in place; the app installs the platform's at start. */
object LocationDelegateHolder {
    private var delegate: NoLocationDelegate = NoLocationDelegate()

    fun setDelegate(locationDelegate: NoLocationDelegate) {
        delegate = locationDelegate
    }

    fun startUpdatingLocation(locationCallback: (LocationEvent) -> Unit, headingCallback: (headingAngle: Double) -> Unit) =
        delegate.startUpdatingLocation(locationCallback, headingCallback)

    fun stopUpdatingLocation() = delegate.stopUpdatingLocation()
}
