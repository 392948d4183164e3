/*
 * Looks up a user group by name, in the thread's open session or else in a session of its own.
 */
package jetbrains.jetpass.dao.dnq.api

import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query

class JetPassUserGroupDAO {
    /**
     * The first group with exactly this name, or null.
     */
    fun getFirstByName(name: String): XdBaseUserGroup? = legacyTransactional {
        // No sort is applied, so any one of several groups with the same name may come first.
        XdBaseUserGroup.query(XdBaseUserGroup::name eq name).firstOrNull()
    }
}
