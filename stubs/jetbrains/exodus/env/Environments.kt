// Stand-in for the embedded database's factory of logs (not available from a registry).
package jetbrains.exodus.env

import java.io.File
import jetbrains.exodus.log.Log

object Environments {
    @JvmStatic
    fun newLogInstance(dir: File, config: EnvironmentConfig): Log = Log(dir, config)
}
