package jetbrains.jetpass.server.main

import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query

/**
 * The default base URL persisted by `jetPass.init` on an earlier start: the home URL of the root
 * service, null on a fresh database. Read inside a transaction.
 */
object HubHostToBase {
    fun getDefaultBaseURL(): String? = XdService.query(XdService::isRoot eq true).firstOrNull()?.homeUrl
}
