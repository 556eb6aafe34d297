package com.valrovia.tv.data

/**
 * The token is required; deviceId may be null and appears in toString.
 */
data class DeviceRegistration(
    val deviceId: String?,
    /** Bearer del dispositivo. Confidencial: no se registra ni vuelca. */
    val token: String,
) {
    // Un toString por defecto volcaría el token en texto plano por logcat.
    override fun toString() = "DeviceRegistration(deviceId=$deviceId, token=***)"
}
