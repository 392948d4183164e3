/*
 * Turns each FeatureFlag into a configuration parameter. Non-scoped flags become boolean switches,
 * and scoped flags become string parameters that hold group names. Each parameter gets one key per
 * available source (JNDI, system and web), and null sources are skipped. Those sources come from
 * the superclass, which is built from the given initial context and servlet context.
 */
package jetbrains.hub.server.feature

import javax.naming.InitialContext
import javax.servlet.ServletContext

import jetbrains.jetpass.userManagement.persistence.feature.FeatureFlag
import jetbrains.mps.webr.configuration.parameters.runtime.ConfigurationKey
import jetbrains.mps.webr.configuration.parameters.runtime.ConfigurationParameters
import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameter
import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ParameterType
import jetbrains.mps.webr.configuration.parameters.runtime.source.ConfigurationSource

import webr.framework.controller.WebLocalScope

open class HubFeatureFlagConfigurationParameters(
    ic: InitialContext? = ConfigurationParameters.createDefaultContext(),
    servletContext: ServletContext? = WebLocalScope.getNullableContainer()?.context
) : ConfigurationParameters(ic, servletContext) {
    /**
     * Boolean parameters come first, then string ones. Both sequences are rebuilt from
     * FeatureFlag.values on every access.
     */
    override fun getAllParameters(): List<ConfigurationParameter<*>> = (systemFlagParameters + scopedFlagParameters).toList()

    // Non-scoped flags are plain on/off switches
    val systemFlagParameters: Sequence<ConfigurationParameter<Boolean>>
        get() = FeatureFlag.values.asSequence().filter { !it.isScoped }.map { configurationParameterForSystemFlag(it) }

    // Scoped flags are enabled for a list of groups
    val scopedFlagParameters: Sequence<ConfigurationParameter<String>>
        get() = FeatureFlag.values.asSequence().filter { it.isScoped }.map { configurationParameterForScopedFlag(it) }

    /**
     * Builds a STRING parameter with a null default. Because null sources are dropped, a flag with
     * only the JNDI and system sources present gets two keys, both named by the flag's key.
     */
    fun configurationParameterForScopedFlag(flag: FeatureFlag): ConfigurationParameter<String> =
        ConfigurationParameter(
            sequenceOf<ConfigurationSource?>(jndiSource, systemSource, webSource)
                .filterNotNull()
                .map { ConfigurationKey(flag.key, it) }
                .toList(),
            "List of group names to enable ${flag.name} for",
            null,
            ParameterType.STRING,
            false,
            false
        ) { }

    /**
     * Builds its keys the same way as the scoped variant but is typed BOOLEAN, with the same null
     * and false arguments.
     */
    fun configurationParameterForSystemFlag(flag: FeatureFlag): ConfigurationParameter<Boolean> =
        ConfigurationParameter(
            sequenceOf<ConfigurationSource?>(jndiSource, systemSource, webSource)
                .filterNotNull()
                .map { ConfigurationKey(flag.key, it) }
                .toList(),
            "Enable feature flag ${flag.name}",
            null,
            ParameterType.BOOLEAN,
            false,
            false
        ) { }
}
