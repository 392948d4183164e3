package jetbrains.jetpass.service.api

import jetbrains.jetpass.api.authority.AuthorityHolder

/**
 * Who the current thread acts for: the innermost runAs principal, else the request's authenticated
 * user (null when anonymous).
 */
interface HubPrincipalManager {
    val currentPrincipal: AuthorityHolder?

    fun <T> runAs(principal: AuthorityHolder, body: () -> T): T

    /**
     * Runs body as the root service.
     */
    fun <T> runAsRoot(body: () -> T): T
}
