/*
 * Schedules container-aware Quartz jobs on cron triggers and remembers each job's key per servlet
 * context and job class, so the job can later be deleted or replaced. schedule registers a
 * ServletContextAwareJobDetail, which ContainerAwareJob reads back at run time. unschedule removes
 * the remembered key and deletes that job, and reschedule combines the two. The key map lives in
 * the companion object, so every instance shares it.
 */
package jetbrains.hub.server.cron

import java.util.concurrent.ConcurrentHashMap

import javax.servlet.ServletContext

import kotlin.reflect.KClass

import mu.KLogging

import org.quartz.CronExpression
import org.quartz.CronScheduleBuilder
import org.quartz.JobKey
import org.quartz.Scheduler
import org.quartz.TriggerBuilder
import org.quartz.utils.Key

open class HubScheduler(val scheduler: Scheduler) {

    open fun <J : ContainerAwareJob> schedule(servletContext: ServletContext, cronExpression: CronExpression, clazz: KClass<J>) {
        // The name is generated unique and the group is the class's simple name, so repeated calls
        // never collide inside Quartz.
        val jobKey = JobKey(Key.createUniqueName(null), clazz.simpleName)
        val detail = ServletContextAwareJobDetail(servletContext)
        detail.jobClass = clazz.java
        detail.key = jobKey
        val trigger = TriggerBuilder.newTrigger()
                .withSchedule(CronScheduleBuilder.cronSchedule(cronExpression))
                .build()
        scheduler.scheduleJob(detail, trigger)
        logger.info { "Job ${clazz.simpleName} scheduled with cron expression $cronExpression" }
        jobKeys[servletContext to clazz] = jobKey
    }

    fun <J : ContainerAwareJob> unschedule(servletContext: ServletContext, clazz: KClass<J>) {
        // The entry is removed even when the scheduler has already shut down, so the map stops
        // tracking the job either way.
        val jobKey = jobKeys.remove(servletContext to clazz)
        if (jobKey != null) {
            if (!scheduler.isShutdown) {
                val deleted = scheduler.deleteJob(jobKey)
                if (!deleted) {
                    logger.info { "Job $jobKey was not found on deletion attempt" }
                }
            }
        }
    }

    /**
     * A null cron expression only unschedules. schedule is open, so a subclass override such as
     * the hosted one still applies here.
     */
    fun <J : ContainerAwareJob> reschedule(servletContext: ServletContext, cronExpression: CronExpression?, clazz: KClass<J>) {
        val servletContextToJob = servletContext to clazz
        val scheduled = jobKeys[servletContextToJob] != null
        if (scheduled) {
            unschedule(servletContext, clazz)
        }
        if (cronExpression != null) {
            schedule(servletContext, cronExpression, clazz)
        }
    }

    companion object : KLogging() {
        val jobKeys = ConcurrentHashMap<Pair<ServletContext, KClass<out ContainerAwareJob>>, JobKey>()
    }
}
