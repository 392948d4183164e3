/*
 * Spring bean in local scope that builds one set of DAOs per instance, with the injected principal
 * manager.
 */
package jetbrains.jetpass.dao.dnq.api

import javax.inject.Inject

import jetbrains.jetpass.dao.dnq.feature.FeatureDaoService
import jetbrains.jetpass.dao.dnq.feature.JetPassFeatureDAO
import jetbrains.jetpass.service.api.HubPrincipalManager

import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

/**
 * The data access objects of one application (servlet context).
 */
@Component("jetPassDAOContainer")
@Scope("local")
open class JetPassDAOContainer @Inject constructor(hubPrincipalManager: HubPrincipalManager) {
    val featureDaoService = FeatureDaoService()
    /**
     * Kotlin sets properties in declaration order, so this must stay below featureDaoService, or
     * it would receive null.
     */
    val jetPassFeatureDAO = JetPassFeatureDAO(featureDaoService, hubPrincipalManager)
    val jetPassUserGroupDAO = JetPassUserGroupDAO()
    val jetPassWidgetDAO = JetPassWidgetDAO()
    val jetPassUserDAO = JetPassUserDAO()
}
