package com.welvavex.unity.location

/**
 * A report's time; the fields are filled only by native code.
 */
class Timestamp {
    var year: Int = 0
    var month: Int = 0
    var day: Int = 0
    var hour: Int = 0
    var minute: Int = 0
    var second: Int = 0
    var milliseconds: Int = 0
}
