package jetbrains.jetpass.userManagement.persistence.dnq

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

import jetbrains.exodus.entitystore.Entity

import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdStringProp

/**
 * A user who can log in: with a password and/or through the user details of auth modules.
 */
class XdUser(entity: Entity) : XdBaseUser(entity) {
    companion object : XdNaturalEntityType<XdUser>() {
        private const val ITERATIONS = 10000
        private const val HASH_BITS = 256

        private fun hash(plain: String, salt: ByteArray, iterations: Int): ByteArray =
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(PBEKeySpec(plain.toCharArray(), salt, iterations, HASH_BITS))
                .encoded
    }

    /**
     * "iterations:salt:hash", salt and hash base64 encoded; null when the user has no password.
     */
    private var passwordHash by xdStringProp()

    val details by xdLink0_N(XdUserDetails)
    val vcsUserNames by xdLink0_N(XdVCSUserName)

    fun changePassword(plain: String) {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val encoder = Base64.getEncoder()
        passwordHash = "$ITERATIONS:${encoder.encodeToString(salt)}:${encoder.encodeToString(hash(plain, salt, ITERATIONS))}"
    }

    fun checkPassword(plain: String): Boolean {
        val parts = passwordHash?.split(':') ?: return false
        if (parts.size != 3) {
            return false
        }
        val decoder = Base64.getDecoder()
        val expected = decoder.decode(parts[2])
        return MessageDigest.isEqual(expected, hash(plain, decoder.decode(parts[1]), parts[0].toInt()))
    }

    /**
     * The full name when set, otherwise the login.
     */
    fun getVisibleName(): String = name?.takeIf { it.isNotBlank() } ?: login
}
