/*
 * Turns IOExceptions into Spanish user-facing messages that name the endpoint passed as target. In
 * networkProblem the order of the when branches matters: ConnectException and
 * NoRouteToHostException extend SocketException, so they must be matched before the generic
 * SocketException branch. tlsProblem looks through the causes of an SSLException, so a certificate
 * error wrapped inside another exception is still recognised.
 */
package com.valrovia.tv.data

import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.net.UnknownServiceException
import java.security.cert.CertPathValidatorException
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateNotYetValidException
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

/*
 * Traducción de fallos de red a mensajes accionables en español.
 */

/** [target] describe el extremo al que apuntaba la conexión. */
fun networkProblem(error: IOException, target: String): String = when (error) {
    is UnknownHostException ->
        "No se encuentra el dominio del $target (DNS). Comprueba la dirección y tu conexión."
    is SocketTimeoutException ->
        "Tiempo de espera agotado al contactar con el $target. Reintenta o consulta al proveedor."
    is ConnectException, is NoRouteToHostException ->
        "El $target no acepta la conexión o no es accesible. Revisa el puerto y la red."
    is UnknownServiceException ->
        "El sistema ha bloqueado la conexión sin cifrar (HTTP) con el $target."
    is ProtocolException ->
        "El $target respondió de forma no válida (protocolo HTTP)."
    is SocketException ->
        "El $target cortó la conexión. Reintenta o consulta al proveedor."
    else ->
        "Fallo de conexión con el $target. Comprueba la dirección, la red y el acceso del proveedor."
}

/** TLS — el fallo real puede llegar envuelto: se inspecciona la cadena de causas. */
fun tlsProblem(error: SSLException, target: String): String {
    // The error itself is the first element. take(8) bounds the walk on long or looping cause
    // chains.
    val chain = generateSequence<Throwable>(error) { it.cause }.take(8).toList()
    val caducado = chain.any {
        it is CertificateExpiredException || it is CertificateNotYetValidException
    }
    // Branches are tried in order. A certificate date error anywhere in the chain wins over the
    // exception's own type.
    return when {
        caducado -> "El certificado HTTPS del $target está caducado o la fecha y hora del dispositivo no son correctas."
        error is SSLPeerUnverifiedException -> "El certificado HTTPS no corresponde a la dirección del $target. Revisa la dirección."
        // Checked before the handshake branch, because an SSLHandshakeException can carry an
        // untrusted-path cause that deserves the more specific message.
        chain.any { it is CertPathValidatorException } ->
            "Este dispositivo no confía en el certificado HTTPS del $target " +
                "(frecuente en Android 7 o anterior). Consulta al proveedor."
        error is SSLHandshakeException ->
            "No se pudo establecer una conexión segura (TLS) con el $target. " +
                "Comprueba si usa http:// o https:// y el puerto."
        else -> "Error de seguridad TLS con el $target."
    }
}
