package com.valrovia.tv.data

/**
 * Código de emparejamiento: [code] es el código mostrado al usuario;
 * [expiresAt] y [expiresInSeconds] indican su caducidad, si se conocen.
 */
data class PairingCode(
    val code: String,
    val expiresAt: String?,
    val expiresInSeconds: Long?,
)
