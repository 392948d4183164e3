// Stand-in for the licence reader (not available from a registry). This stand-in can verify no licence
// key, so read always refuses with an exception: the licence check stays in force.
package jetbrains.ring.license.reader

/** What a verified licence grants. */
interface License {
    val userCount: Int
    val reporterCount: Int
}

class LicenseException(message: String) : RuntimeException(message)

class LicenseReader {
    @Throws(LicenseException::class)
    fun read(name: String?, key: String?): License =
            throw LicenseException("License key of '$name' cannot be verified: no license verification is available")
}
