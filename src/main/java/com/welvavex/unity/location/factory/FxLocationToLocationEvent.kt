/*
 * Converts the unity location event into the compose one, turning its timestamp fields into epoch
 * milliseconds and copying position and error values across.
 */
package com.welvavex.unity.location.factory

import com.welvavex.kmp.location.compose.LocationEvent
import java.util.Calendar
import java.util.GregorianCalendar

fun com.welvavex.unity.location.LocationEvent.toLocationEvent(): LocationEvent {
    val timestamp = this.timestamp
    val cal: Calendar = GregorianCalendar.getInstance()
    // Clearing discards the current time that getInstance fills in, so no field carries over from
    // the present moment.
    cal.clear()
    // This calls set(year, month, day, hour, minute, second), which reads the fields in the
    // default time zone.
    cal[timestamp.year, timestamp.month, timestamp.day, timestamp.hour, timestamp.minute] = timestamp.second
    cal[Calendar.MILLISECOND] = timestamp.milliseconds

    return LocationEvent(
        cal.timeInMillis,
        this.latitude,
        this.longitude,
        this.altitude,
        this.errorRadius,
        this.altitudeError
    )
}
