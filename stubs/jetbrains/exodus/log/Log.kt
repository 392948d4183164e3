// Stand-in for the embedded database's log API (not available from a registry): an append-only
// file of records [int length][bytes], optionally encrypted with the JDK's ChaCha20.
package jetbrains.exodus.log

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.util.zip.CRC32
import javax.crypto.Cipher
import javax.crypto.spec.ChaCha20ParameterSpec
import javax.crypto.spec.SecretKeySpec
import jetbrains.exodus.env.EnvironmentConfig
import mu.KLogging

/**
 * The state of the log file: [highAddress] is the offset after the last complete and readable
 * record, [fileLength] the length of the file (larger when the file has a torn tail).
 */
data class LogTip(val highAddress: Long, val fileLength: Long)

/**
 * Record layout on disk: [int length][bytes], where bytes is [int crc32 of payload][payload],
 * encrypted as a whole when a cipher is configured. The first record holds [MAGIC], so opening a
 * log with a wrong key (or an encrypted log without one) fails instead of reading garbage.
 */
class Log(val location: File, val config: EnvironmentConfig) {
    private val cipherKey: ByteArray? = cipherKeyOf(config)
    private val file: RandomAccessFile
    private var closed = false

    @Volatile
    var tip: LogTip
        private set

    init {
        if (!location.isDirectory && !location.mkdirs()) {
            throw IllegalStateException("Can't create database folder $location")
        }
        val logFile = File(location, FILE_NAME)
        file = RandomAccessFile(logFile, "rw")
        try {
            tip = LogTip(scan(null), file.length())
            if (tip.highAddress == 0L) {
                // An empty file, or one cut inside its first record: start it anew.
                file.setLength(0)
                tip = LogTip(0, 0)
                append(MAGIC)
            }
        } catch (e: Exception) {
            file.close()
            throw e
        }
    }

    val fileLength: Long get() = tip.fileLength

    /** Payloads of all readable records after the header, in order. */
    @Synchronized
    fun readRecords(): List<ByteArray> {
        val result = mutableListOf<ByteArray>()
        scan(result)
        return result.drop(1)
    }

    /** Appends one record and forces it to disk; returns its address. */
    @Synchronized
    fun append(payload: ByteArray): Long {
        check(!closed) { "Log is closed" }
        val address = tip.highAddress
        if (tip.fileLength > address) {
            logger.warn { "Cutting unreadable log tail at $address (file length ${tip.fileLength})" }
            file.setLength(address)
        }
        val crc = CRC32().apply { update(payload) }.value.toInt()
        val plain = ByteBuffer.allocate(4 + payload.size).putInt(crc).put(payload).array()
        val bytes = crypt(address, plain)
        file.seek(address)
        file.write(ByteBuffer.allocate(4 + bytes.size).putInt(bytes.size).put(bytes).array())
        file.fd.sync()
        tip = LogTip(address + 4 + bytes.size, file.length())
        return address
    }

    /** Cuts the file at [highAddress], which must be a record boundary within [tip]. */
    @Synchronized
    fun setHighAddress(tip: LogTip, highAddress: Long): LogTip {
        check(!closed) { "Log is closed" }
        require(tip == this.tip) { "Log tip is outdated: $tip, current ${this.tip}" }
        require(highAddress > 0 && highAddress <= tip.fileLength) { "High address $highAddress is out of the log (0, ${tip.fileLength}]" }
        file.setLength(highAddress)
        val valid = scan(null)
        if (valid != highAddress) {
            throw IllegalArgumentException("High address $highAddress is not a record boundary (readable up to $valid)")
        }
        this.tip = LogTip(highAddress, highAddress)
        return this.tip
    }

    @Synchronized
    fun close() {
        if (!closed) {
            closed = true
            file.close()
        }
    }

    /**
     * Reads records from the start and returns the offset after the last readable one. A record
     * cut short or failing its checksum ends the scan (a torn tail); a complete first record that
     * is not the header means a wrong key or not a database log, and throws.
     */
    private fun scan(into: MutableList<ByteArray>?): Long {
        val length = file.length()
        var address = 0L
        while (address + 4 <= length) {
            file.seek(address)
            val size = file.readInt()
            if (size < 4 || address + 4 + size > length) break
            val bytes = ByteArray(size)
            file.readFully(bytes)
            val payload = decode(address, bytes)
            if (address == 0L && (payload == null || !payload.contentEquals(MAGIC))) {
                throw IllegalStateException("Can't read database log in $location: wrong cipher key or not a database log")
            }
            if (payload == null) break
            into?.add(payload)
            address += 4 + size
        }
        return address
    }

    private fun decode(address: Long, bytes: ByteArray): ByteArray? {
        val plain = ByteBuffer.wrap(crypt(address, bytes))
        val crc = plain.int
        val payload = ByteArray(plain.remaining()).also { plain.get(it) }
        return if (CRC32().apply { update(payload) }.value.toInt() == crc) payload else null
    }

    /** ChaCha20 is a stream cipher: the same call encrypts and decrypts. */
    private fun crypt(address: Long, bytes: ByteArray): ByteArray {
        val key = cipherKey ?: return bytes
        // A 12-byte nonce unique per record address for a given basic IV.
        val nonce = ByteBuffer.allocate(12).putLong(config.cipherBasicIV xor address).putInt(NONCE_TAG).array()
        val cipher = Cipher.getInstance("ChaCha20")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "ChaCha20"), ChaCha20ParameterSpec(nonce, 1))
        return cipher.doFinal(bytes)
    }

    companion object : KLogging() {
        const val FILE_NAME = "00000000000.xd"
        private val MAGIC = "HUB-ENTITY-LOG-1".toByteArray()
        private const val NONCE_TAG = 0x58444c47

        private fun cipherKeyOf(config: EnvironmentConfig): ByteArray? {
            val id = config.cipherId
            val key = config.cipherKey
            if (id.isNullOrEmpty() && key.isNullOrEmpty()) return null
            require(!id.isNullOrEmpty() && !key.isNullOrEmpty()) { "Both cipherId and cipherKey must be set to encrypt the database" }
            require(id.contains("chacha", ignoreCase = true)) { "Unsupported cipher $id: only ChaCha20 is available" }
            require(key.length == 64 && key.all { Character.digit(it, 16) >= 0 }) { "cipherKey must be 64 hex digits (a 256-bit key)" }
            return ByteArray(32) { key.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        }
    }
}
