/*
 * Provides the SSL context for outgoing SMTP by passing the stored SMTP settings' key to an
 * SSLContextFactory bean from Spring.
 */
package jetbrains.hub.server.ssl

import javax.net.ssl.SSLContext
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.notification.SMTPSSLContextFactory
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdSMTPSettings
import jetbrains.jetpass.userManagement.persistence.ssl.SSLContextFactory
import org.springframework.stereotype.Component

@Component("smtpSSLContextFactory")
class SMTPSSLContextFactoryImpl : SMTPSSLContextFactory {
    private val sslContextFactory: SSLContextFactory by SpringUtils.bean(null, false)
    /**
     * Settings are read inside a legacy transaction, and the result may be null.
     */
    override fun getContext(): SSLContext? = legacyTransactional {
        sslContextFactory.getSSLContext(XdSMTPSettings.getInstance().key)
    }
}
