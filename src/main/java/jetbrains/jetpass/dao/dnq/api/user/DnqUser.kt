package jetbrains.jetpass.dao.dnq.api.user

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser

/**
 * The API view of a stored user. The id is the user's uuid, so XdBaseUser.resolve(id) finds it
 * again.
 */
class DnqUser(val entity: XdBaseUser) : User {
    private val id: String = legacyTransactional { entity.uuid }

    override fun getId(): String = id

    override fun equals(other: Any?) = other is DnqUser && other.id == id

    override fun hashCode() = id.hashCode()

    override fun toString() = "user $id"
}
