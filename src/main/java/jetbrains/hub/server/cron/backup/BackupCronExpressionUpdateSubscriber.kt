/*
 * Keeps the regular backup job's schedule in step with the stored backup settings. A listener is
 * registered on the events multiplexer after construction and removed before destruction. It
 * watches XdBackupSettings updates and asks RegularBackupJob to reschedule through HubScheduler
 * when the cron expression has changed.
 */
package jetbrains.hub.server.cron.backup

import javax.annotation.PostConstruct
import javax.annotation.PreDestroy
import javax.inject.Inject

import jetbrains.exodus.entitystore.EventsMultiplexer
import jetbrains.hub.server.cron.HubScheduler
import jetbrains.jetpass.userManagement.persistence.dnq.XdBackupSettings

import kotlinx.dnq.listener.addListener
import kotlinx.dnq.listener.removeListener
import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.util.hasChanges

import org.springframework.stereotype.Component

import webr.framework.controller.WebLocalScope

@Component
class BackupCronExpressionUpdateSubscriber @Inject constructor(
    val eventsMultiplexer: EventsMultiplexer,
    val hubScheduler: HubScheduler
) {
    val scheduleListener: XdEntityListener<XdBackupSettings> =
        object : XdEntityListener<XdBackupSettings> {
            override fun updatedSync(old: XdBackupSettings, current: XdBackupSettings) {
                // Only a changed cron expression causes a reschedule; updates to other settings
                // fields leave the scheduled job alone.
                if (old.hasChanges(XdBackupSettings::cronExpression)) {
                    // The servlet context comes from the bean container bound to the current
                    // thread, so this must run where such a container is set.
                    RegularBackupJob.reschedule(hubScheduler, WebLocalScope.getContainer().context)
                }
            }
        }

    @PostConstruct
    fun init() {
        eventsMultiplexer.addListener(XdBackupSettings, scheduleListener)
    }

    @PreDestroy
    fun destroy() {
        eventsMultiplexer.removeListener(XdBackupSettings, scheduleListener)
    }
}
