package jetbrains.jetpass.saml.impl.rest

import javax.ws.rs.core.Feature
import javax.ws.rs.core.FeatureContext
import mu.KLogging

/**
 * The REST feature that would provide the SAML auth module's DAOs to resources. This server has no
 * SAML auth module, so it registers nothing and reports itself as not enabled.
 */
class SAMLDAOProvider : Feature {

    override fun configure(context: FeatureContext): Boolean {
        logger.debug { "No SAML auth module in this server: SAML REST support stays disabled" }
        return false
    }

    companion object : KLogging()
}
