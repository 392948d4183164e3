/*
 * Exposes Hub front-end feature switches as nullable Boolean properties, each delegated to a named
 * boolean configuration parameter that the ConfigurationParameters base reads through a JNDI
 * context and a servlet context. Most switches are plain declarations, but two use setup blocks:
 * one takes its default from the JetPass application bean, and another binds an explicit key with
 * a fixed default.
 */
package jetbrains.hub.server.feature

import javax.naming.InitialContext
import javax.servlet.ServletContext

import jetbrains.jetpass.service.bean.JetPassMainAppImpl
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.mps.webr.configuration.parameters.runtime.ConfigurationParameters
import jetbrains.mps.webr.configuration.parameters.runtime.parameter.booleanParameter

import webr.framework.controller.WebLocalScope

/**
 * Both arguments default to lookups: a default InitialContext, and the servlet context of the
 * current web scope, which becomes null when no container is bound.
 */
class HubFrontEndConfigurationParameters(ic: InitialContext? = ConfigurationParameters.createDefaultContext(), servletContext: ServletContext? = WebLocalScope.getNullableContainer()?.context) : ConfigurationParameters(ic, servletContext) {
    /**
     * Read only by the default of disableChecksForUpdates.
     */
    private val jetPass by SpringUtils.bean<JetPassMainAppImpl>()

    val isServicesMenuHidden: Boolean? by booleanParameter("Hide Services Menu")
    val isJabberConfigHidden: Boolean? by booleanParameter("Hide Jabber Configuration")
    val isVCSUsernamesHidden: Boolean? by booleanParameter("Hide VCS Usernames")
    val isSSHPublicKeysHidden: Boolean? by booleanParameter("Hide SSH Public Keys")
    val showGroupsAsList: Boolean? by booleanParameter("Show Groups as List")
    val isJBAModuleHidden: Boolean? by booleanParameter("Hide JetBrains Account auth module from list of modules")
    val isAddLicenseButtonHidden: Boolean? by booleanParameter("Hide Add License button from /licenses page")
    /**
     * The default is true only when isHostedInstance is exactly true; false or null yields false.
     */
    val disableChecksForUpdates: Boolean? by booleanParameter("Disable checks for updates") {
        setDefaultValue(jetPass.isHostedInstance == true)
    }

    val isHostedInstance: Boolean? by booleanParameter("Is it a cloud/hosted instance?")
    val allowCreateOnlyOneGitHubAuthModuleFromUI: Boolean? by booleanParameter(
        "Allow create only one GitHub auth module from UI")

    val isAnonymousStatisticIsGathered: Boolean? by booleanParameter(
        "Enable anonymous feature usage statistics gathering")
    val enableTeamCityInProjectWizard: Boolean? by booleanParameter("Enable TeamCity in Project Wizard")
    val isClientCertificateModuleHidden: Boolean? by booleanParameter(
        "Hide Client Certificate auth module from list of modules")
    val isUserLocaleSelectorHidden: Boolean? by booleanParameter("Hub per-user locale selector on the user profile page")

    /**
     * Bound to an explicit key and defaulting to true, so these controls stay hidden unless
     * configured otherwise.
     */
    val isCertificateModuleTrustedIssuersHidden: Boolean? by booleanParameter("Hide controls for backend client certificate validation parameters") {
        key(
            "jetbrains.hub.auth.client.certificate.issuers.hide",
        )
        setDefaultValue(true)
    }

}
