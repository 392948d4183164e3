// Stand-in for the embedded database's environment settings (not available from a registry).
package jetbrains.exodus.env

class EnvironmentConfig {
    /** Cipher name; any ChaCha20 cipher id turns encryption on together with [cipherKey]. */
    var cipherId: String? = null
    /** 256-bit key as 64 hex digits. */
    var cipherKey: String? = null
    var cipherBasicIV: Long = 0L
    var gcTransactionTimeout: Int = 1000
    var logCachePageSize: Int = 65536
    var envIsReadonly: Boolean = false

    companion object {
        @JvmField
        val DEFAULT = EnvironmentConfig()
    }
}
