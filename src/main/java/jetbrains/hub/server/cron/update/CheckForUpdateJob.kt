/*
 * Runs a daily Quartz job that asks the update checker service whether a check is due, and checks
 * only then. The companion's schedule method registers the job with a fixed cron expression, and
 * its unschedule method always removes it.
 */
package jetbrains.hub.server.cron.update

import javax.servlet.ServletContext

import jetbrains.hub.server.cron.ContainerAwareJob
import jetbrains.hub.server.cron.CronJobLifecycle
import jetbrains.hub.server.cron.HubScheduler
import jetbrains.jetpass.dao.dnq.api.settings.UpdateCheckerServiceImpl
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.spring.bean

import org.quartz.CronExpression
import org.quartz.JobExecutionContext

class CheckForUpdateJob : ContainerAwareJob() {
    val updateCheckerService: UpdateCheckerServiceImpl by bean()

    override fun doExecute(context: JobExecutionContext) {
        if (updateCheckerService.isUpdateCheckRequired) {
            updateCheckerService.check()
        }
    }

    companion object : CronJobLifecycle {
        override fun schedule(hubScheduler: HubScheduler, context: ServletContext) {
            // Quartz fields are seconds, minutes, hours, so this fires at 23:00:00 every day.
            hubScheduler.schedule(context, CronExpression("0 0 23 * * ?"), CheckForUpdateJob::class)
        }

        override fun unschedule(hubScheduler: HubScheduler, context: ServletContext) {
            hubScheduler.unschedule(context, CheckForUpdateJob::class)
        }
    }
}
