/*
 * Runs a Quartz job that makes a backup through the settings DAO as the root principal, on the
 * cron expression stored in the backup settings. The companion object is the lifecycle hook. Its
 * schedule method just calls reschedule, which reads the stored expression in a transaction, trims
 * it, and gives the scheduler either a parsed CronExpression or null.
 */
package jetbrains.hub.server.cron.backup

import javax.servlet.ServletContext

import jetbrains.hub.server.cron.ContainerAwareJob
import jetbrains.hub.server.cron.CronJobLifecycle
import jetbrains.hub.server.cron.HubScheduler
import jetbrains.jetpass.dao.api.API
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.spring.bean
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots

import org.quartz.CronExpression
import org.quartz.JobExecutionContext

class RegularBackupJob : ContainerAwareJob() {
    private val api: API by bean()
    private val hubPrincipalManager: HubPrincipalManager by bean()

    override fun doExecute(context: JobExecutionContext) {
        hubPrincipalManager.runAsRoot {
            api.settingsDAO.backup(null)
        }
    }

    companion object : CronJobLifecycle {
        override fun schedule(hubScheduler: HubScheduler, context: ServletContext) {
            reschedule(hubScheduler, context)
        }

        override fun unschedule(hubScheduler: HubScheduler, context: ServletContext) {
            val backupCronExpression = legacyTransactional { XdRoots.backupSettings.cronExpression }
            // Unschedules only when a non-empty expression is stored. This check does not trim, so
            // a value such as " " still unschedules, while reschedule treats that same value as
            // absent.
            if (backupCronExpression != null && backupCronExpression.isNotEmpty()) {
                hubScheduler.unschedule(context, RegularBackupJob::class)
            }
        }

        fun reschedule(hubScheduler: HubScheduler, context: ServletContext) {
            val backupCronExpression = legacyTransactional { XdRoots.backupSettings.cronExpression }.trimToNull()
            // A blank or missing expression reaches the scheduler as null. A malformed stored
            // string makes the Quartz CronExpression constructor throw ParseException.
            hubScheduler.reschedule(context, backupCronExpression?.let { CronExpression(it) }, RegularBackupJob::class)
        }

        // Blank or whitespace-only strings are treated as absent
        fun String?.trimToNull(): String? = this?.trim()?.let { if (it.isEmpty()) null else it }
    }
}
