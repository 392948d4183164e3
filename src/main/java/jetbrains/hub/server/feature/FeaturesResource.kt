/*
 * Serves GET /features/enabled as JSON. It returns the names held by the Spring-provided feature
 * container, followed by the key of each FeatureFlag that the feature DAO reports as enabled.
 */
package jetbrains.hub.server.feature

import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.Produces

import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.oauth2.rest.security.OAuth
import jetbrains.jetpass.rest.api.resource.daoAction
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.feature.FeatureFlag

@Path("/features")
@Produces("application/json;charset=UTF-8")
class FeaturesResource {
    private val featureContainer: FeatureContainer by SpringUtils.bean()
    private val daoContainer: JetPassDAOContainer by SpringUtils.bean()

    @GET
    @OAuth(ignoreEUConsent = true)
    @Path("/enabled")
    fun getEnabled(): List<String> {
        return featureContainer.enabled.toList() + daoAction {
            val featureDAO = daoContainer.jetPassFeatureDAO
            // The DAO check runs inside daoAction. Container names come first, then flag keys in
            // FeatureFlag.values order, and repeated names are not removed.
            FeatureFlag.values.map { it.key }.filter { featureDAO.isEnabledSafe(it) }
        }
    }
}
