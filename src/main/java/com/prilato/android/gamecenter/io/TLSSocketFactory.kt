/*
 * A socket factory that hands every socket request to a default TLS factory. Each socket it
 * returns goes through enableTLS, which adds TLS 1.1 and 1.2 to the enabled protocols where the
 * socket supports them. Cipher suites come straight from the default factory.
 */
package com.prilato.android.gamecenter.io

import java.net.InetAddress
import java.net.Socket
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Wraps the default TLS socket factory and enables TLS 1.2 (and 1.1) on every socket it makes;
 * older platforms support it but leave it off by default.
 */
class TLSSocketFactory @Throws(KeyManagementException::class, NoSuchAlgorithmException::class) constructor() : SSLSocketFactory() {
    /**
     * Passing nulls to init makes the context use the platform's default key managers, trust
     * managers and random source.
     */
    private val delegate: SSLSocketFactory = SSLContext.getInstance("TLS").run {
        init(null, null, null)
        socketFactory
    }

    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites

    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket =
            enableTLS(delegate.createSocket(s, host, port, autoClose))

    override fun createSocket(host: String, port: Int): Socket = enableTLS(delegate.createSocket(host, port))

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
            enableTLS(delegate.createSocket(host, port, localHost, localPort))

    override fun createSocket(host: InetAddress, port: Int): Socket = enableTLS(delegate.createSocket(host, port))

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
            enableTLS(delegate.createSocket(address, port, localAddress, localPort))

    private fun enableTLS(socket: Socket): Socket {
        // A socket that is not an SSLSocket is returned unchanged.
        if (socket is SSLSocket) {
            // Only protocols the socket supports can be enabled.
            socket.enabledProtocols = (socket.enabledProtocols.toSet() +
                    PROTOCOLS.filter { it in socket.supportedProtocols }).toTypedArray()
        }
        return socket
    }

    private companion object {
        val PROTOCOLS = listOf("TLSv1.1", "TLSv1.2")
    }
}
