/*
 * Checks each OpenID auth module's URL pattern by compiling it with toRegex. A
 * PatternSyntaxException counts as invalid, so the module is logged as a warning and its pattern
 * is set to null. Modules without a pattern or with one that compiles are left unchanged.
 */
package jetbrains.hub.server.migration

import java.util.regex.PatternSyntaxException
import jetbrains.jetpass.auth.module.openid.dnq.xd.XdOpenIDAuthModule
import jetbrains.jetpass.userManagement.persistence.migration.MigrationImpl
import jetbrains.jetpass.userManagement.persistence.migration.PluggedMigrationImpl
import kotlinx.dnq.query.asSequence
import mu.KLogging

/**
 * Clears URL patterns of OpenID auth modules that are not valid regular expressions.
 */
class CleanInvalidOpenIdURLPatterns(override var previousMigration: MigrationImpl) : PluggedMigrationImpl() {

    override fun apply() {
        // toList reads the whole lazy sequence before any pattern is changed, so the query is read
        // in full and only then written.
        val modules = XdOpenIDAuthModule.all().asSequence().filter { module ->
            module.urlPattern?.let { urlPattern ->
                try {
                    urlPattern.toRegex()
                    return@filter false
                } catch (e: PatternSyntaxException) {
                    logger.warn(e) { "Module [${module.name}] contains illegal URL pattern value: $urlPattern. The value will be cleared." }
                    return@filter true
                }
            }
            // This line is reached only when urlPattern is null, because both branches inside let
            // return from the filter.
            return@filter false
        }.toList()

        modules.forEach {
            it.urlPattern = null
        }
    }

    companion object : KLogging()
}
