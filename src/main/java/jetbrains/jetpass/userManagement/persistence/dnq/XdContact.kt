package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/**
 * A contact of a user (an e-mail address or a jabber account). A contact is verified by following
 * a link with its verification code.
 */
abstract class XdContact(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdContact>() {
        /**
         * Marks the contact that waits for this code as verified and returns it; null when no
         * contact has the code.
         */
        fun verify(code: String): XdContact? {
            if (code.isBlank()) {
                return null
            }
            return query(XdContact::verificationCode eq code).firstOrNull()?.also {
                it.verified = true
                it.verificationCode = null
            }
        }
    }

    var verified by xdBooleanProp()
    var verificationCode by xdStringProp()
    var user by xdLink0_1(XdBaseUser)

    /**
     * The user details (of an auth module) this contact came from, or null.
     */
    val details: XdUserDetails?
        get() = XdUserDetails.all().asSequence().firstOrNull { it.email == this }

    abstract val presentation: String
}

class XdEmail(entity: Entity) : XdContact(entity) {
    companion object : XdNaturalEntityType<XdEmail>()

    var email by xdRequiredStringProp()

    override val presentation: String
        get() = email
}

class XdJabber(entity: Entity) : XdContact(entity) {
    companion object : XdNaturalEntityType<XdJabber>()

    var jabber by xdRequiredStringProp()

    override val presentation: String
        get() = jabber
}
