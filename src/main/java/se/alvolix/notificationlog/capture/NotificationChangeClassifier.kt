package se.alvolix.notificationlog.capture

/**
 * Detects notification edits that carry meaningful new information and decides whether an edit
 * to a routine notification should be ignored.
 */
object NotificationChangeClassifier {
    /**
     * A change in text, including null versus non-null, or in image presence counts as meaningful.
     */
    fun isMeaningfulEdit(
        previous: NotificationSnapshot,
        current: NotificationSnapshot,
    ): Boolean =
        previous.textContents != current.textContents ||
            previous.hasImage != current.hasImage

    /**
     * True only for routine notifications with a meaningful edit, and only when ignoring is
     * enabled.
     */
    fun shouldIgnoreEdit(
        previous: NotificationSnapshot,
        current: NotificationSnapshot,
        ignoreRoutineUpdates: Boolean,
    ): Boolean = ignoreRoutineUpdates && current.isRoutine && isMeaningfulEdit(previous, current)
}
