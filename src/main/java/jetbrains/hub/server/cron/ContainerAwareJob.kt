package jetbrains.hub.server.cron

import org.quartz.Job
import org.quartz.JobExecutionContext

import webr.framework.controller.WebLocalScope

abstract class ContainerAwareJob  : Job {
    // Binds the bean container of the job's servlet context to the current thread while the job runs
    final override fun execute(context: JobExecutionContext) {
        // Jobs must be scheduled with a ServletContextAwareJobDetail; any other detail fails this
        // cast.
        val servletContext = (context.jobDetail as ServletContextAwareJobDetail).servletContext
        val beanContainer = WebLocalScope.getContainer(servletContext)
        WebLocalScope.setLocalBeanContainer(beanContainer)
        try {
            doExecute(context)
        } finally {
            // Runs even if the job throws, so the Quartz worker thread keeps no container
            // afterwards.
            WebLocalScope.removeLocalBeanContainer()
        }
    }

    abstract fun doExecute(context: JobExecutionContext)
}
