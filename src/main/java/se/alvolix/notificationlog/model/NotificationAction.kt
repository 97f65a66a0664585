package se.alvolix.notificationlog.model

/**
 * Every action the audit log can record.
 */
enum class NotificationAction {
    /**
     * Declaration order sets each ordinal and the order of entries(); inserting a constant shifts
     * the ordinals after it.
     */
    APPEARED,
    ALREADY_ACTIVE,
    EDITED,
    APP_CANCELLED,
    APP_CANCELLED_ALL,
    USER_DISMISSED,
    USER_DISMISSED_ALL,
    USER_CLICKED,
    LISTENER_DISMISSED,
    LISTENER_DISMISSED_ALL,
    SNOOZED,
    TIMED_OUT,
    CHANNEL_BANNED,
    CHANNEL_REMOVED,
    PACKAGE_BANNED,
    PACKAGE_CHANGED,
    PACKAGE_SUSPENDED,
    PROFILE_TURNED_OFF,
    USER_STOPPED,
    GROUP_SUMMARY_CANCELLED,
    GROUP_OPTIMIZED,
    UNAUTOBUNDLED,
    CLEAR_DATA,
    ASSISTANT_CANCELLED,
    LOCKDOWN,
    SYSTEM_ERROR,
    OTHER_REMOVAL,
}
