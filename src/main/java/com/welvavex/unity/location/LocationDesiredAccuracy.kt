/*
 * Accuracy levels whose intCode is the value sent to native code.
 */
package com.welvavex.unity.location

enum class LocationDesiredAccuracy(val intCode: Int) {
    LOCATION_DESIRED_ACCURACY_DEFAULT(0),
    LOCATION_DESIRED_ACCURACY_HIGH(1)
}
