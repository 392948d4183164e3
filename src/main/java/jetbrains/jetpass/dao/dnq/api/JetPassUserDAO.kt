/*
 * Wraps a stored user entity as the API User, whose id is the entity's uuid.
 */
package jetbrains.jetpass.dao.dnq.api

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.dao.dnq.api.user.DnqUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser

class JetPassUserDAO {
    fun wrapEntity(user: XdBaseUser): User = DnqUser(user)
}
