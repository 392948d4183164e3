/*
 * Wraps HubScheduler so that, when the hosted system property is set, scheduling the regular
 * backup job is silently skipped. Every other job, and every job outside hosted mode, passes
 * through unchanged.
 */
package jetbrains.hub.server.cron

import javax.servlet.ServletContext

import jetbrains.hub.server.cron.backup.RegularBackupJob
import jetbrains.jetpass.service.api.JetPassMainApp

import kotlin.reflect.KClass

import org.quartz.CronExpression
import org.quartz.Scheduler

class HostedAwareHubScheduler(scheduler: Scheduler) : HubScheduler(scheduler) {
    /**
     * Boolean.getBoolean is true only when the system property holds "true" in any case, and it is
     * read once per instance.
     */
    private val isHosted = java.lang.Boolean.getBoolean(JetPassMainApp.IS_JETPASS_HOSTED)

    override fun <J : ContainerAwareJob> schedule(
        servletContext: ServletContext,
        cronExpression: CronExpression,
        clazz: KClass<J>
    ) {

        //In hosted mode, the regular backup job is not scheduled
        if (!isHosted || clazz != RegularBackupJob::class) {
            super.schedule(servletContext, cronExpression, clazz)
        }
    }
}
