/*
 * Adds one listener to each garbage collector bean that emits notifications, and turns each
 * collection into one tab-separated performance log line. install is synchronized and does its
 * work once.
 */
package jetbrains.hub.server.maintenance.performance

import com.sun.management.GarbageCollectionNotificationInfo
import java.lang.management.ManagementFactory
import javax.management.NotificationEmitter
import javax.management.NotificationListener
import javax.management.openmbean.CompositeData
import org.gflogger.GFLog
import org.gflogger.GFLogFactory

/**
 * Writes one line per garbage collection into the performance log: type 'g', collector name,
 * start time, then action, cause and duration in ms.
 */
object GcMxBeanListener {
    private val log: GFLog = GFLogFactory.getLog(GcMxBeanListener::class.java)

    @Volatile
    private var installed = false

    /**
     * Notifications of any other type from the same beans are ignored.
     */
    private val listener = NotificationListener { notification, _ ->
        if (notification.type == GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION) {
            val info = GarbageCollectionNotificationInfo.from(notification.userData as CompositeData)
            log.info().append('g').append('\t').append(info.gcName)
                    .append('\t').append(System.currentTimeMillis())
                    .append('\t').append("${info.gcAction} (${info.gcCause}) ${info.gcInfo.duration} ms").commit()
        }
    }

    @Synchronized
    fun install() {
        // Without this guard a second call would add the listener again, and each collection would
        // be logged twice.
        if (installed) return
        ManagementFactory.getGarbageCollectorMXBeans()
                .filterIsInstance<NotificationEmitter>()
                .forEach { it.addNotificationListener(listener, null, null) }
        installed = true
    }
}
