package se.alvolix.notificationlog.capture

import java.util.concurrent.ConcurrentHashMap

/** In-memory set of packages that have been marked as seen. */
object SeenApps {
    private val packages = ConcurrentHashMap.newKeySet<String>()

    fun markSeen(packageName: String) {
        packages.add(packageName)
    }

    /**
     * Returns a copy, so later marks never change a set already handed out.
     */
    fun snapshot(): Set<String> = packages.toSet()
}
