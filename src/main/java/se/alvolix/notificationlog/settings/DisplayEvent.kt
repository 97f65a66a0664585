package se.alvolix.notificationlog.settings

/** The kinds of events the log may display. */
enum class DisplayEvent {
    /**
     * Entries are stored by name, so renaming one breaks loading saved settings.
     */
    APPEARING,

    DISAPPEARING,

    EDITS,
}
