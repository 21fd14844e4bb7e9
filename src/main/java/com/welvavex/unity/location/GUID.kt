/*
 * Mutable holder for a GUID split into its four usual parts.
 */
package com.welvavex.unity.location

class GUID {
    var data1: Long = 0
    var data2: Short = 0
    var data3: Short = 0
    var data4 = ByteArray(8)
}
