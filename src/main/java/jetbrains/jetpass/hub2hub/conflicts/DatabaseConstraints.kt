package jetbrains.jetpass.hub2hub.conflicts

import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdVCSUserName

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.toList

import mu.KLogging

/**
 * Brings stored data back within the rules the data must keep.
 */
object DatabaseConstraints : KLogging() {

    /**
     * A VCS user name is not blank, has no surrounding spaces and belongs to one user only: blank
     * names and names no user lists are deleted, the others trimmed, and a name (ignoring case)
     * listed again, by the same or a later user, is removed there.
     */
    fun fixVCSUserNames() {
        val taken = mutableSetOf<String>()
        for (user in XdUser.all().toList()) {
            for (vcsName in user.vcsUserNames.toList()) {
                val name = vcsName.name.trim()
                if (name.isEmpty() || !taken.add(name.lowercase())) {
                    logger.info { "Removed VCS user name '${vcsName.name}' of ${user.login}" }
                    user.vcsUserNames.remove(vcsName)
                    vcsName.delete()
                } else if (name != vcsName.name) {
                    vcsName.name = name
                }
            }
        }
        val users = XdUser.all().toList()
        XdVCSUserName.all().asSequence().filter { vcsName -> users.none { it.vcsUserNames.contains(vcsName) } }.toList().forEach {
            logger.info { "Removed VCS user name '${it.name}' of no user" }
            it.delete()
        }
    }
}
