package jetbrains.jetpass.userManagement.persistence.ssl

import java.io.ByteArrayInputStream
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap

import javax.annotation.PreDestroy
import javax.inject.Inject
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

import jetbrains.exodus.entitystore.EventsMultiplexer
import jetbrains.jetpass.userManagement.persistence.dnq.XdSSLKey

import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.listener.addListener
import kotlinx.dnq.listener.removeListener

import mu.KLogging

import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

/**
 * SSL contexts that present a stored key (a PKCS12 key store) as the client key, with the JVM's
 * trusted certificates and the configured protocol (`jetbrains.hub.ssl.protocol`). Contexts are
 * kept per key until the key entity changes.
 */
@Component("sslContextFactory")
@Scope("local")
open class SSLContextFactory @Inject constructor(private val eventsMultiplexer: EventsMultiplexer) {
    companion object : KLogging() {
        const val DEFAULT_PROTOCOL = "TLS"
    }

    @Volatile
    private var protocol = DEFAULT_PROTOCOL

    private val contexts = ConcurrentHashMap<String, SSLContext>()

    private val keyListener = object : XdEntityListener<XdSSLKey> {
        override fun updatedSync(old: XdSSLKey, current: XdSSLKey) {
            contexts.remove(current.entity.getId().toString())
        }

        override fun removedSync(removed: XdSSLKey) {
            contexts.remove(removed.entity.getId().toString())
        }
    }

    val defaultProtocol: String
        get() = DEFAULT_PROTOCOL

    fun setProtocol(protocol: String) {
        this.protocol = protocol
        contexts.clear()
    }

    /**
     * The context for [key], null when there is no key. Must be called in a transaction.
     */
    fun getSSLContext(key: XdSSLKey?): SSLContext? {
        if (key == null) {
            return null
        }
        return contexts.getOrPut(key.entity.getId().toString()) { createContext(key) }
    }

    /**
     * Starts dropping the kept context of a key when the key is changed or removed.
     */
    fun startListen() {
        eventsMultiplexer.addListener(XdSSLKey, keyListener)
    }

    @PreDestroy
    fun stopListen() {
        eventsMultiplexer.removeListener(XdSSLKey, keyListener)
    }

    private fun createContext(key: XdSSLKey): SSLContext {
        val password = key.password?.toCharArray() ?: CharArray(0)
        val keyStore = KeyStore.getInstance("PKCS12")
        keyStore.load(ByteArrayInputStream(key.keyStore), password)
        val keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagerFactory.init(keyStore, password)
        logger.debug { "SSL context for key ${key.name} with protocol $protocol" }
        return SSLContext.getInstance(protocol).apply {
            init(keyManagerFactory.keyManagers, null, null)
        }
    }
}
