package se.alvolix.notificationlog.settings

/**
 * An app as it appears in the settings pickers, with its selection and override state.
 */
data class ListedApp(
    val label: String,
    val packageName: String,
    val seen: Boolean,
    /** Whether the app is in the log view filter. */
    val selected: Boolean,
    /** Whether the app holds a per-app event override. */
    val hasEventOverride: Boolean = false,
) {
    /** Whether the app is selected or has an event override. */
    val edited: Boolean
        get() = selected || hasEventOverride
}
