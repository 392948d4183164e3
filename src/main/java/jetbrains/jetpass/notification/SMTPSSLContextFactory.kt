package jetbrains.jetpass.notification

import javax.net.ssl.SSLContext

/**
 * The SSL context that mail sending uses for the SMTP server; null when the SMTP settings hold no key.
 */
interface SMTPSSLContextFactory {
    fun getContext(): SSLContext?
}
