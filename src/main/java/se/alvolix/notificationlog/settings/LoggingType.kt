/*
 * Lists loggable kinds; only eventTypes decide whether the listener runs, contentTypes never do.
 */
package se.alvolix.notificationlog.settings

enum class LoggingType {
    APPEARING,
    DISAPPEARING,
    TEXT_CONTENT,
    IMAGE_CONTENT,
    EDITS;

    companion object {
        val eventTypes = listOf(APPEARING, DISAPPEARING, EDITS)
        val contentTypes = listOf(TEXT_CONTENT, IMAGE_CONTENT)
    }
}
