/*
 * Quartz job detail that carries the servlet context whose bean container ContainerAwareJob binds.
 */
package jetbrains.hub.server.cron

import javax.servlet.ServletContext

import org.quartz.impl.JobDetailImpl

class ServletContextAwareJobDetail(val servletContext: ServletContext) : JobDetailImpl()
