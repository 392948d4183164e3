package jetbrains.hub.server.cron

import javax.servlet.ServletContext

/**
 * Schedules a cron job for one servlet context at startup and unschedules it on shutdown.
 */
interface CronJobLifecycle {
    fun schedule(hubScheduler: HubScheduler, context: ServletContext)

    fun unschedule(hubScheduler: HubScheduler, context: ServletContext)
}
