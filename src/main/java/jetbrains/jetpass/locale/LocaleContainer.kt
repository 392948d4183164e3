package jetbrains.jetpass.locale

import java.util.Locale

import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

/**
 * The hub's default language (the `local` configuration parameter, an IETF BCP 47 tag).
 */
@Component("localeContainer")
@Scope("local")
open class LocaleContainer {
    @Volatile
    var defaultLocale: Locale = Locale.ENGLISH
}
