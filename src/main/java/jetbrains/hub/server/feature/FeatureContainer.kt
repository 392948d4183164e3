/*
 * Exposes the keys of front-end configuration parameters that are boolean and set to true,
 * computed once per bean instance on first access.
 */
package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ParameterType

import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

@Component("featureContainer")
@Scope("local")
open class FeatureContainer {

  val enabled: List<String> by lazy {
    HubFrontEndConfigurationParameters()
      .allParameters
      .filter { it.type == ParameterType.BOOLEAN }
      .filter { it.value == true }
      .map { it.key }
  }
}
