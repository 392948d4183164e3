package jetbrains.jetpass.locale

import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

/**
 * The hub's language settings; fetched at startup by HubConfigurationParameters.
 */
@Component("localeContainer")
@Scope("local")
open class LocaleContainer
