// Stand-in for the embedded database's environment API (not available from a registry): the
// environment owns the log of one database folder.
package jetbrains.exodus.env

interface Environment {
    val location: String
    val environmentConfig: EnvironmentConfig
    val statistics: EnvironmentStatistics
    fun suspendGC()
    fun resumeGC()
    fun close()
}
