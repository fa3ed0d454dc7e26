/*
 * Holds basic build fields of an Android device. safeDescription renders them as one key=value
 * line, passing each text field through safeLogValue and appending the SDK level as is.
 */
package com.dordeno.unitvpro

data class AndroidDeviceProfile(
    val manufacturer: String,
    val model: String,
    val device: String,
    val product: String,
    val hardware: String,
    val board: String,
    val sdkInt: Int
) {
    val safeDescription: String
        get() = "manufacturer=" + manufacturer.safeLogValue() +
            " model=" + model.safeLogValue() +
            " device=" + device.safeLogValue() +
            " product=" + product.safeLogValue() +
            " hardware=" + hardware.safeLogValue() +
            " board=" + board.safeLogValue() +
            " sdk=" + sdkInt
}
